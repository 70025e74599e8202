/*
 * Chooses which PoA screen to draw from the coordinator's current screen state. It passes the same
 * coordinator, step numbering and close callback to whichever screen is shown.
 */
package me.didit.sdk.features.poa.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import me.didit.sdk.features.poa.PoaCoordinator
import me.didit.sdk.features.poa.PoaScreen

/**
 * PoaStepView
 *
 * Renders the PoA screen matching the coordinator's currentScreen.
 */
@Composable
fun PoaStepView(
    coordinator: PoaCoordinator,
    totalFeatures: Int,
    currentFeatureIndex: Int,
    onClose: (() -> Unit)? = null,
    onComplete: () -> Unit
) {
    // collectAsState recomposes this view whenever the coordinator emits a new screen.
    val currentScreen by coordinator.currentScreen.collectAsState()

    // Screens other than SELECT and UPLOAD render nothing here.
    when (currentScreen) {
        PoaScreen.SELECT -> {
            // The feature index is zero-based and the step counter one-based, so index 0 of 3
            // shows step 1 of 3.
            PoaSelectionScreen(
                coordinator = coordinator,
                currentStep = currentFeatureIndex + 1,
                totalSteps = totalFeatures,
                onClose = onClose
            )
        }
        PoaScreen.UPLOAD -> {
            PoaUploadScreen(
                coordinator = coordinator,
                currentStep = currentFeatureIndex + 1,
                totalSteps = totalFeatures,
                onClose = onClose
            )
        }
        else -> {
        }
    }
}
