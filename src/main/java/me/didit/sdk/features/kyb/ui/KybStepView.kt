package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.features.kyb.KybScreen

/**
 * Routes to the correct KYB screen based on the current screen from the coordinator.
 *
 * @param coordinator The KYB coordinator managing the workflow state.
 * @param totalFeatures Total number of features in the workflow.
 * @param currentFeatureIndex Current feature index (0-based).
 * @param onClose Optional close callback forwarded to each screen.
 */
@Composable
fun KybStepView(
    coordinator: KybCoordinator,
    totalFeatures: Int,
    currentFeatureIndex: Int,
    onClose: (() -> Unit)? = null
) {
    // collectAsState recomposes this view on each currentScreen emission, which swaps the rendered
    // screen.
    val screen by coordinator.currentScreen.collectAsState()
    // 1-based position passed to the screens.
    val featurePosition = currentFeatureIndex + 1

    // Every branch passes the same arguments. The screens receive the 1-based featurePosition
    // under the name currentFeatureIndex. For example, index 2 of 5 arrives as 3. onClose may be
    // null.
    when (screen) {
        KybScreen.SEARCH -> {
            CompanySearchScreen(
                coordinator = coordinator,
                currentStep = featurePosition,
                totalSteps = totalFeatures,
                onClose = onClose
            )
        }
        KybScreen.RESULTS -> {
            SearchResultsScreen(
                coordinator = coordinator,
                currentStep = featurePosition,
                totalSteps = totalFeatures,
                onClose = onClose
            )
        }
        KybScreen.CONFIRMATION -> {
            CompanyConfirmationScreen(
                coordinator = coordinator,
                currentStep = featurePosition,
                totalSteps = totalFeatures,
                onClose = onClose
            )
        }
        KybScreen.MANUAL_ENTRY -> {
            ManualEntryScreen(
                coordinator = coordinator,
                currentStep = featurePosition,
                totalSteps = totalFeatures,
                onClose = onClose
            )
        }
        KybScreen.PROCESSING -> {
            ProcessingScreen(
                coordinator = coordinator,
                currentStep = featurePosition,
                totalSteps = totalFeatures,
                onClose = onClose
            )
        }
        KybScreen.DOCUMENTS -> {
            DocumentUploadScreen(
                coordinator = coordinator,
                currentStep = featurePosition,
                totalSteps = totalFeatures,
                onClose = onClose
            )
        }
        KybScreen.KEY_PEOPLE_CONFIRMATION -> {
            KeyPeopleConfirmationScreen(
                coordinator = coordinator,
                currentStep = featurePosition,
                totalSteps = totalFeatures,
                onClose = onClose
            )
        }
        // Both states render the same screen, so it must handle either one.
        KybScreen.SENDING_LINKS, KybScreen.ASSOCIATED_PARTIES -> {
            AssociatedPartiesScreen(
                coordinator = coordinator,
                currentStep = featurePosition,
                totalSteps = totalFeatures,
                onClose = onClose
            )
        }
        else -> {
            // Other screens render nothing here.
        }
    }
}
