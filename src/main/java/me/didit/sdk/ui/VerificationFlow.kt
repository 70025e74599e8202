package me.didit.sdk.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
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
import me.didit.sdk.features.poa.PoaCoordinator
import me.didit.sdk.ui.components.BackendProcessingOverlay
import me.didit.sdk.ui.components.ExitConfirmationDialog
import me.didit.sdk.ui.flow.ErrorConfig
import me.didit.sdk.ui.flow.FeatureType
import me.didit.sdk.ui.flow.FlowState
import me.didit.sdk.ui.flow.VerificationCoordinator
import me.didit.sdk.ui.theme.DiditTheme
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Core verification flow composable.
 *
 * Renders the current step based on [VerificationCoordinator.flowState],
 * with animated transitions between steps.
 */
@Composable
fun VerificationFlow(onComplete: (VerificationResult) -> Unit) {
    // Scoped to the nearest ViewModelStoreOwner, so recomposition keeps the same coordinator and
    // its flows.
    val coordinator: VerificationCoordinator = viewModel()
    val flowState by coordinator.flowState.collectAsState()
    val features by coordinator.features.collectAsState()
    val currentFeatureIndex by coordinator.currentFeatureIndex.collectAsState()
    val sessionStatus by coordinator.sessionStatus.collectAsState()
    val errorConfig by coordinator.errorConfig.collectAsState()
    val isComplete by coordinator.isComplete.collectAsState()
    val result by coordinator.result.collectAsState()
    val isBackendProcessing by coordinator.isBackendProcessing.collectAsState()

    // Falls back to the default configuration when the SDK holds none.
    val configuration = DiditSdk.configuration ?: Configuration.DEFAULT
    var showExitConfirmationDialog by remember { mutableStateOf(false) }

    // One exit path serves the back gesture, the header close, the error, resume and result
    // screens, and the overlay. It asks for confirmation only when showExitConfirmation is set and
    // cancels at once otherwise.
    val requestExit = {
        if (configuration.showExitConfirmation) {
            showExitConfirmationDialog = true
        } else {
            coordinator.cancel()
        }
    }

    // Intercept Android back/swipe-back gesture.
    BackHandler(enabled = flowState !is FlowState.Done) {
        // The handler is disabled once the flow is Done, so back then reaches the host instead of
        // being intercepted.
        requestExit()
    }

    // Notify when verification is complete
    LaunchedEffect(isComplete) {
        // The effect reruns only when isComplete changes, not when result does. The result is read
        // as it stands at that moment, and a null result skips the callback.
        if (isComplete && result != null) {
            onComplete(result!!)
        }
    }

    if (showExitConfirmationDialog) {
        // Both buttons dismiss the dialog, and only onExit cancels the coordinator.
        ExitConfirmationDialog(
            onKeepVerifying = { showExitConfirmationDialog = false },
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
            Scaffold(
                modifier = Modifier.fillMaxSize(),
                containerColor = ThemeManager.background,
                topBar = {
                    // Only show header when not on result screen
                    if (flowState !is FlowState.Done) {
                        // currentStepIndex() is called again on every recomposition of the top
                        // bar.
                        DiditHeader(
                            configuration = configuration,
                            onClose = requestExit,
                            currentStep = flowState,
                            currentStepIndex = coordinator.currentStepIndex(),
                            totalSteps = coordinator.totalSteps,
                        )
                    }
                },
            ) { innerPadding ->
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding),
                ) {
                    // A session that no longer exists renders no step content
                    val isSessionNotFound = errorConfig?.type?.name == "SESSION_NOT_FOUND"

                    // An error type named SESSION_NOT_FOUND leaves the step area empty, with no
                    // error screen either. The header and the processing overlay are still drawn.
                    // A null errorConfig never matches.
                    if (isSessionNotFound) {
                        // Nothing is rendered for a session that no longer exists.
                    } else {
                    // Crossfades whenever flowState changes. The content lambda renders `step`,
                    // not flowState, so the outgoing screen keeps its own state while it fades
                    // out.
                    AnimatedContent(
                        targetState = flowState,
                        transitionSpec = {
                            fadeIn() togetherWith fadeOut()
                        },
                        label = "step",
                        modifier = Modifier.fillMaxSize(),
                    ) { step ->
                        when (step) {
                            is FlowState.Welcome -> {
                                // Feature types not listed here, such as LIVELINESS_QR, map to
                                // null. That gives them no start action and no scan overlay.
                                val currentFeature = when (step.featureType) {
                                    FeatureType.ID_VERIFICATION -> coordinator.documentVerificationFeature
                                    FeatureType.LIVENESS -> coordinator.livenessFeature
                                    FeatureType.FACE_MATCH -> coordinator.faceMatchFeature
                                    FeatureType.AML -> coordinator.amlFeature
                                    FeatureType.PHONE -> coordinator.phoneFeature
                                    FeatureType.EMAIL -> coordinator.emailFeature
                                    FeatureType.INE_VALIDATION -> coordinator.ineFeature
                                    FeatureType.PROOF_OF_ADDRESS -> coordinator.poaFeature
                                    else -> null
                                }
                                WelcomeScreen(
                                    featureType = step.featureType,
                                    currentFeatureIndex = currentFeatureIndex,
                                    totalFeatures = features.size,
                                    onContinue = {
                                        try {
                                            // Failures come back two ways. onError reports errors
                                            // the feature raises itself, and the catch takes
                                            // exceptions thrown by start() directly. Both are
                                            // routed to handleError as CAPTURE errors. A null
                                            // feature means the button does nothing.
                                            currentFeature?.start(
                                                onComplete = { coordinator.showResultScreen(it) },
                                                onError = { e ->
                                                    android.util.Log.e("VerificationFlow", "Feature error (${step.featureType}): ${e.message}", e)
                                                    coordinator.handleError(
                                                        e.message ?: "Unknown error",
                                                        VerificationPhase.CAPTURE,
                                                    )
                                                },
                                            )
                                        } catch (e: Exception) {
                                            android.util.Log.e("VerificationFlow", "Feature start crash (${step.featureType}): ${e.message}", e)
                                            coordinator.handleError(
                                                e.message ?: "Unknown error starting feature",
                                                VerificationPhase.CAPTURE,
                                            )
                                        }
                                    },
                                )

                                // Scan/upload overlay (from VerificationOverlayEffect)
                                if (currentFeature != null) {
                                    VerificationOverlayEffect(feature = currentFeature)
                                }

                                // Proof of address reports its steps back to the verification coordinator
                                if (step.featureType == FeatureType.PROOF_OF_ADDRESS) {
                                    // viewModel() returns the instance held by the nearest
                                    // ViewModelStoreOwner, so recomposition reuses the same
                                    // PoaCoordinator.
                                    val poaCoordinator: PoaCoordinator = viewModel()
                                    // Keyed on Unit, so this runs once each time this branch
                                    // enters composition. The callbacks are assigned only after
                                    // start() returns.
                                    LaunchedEffect(Unit) {
                                        poaCoordinator.start(DiditSdk.sessionStepData)
                                        poaCoordinator.onComplete = { nextStep ->
                                            coordinator.handleStepComplete(nextStep)
                                        }
                                        poaCoordinator.onResponse = { response ->
                                            coordinator.handleStepResponse(response)
                                        }
                                    }
                                }

                                // Animated result overlay — non-dismissable, not for LIVELINESS_QR
                                val overlayResult by coordinator.currentResult.collectAsState()
                                // Drawn after WelcomeScreen in the same content, so it covers it
                                // with a 90% opaque background and plays once. The Lottie
                                // composition stays null until the asset loads, and nothing is
                                // drawn until then.
                                if (overlayResult != null && step.featureType != FeatureType.LIVELINESS_QR) {
                                    com.airbnb.lottie.compose.LottieAnimation(
                                        composition = if (overlayResult!!.isSuccess)
                                            com.airbnb.lottie.compose.rememberLottieComposition(
                                                com.airbnb.lottie.compose.LottieCompositionSpec.Asset("lotties/success.json")
                                            ).value
                                        else
                                            com.airbnb.lottie.compose.rememberLottieComposition(
                                                com.airbnb.lottie.compose.LottieCompositionSpec.Asset("lotties/not_found.json")
                                            ).value,
                                        iterations = 1,
                                        modifier = Modifier
                                            .fillMaxSize()
                                            .background(ThemeManager.background.copy(alpha = 0.9f)),
                                    )
                                }
                            }

                            is FlowState.Error -> {
                                // This fallback is used when no errorConfig was set. It offers no
                                // retry, only a Close button wired to requestExit.
                                ErrorScreen(
                                    errorConfig = errorConfig ?: ErrorConfig(
                                        title = "Verification Failed",
                                        message = "An unexpected error occurred.",
                                        type = ErrorScreenType.TECHNICAL_ERROR,
                                        showRetry = false,
                                        primaryButtonText = "Close",
                                    ),
                                    onRetry = { coordinator.retryFromError() },
                                    onClose = requestExit,
                                )
                            }

                            is FlowState.Resume -> {
                                ResumeScreen(
                                    onContinue = { coordinator.resumeVerification() },
                                    onStartFresh = { coordinator.startFresh() },
                                    onClose = requestExit,
                                )
                            }

                            is FlowState.ResubmitInfo -> {
                                ResubmitInfoScreen(
                                    message = step.message,
                                    onProceed = { coordinator.proceedFromResubmitInfo() },
                                )
                            }

                            is FlowState.Done -> {
                                // Backend processing takes precedence over the result. If it is
                                // not running and sessionStatus is null, this state renders
                                // nothing.
                                if (isBackendProcessing) {
                                    BackendProcessingScreen()
                                } else if (sessionStatus != null) {
                                    // Left empty because completion reaches the caller through the
                                    // LaunchedEffect on isComplete.
                                    ResultScreen(
                                        sessionStatus = sessionStatus!!,
                                        onComplete = { /* Result handled by collecting the result flow */ },
                                        onClose = requestExit,
                                    )
                                }
                            }
                        }
                    }
                    } // end else (not SESSION_NOT_FOUND)
                }
            }
            }

            // Backend processing overlay during step transitions
            if (isBackendProcessing) {
                // currentStep is 1-based, so index 2 with 5 features shows step 3 of 5. The close
                // action is passed only when showCloseButton is set. Because this comes after the
                // Surface in the Box, it is drawn on top of it.
                BackendProcessingOverlay(
                    currentStep = currentFeatureIndex + 1,
                    totalSteps = features.size,
                    onClose = if (configuration.showCloseButton) requestExit else null,
                )
            }
        }
    }
}
