/*
 * Picks one screen for the current flow state and, in the Step state, one view for the current
 * session step. Screens and step coordinators report back through VerificationCoordinator
 * callbacks such as handleStepComplete, handleStepResponse, proceedFromStart, retry and cancel.
 * The coordinator then updates the State values this class reads, and recomposition selects the
 * next screen. Step coordinators are remembered inside their branch and started in a
 * LaunchedEffect keyed on flowState, using DiditSdk.sessionStepData as it is when the effect runs.
 * Every view gets requestExit as its close action only when config.showCloseButton is true, and
 * null otherwise.
 */
package me.didit.sdk.ui

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import java.util.UUID
import me.didit.sdk.Configuration
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.nfc.NfcStepRegistry
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.document.DocumentCoordinator
import me.didit.sdk.features.document.ui.DocumentStepView
import me.didit.sdk.features.documentai.DocumentAiUploadManager
import me.didit.sdk.features.documentai.ui.DocumentAiStepView
import me.didit.sdk.features.email.EmailStepView
import me.didit.sdk.features.face.FaceCoordinator
import me.didit.sdk.features.face.ui.FaceStepView
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.features.kyb.ui.KybStepView
import me.didit.sdk.features.phone.PhoneStepView
import me.didit.sdk.features.poa.PoaCoordinator
import me.didit.sdk.features.poa.ui.PoaStepView
import me.didit.sdk.features.questionnaire.ui.QuestionnaireStepView
import me.didit.sdk.models.SessionStatus
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.models.session.SessionStepData
import me.didit.sdk.ui.flow.ErrorConfig
import me.didit.sdk.ui.flow.FeatureType
import me.didit.sdk.ui.flow.FlowState
import me.didit.sdk.ui.flow.VerificationCoordinator
import me.didit.sdk.ui.screens.FeatureTransitionScreen
import me.didit.sdk.ui.screens.ResubmitInfoScreen
import me.didit.sdk.ui.screens.StartKYCScreen
import me.didit.sdk.ui.screens.VerificationDoneScreen
import me.didit.sdk.ui.screens.VerificationErrorScreen

/**
 * Renders the screen that matches the current verification flow state.
 * The state values are read through their delegates on every access.
 */
