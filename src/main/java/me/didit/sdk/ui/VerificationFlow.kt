/*
 * Hosts the step-by-step verification screen. It gets a VerificationCoordinator view model,
 * collects its state flows, and hands live State delegates to VerificationFlowContent, then calls
 * the composable that function returns. Every exit request (back gesture, overlay close button or
 * content) goes through requestExit, which either opens a confirmation dialog or cancels the
 * coordinator, depending on configuration. When isComplete becomes true with a non-null result,
 * onComplete receives that result, and a progress overlay covers the content while backend
 * processing runs.
 */
package me.didit.sdk.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel

import me.didit.sdk.Configuration
import me.didit.sdk.DiditSdk
import me.didit.sdk.VerificationResult
import me.didit.sdk.ui.components.BackendProcessingOverlay
import me.didit.sdk.ui.components.ExitConfirmationDialog
import me.didit.sdk.ui.flow.FlowState
import me.didit.sdk.ui.flow.VerificationCoordinator
import me.didit.sdk.ui.theme.DiditTheme
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Core verification flow composable.
 *
 * Renders the current step based on [VerificationCoordinator.flowState]
 * through [VerificationFlowContent].
 */
@Composable
fun VerificationFlow(onComplete: (VerificationResult) -> Unit) {
    // viewModel() ties the coordinator to the nearest ViewModelStoreOwner, so the same instance
    // persists across recompositions.
    val coordinator: VerificationCoordinator = viewModel()
    val flowState by coordinator.flowState.collectAsState()
    val features by coordinator.features.collectAsState()
    val currentFeatureIndex by coordinator.currentFeatureIndex.collectAsState()
    val sessionStatus by coordinator.sessionStatus.collectAsState()
    val errorConfig by coordinator.errorConfig.collectAsState()
    val isComplete by coordinator.isComplete.collectAsState()
    val result by coordinator.result.collectAsState()
    val isBackendProcessing by coordinator.isBackendProcessing.collectAsState()

    // Uses Configuration.DEFAULT whenever DiditSdk holds no configuration, so the exit and
    // close-button options always have values.
    val configuration = DiditSdk.configuration ?: Configuration.DEFAULT
    // Held with remember, so dialog visibility survives recomposition but is not saved state.
    var showExitConfirmationDialog by remember { mutableStateOf(false) }

    // Shared by the back handler, the overlay close button and the content. With
    // showExitConfirmation off, exiting cancels at once with no dialog.
    val requestExit = {
        if (configuration.showExitConfirmation) {
            showExitConfirmationDialog = true
        } else {
            coordinator.cancel()
        }
    }

    // Intercept Android back/swipe-back gesture.
    BackHandler(enabled = flowState !is FlowState.Done) {
        requestExit()
    }

    // Notify when verification is complete
    LaunchedEffect(isComplete) {
        // The effect is keyed on isComplete, so it reruns only when that flag changes. It calls
        // onComplete only if result is already non-null at that moment.
        if (isComplete && result != null) {
            onComplete(result!!)
        }
    }

    // The dialog is emitted before and outside DiditTheme, so it takes whatever theme encloses
    // this composable. Both buttons hide it, and only onExit also cancels the coordinator.
    if (showExitConfirmationDialog) {
        ExitConfirmationDialog(
            onStay = { showExitConfirmationDialog = false },
            onExit = {
                showExitConfirmationDialog = false
                coordinator.cancel()
            },
        )
    }

    DiditTheme {
        Box(modifier = Modifier.fillMaxSize()) {
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = ThemeManager.background,
            ) {
            // Surface and Scaffold both paint ThemeManager.background, and innerPadding keeps the
            // content clear of the Scaffold insets.
            Scaffold(
                modifier = Modifier.fillMaxSize(),
                containerColor = ThemeManager.background,
            ) { innerPadding ->
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding),
                ) {
                    // The content reads the coordinator's states itself, so it recomposes on each
                    // change while the remembered step coordinators stay in place.
                    VerificationFlowContent(
                        config = configuration,
                        requestExit = requestExit,
                        flowStateDelegate = coordinator.flowState.collectAsState(),
                        coordinator = coordinator,
                        featuresDelegate = coordinator.features.collectAsState(),
                        currentFeatureIndexDelegate = coordinator.currentFeatureIndex.collectAsState(),
                        isBackendProcessingDelegate = coordinator.isBackendProcessing.collectAsState(),
                        sessionStatusDelegate = coordinator.sessionStatus.collectAsState(),
                        errorConfigDelegate = coordinator.errorConfig.collectAsState(),
                    )()
                }
            }
            }

            // Backend processing overlay during step transitions
            if (isBackendProcessing) {
                // The overlay is drawn after the Surface inside the same Box, so it sits on top of
                // the content. Steps are shown 1-based: index 0 of three features reads step 1 of
                // 3. onClose is null when showCloseButton is off.
                BackendProcessingOverlay(
                    currentStep = currentFeatureIndex + 1,
                    totalSteps = features.size,
                    onClose = if (configuration.showCloseButton) requestExit else null,
                )
            }
        }
    }
}