internal class VerificationFlowContent(
    private val config: Configuration,
    private val requestExit: () -> Unit,
    private val flowStateDelegate: State<FlowState>,
    private val coordinator: VerificationCoordinator,
    private val featuresDelegate: State<List<FeatureType>>,
    private val currentFeatureIndexDelegate: State<Int>,
    private val isBackendProcessingDelegate: State<Boolean>,
    private val sessionStatusDelegate: State<SessionStatus>,
    private val errorConfigDelegate: State<ErrorConfig?>
) {
    /**
     * Each getter reads State.value, so a read during invoke is recorded by Compose, and a later
     * change to that State recomposes the reader.
     */
    private val flowState: FlowState by flowStateDelegate
    private val features: List<FeatureType> by featuresDelegate
    private val currentFeatureIndex: Int by currentFeatureIndexDelegate
    private val isBackendProcessing: Boolean by isBackendProcessingDelegate
    private val sessionStatus: SessionStatus by sessionStatusDelegate
    private val errorConfig: ErrorConfig? by errorConfigDelegate

    /**
     * The operator lets a caller run an instance like a composable function. On each recomposition
     * one branch is chosen again, and when the chosen branch changes, the remembered objects and
     * effects of the old branch leave composition.
     */
    @Composable
    operator fun invoke() {
        // flowState is a delegated property, so Kotlin cannot smart cast it after this check, and
        // the branches below cast it explicitly.
        when (flowState) {
            is FlowState.ResubmitInfo -> {
                // This screen gets only a continue action, with no close action, so it cannot
                // leave the flow directly.
                ResubmitInfoScreen({
                    coordinator.onResubmitInfoContinue()
                })
            }
            is FlowState.Start -> {
                // features and currentFeatureIndex come from the same States the step views use,
                // so this screen shows the same list and position.
                StartKYCScreen(
                    features = features,
                    currentFeatureIndex = currentFeatureIndex,
                    onContinue = {
                        coordinator.proceedFromStart()
                    },
                    onClose = if (config.showCloseButton) requestExit else null
                )
            }
            is FlowState.Transition -> {
                // Copying the cast value into a local means the onContinue lambda passes the step
                // this screen was composed with.
                val transition = flowState as FlowState.Transition
                FeatureTransitionScreen(
                    featureStep = transition.step,
                    instanceNumber = transition.instanceNumber,
                    currentFeatureIndex = currentFeatureIndex,
                    totalFeatures = features.size,
                    onClose = if (config.showCloseButton) requestExit else null,
                    onContinue = {
                        coordinator.proceedFromTransition(transition.step)
                    }
                )
            }
            is FlowState.Step -> {
                // The step is read once per composition, and the nested when, the effects and the
                // lambdas below all use this local.
                val sessionStep: SessionCurrentStep = (flowState as FlowState.Step).step

                when (sessionStep) {
                    // Front and back share one call site, so a change from OCR to OCR_BACK keeps
                    // the remembered DocumentCoordinator, and only the effect below starts it
                    // again, now with OCR_BACK.
                    SessionCurrentStep.OCR, SessionCurrentStep.OCR_BACK -> {
                        val documentCoordinator = remember { DocumentCoordinator() }
                        // Keyed on flowState, the step starts again only when flowState changes to
                        // an unequal value. A plain recomposition does not restart it. When the
                        // branch leaves composition, the effect's coroutine is cancelled.
                        LaunchedEffect(flowState) {
                            documentCoordinator.start(sessionStep, DiditSdk.sessionStepData)
                            // The document coordinator's completion and response are forwarded as
                            // they arrive, and that is how this step moves the flow on.
                            documentCoordinator.setOnComplete { coordinator.handleStepComplete(it) }
                            documentCoordinator.setOnResponse { coordinator.handleStepResponse(it) }
                        }
                        // onComplete is left empty because completion reaches the flow coordinator
                        // through setOnComplete in the effect above.
                        DocumentStepView(
                            coordinator = documentCoordinator,
                            totalFeatures = features.size,
                            currentFeatureIndex = currentFeatureIndex,
                            onClose = if (config.showCloseButton) requestExit else null,
                            onComplete = { }
                        )
                    }
                    // Phone entry and phone verification use one view with no separate
                    // coordinator, so its callbacks go straight to the flow coordinator.
                    SessionCurrentStep.PHONE, SessionCurrentStep.PHONE_VERIFICATION -> {
                        PhoneStepView(
                            totalFeatures = features.size,
                            currentFeatureIndex = currentFeatureIndex,
                            onClose = if (config.showCloseButton) requestExit else null,
                            onComplete = {
                                coordinator.handleStepComplete(it)
                            },
                            onResponse = {
                                coordinator.handleStepResponse(it)
                            },
                            onBack = requestExit
                        )
                    }
                    // Unlike the phone branch, a null completion value is dropped here and the
                    // flow does not advance.
                    SessionCurrentStep.EMAIL, SessionCurrentStep.EMAIL_VERIFICATION -> {
                        EmailStepView(
                            totalFeatures = features.size,
                            currentFeatureIndex = currentFeatureIndex,
                            onClose = if (config.showCloseButton) requestExit else null,
                            onComplete = {
                                it?.let { step -> coordinator.handleStepComplete(step) }
                            },
                            onResponse = {
                                coordinator.handleStepResponse(it)
                            },
                            onBack = requestExit
                        )
                    }
                    // NFC is rendered through NfcStepRegistry, and only completion is forwarded.
                    // This branch passes no response or back handler.
                    SessionCurrentStep.NFC -> {
                        NfcStepRegistry.Render(
                            currentFeatureIndex = currentFeatureIndex,
                            totalFeatures = features.size,
                            onClose = if (config.showCloseButton) requestExit else null,
                            onComplete = {
                                coordinator.handleStepComplete(it)
                            }
                        )
                    }
                    // This follows the OCR pattern, but start gets only the step data and not the
                    // current step.
                    SessionCurrentStep.PROOF_OF_ADDRESS -> {
                        // remember keeps one PoaCoordinator while this branch stays in
                        // composition, and it is rebuilt only after the branch leaves and comes
                        // back.
                        val poaCoordinator = remember { PoaCoordinator() }
                        LaunchedEffect(flowState) {
                            poaCoordinator.start(DiditSdk.sessionStepData)
                            poaCoordinator.setOnComplete { coordinator.handleStepComplete(it) }
                            poaCoordinator.setOnResponse { coordinator.handleStepResponse(it) }
                        }
                        PoaStepView(
                            coordinator = poaCoordinator,
                            totalFeatures = features.size,
                            currentFeatureIndex = currentFeatureIndex,
                            onClose = if (config.showCloseButton) requestExit else null,
                            onComplete = { }
                        )
                    }
                    SessionCurrentStep.DOCUMENT_AI -> {
                        // The context is captured when the upload manager is first remembered, and
                        // later recompositions reuse that same manager.
                        val context = LocalContext.current
                        val documentAiUploadManager = remember { DocumentAiUploadManager(context) }
                        val sessionStepData: SessionStepData? = DiditSdk.sessionStepData
                        // The view gets an empty list when there is no step data or no
                        // documentAiDocuments, so it never receives null.
                        val documentAiDocuments = sessionStepData?.documentAiDocuments
                            ?: emptyList()
                        // The effect only assigns the completion callback. Nothing here starts the
                        // manager or forwards responses.
                        LaunchedEffect(flowState) {
                            documentAiUploadManager.onComplete = { coordinator.handleStepComplete(it) }
                        }
                        DocumentAiStepView(
                            uploadManager = documentAiUploadManager,
                            documents = documentAiDocuments,
                            totalFeatures = features.size,
                            currentFeatureIndex = currentFeatureIndex,
                            onClose = if (config.showCloseButton) requestExit else null
                        )
                    }
                    SessionCurrentStep.QUESTIONNAIRE -> {
                        // sessionStepData2 is read during composition, the same as in the Document
                        // AI branch.
                        val sessionStepData2: SessionStepData? = DiditSdk.sessionStepData
                        // When the step data has no questionnaire or no id, a random UUID string
                        // is used, so the view always gets a non-null id.
                        val questionnaireId: String = sessionStepData2?.questionnaire?.questionnaireId
                            ?: UUID.randomUUID().toString()
                        QuestionnaireStepView(
                            questionnaireId = questionnaireId,
                            totalFeatures = features.size,
                            currentFeatureIndex = currentFeatureIndex,
                            onClose = if (config.showCloseButton) requestExit else null,
                            onComplete = {
                                coordinator.handleStepComplete(it)
                            },
                            onResponse = {
                                coordinator.handleStepResponse(it)
                            },
                            onBack = requestExit
                        )
                    }
                    // Face, liveness, face match and age estimation share one call site, so moving
                    // between them keeps one FaceCoordinator, and the effect below starts it again
                    // each time flowState changes.
                    SessionCurrentStep.FACE, SessionCurrentStep.LIVENESS,
                    SessionCurrentStep.FACE_MATCH, SessionCurrentStep.AGE_ESTIMATION -> {
                        val faceCoordinator = remember { FaceCoordinator() }
                        // Completion and response move the flow on; an active liveness reset
                        // clears the backend processing state.
                        LaunchedEffect(flowState) {
                            faceCoordinator.start(DiditSdk.sessionStepData)
                            faceCoordinator.setOnComplete { coordinator.handleStepComplete(it) }
                            faceCoordinator.setOnResponse { coordinator.handleStepResponse(it) }
                            // This is the only branch that calls resetBackendProcessing, and it
                            // does so only from the coordinator's active liveness reset callback.
                            faceCoordinator.setOnActiveLivenessReset { coordinator.resetBackendProcessing() }
                        }
                        // The key is the remembered coordinator, so it is stable. onDispose runs
                        // only when the face branch leaves composition, either because the step
                        // changes to a non-face step or because flowState leaves Step. dispose()
                        // then clears the coordinator.
                        DisposableEffect(faceCoordinator) {
                            onDispose {
                                faceCoordinator.dispose()
                            }
                        }
                        // isBackendProcessing is read here, so a change to that State recomposes
                        // this branch and the view gets the new value.
                        FaceStepView(
                            coordinator = faceCoordinator,
                            currentFeatureIndex = currentFeatureIndex,
                            totalFeatures = features.size,
                            onClose = if (config.showCloseButton) requestExit else null,
                            isBackendProcessing = isBackendProcessing
                        )
                    }
                    // The four KYB steps share one remembered coordinator. The current step is
                    // passed to start, so each step change restarts the coordinator for that step.
                    SessionCurrentStep.KYB_REGISTRY, SessionCurrentStep.KYB_COMPANY_AML,
                    SessionCurrentStep.KYB_DOCUMENTS, SessionCurrentStep.KYB_KEY_PEOPLE -> {
                        // This branch follows the same pattern as the others, with one remembered
                        // coordinator and a restart for each new flowState.
                        val kybCoordinator = remember { KybCoordinator() }
                        LaunchedEffect(flowState) {
                            kybCoordinator.start(sessionStep, DiditSdk.sessionStepData)
                            kybCoordinator.setOnComplete { coordinator.handleStepComplete(it) }
                            kybCoordinator.setOnResponse { coordinator.handleStepResponse(it) }
                            // KYB also reports its own step changes, and those go to
                            // handleKybStepChanged as well as completion and response.
                            kybCoordinator.setOnStepChanged { coordinator.handleKybStepChanged(it) }
                        }
                        KybStepView(
                            coordinator = kybCoordinator,
                            totalFeatures = features.size,
                            currentFeatureIndex = currentFeatureIndex,
                            onClose = if (config.showCloseButton) requestExit else null
                        )
                    }
                    // These three steps have no input view. They show the done screen with the
                    // current session status, and Done ends the flow as a success.
                    SessionCurrentStep.AML, SessionCurrentStep.DATABASE_VALIDATION,
                    SessionCurrentStep.IP_ANALYSIS -> {
                        VerificationDoneScreen(
                            status = sessionStatus,
                            onDone = {
                                coordinator.finishWithSuccess()
                            }
                        )
                    }
                    else -> {
                        // An unlisted step renders nothing. The warning is written only while
                        // SdkLogger is enabled, and it repeats on each recomposition that reaches
                        // this branch.
                        if (SdkLogger.isEnabled()) {
                            Log.w("DiditSDK", "[VerificationFlow] Unknown step type: ${sessionStep.value}")
                        }
                    }
                }
            }
            is FlowState.Done -> {
                // With closeOnComplete set, nothing is drawn. The Unit key makes finishWithSuccess
                // run once when this branch enters composition, and not on later recompositions.
                if (config.closeOnComplete) {
                    LaunchedEffect(Unit) {
                        coordinator.finishWithSuccess()
                    }
                } else {
                    // Without closeOnComplete, the flow waits for the user to press Done, which
                    // calls the same finishWithSuccess as the automatic path.
                    VerificationDoneScreen(
                        status = sessionStatus,
                        onDone = {
                            coordinator.finishWithSuccess()
                        }
                    )
                }
            }
            is FlowState.Error -> {
                // A null errorConfig falls back to ErrorConfig.DEFAULT, so the error screen always
                // gets a config. Retry and exit map to coordinator.retry and coordinator.cancel.
                VerificationErrorScreen(
                    errorConfig = errorConfig ?: ErrorConfig.DEFAULT,
                    onRetry = {
                        coordinator.retry()
                    },
                    onExit = {
                        coordinator.cancel()
                    }
                )
            }
            else -> {
            }
        }
    }
}
