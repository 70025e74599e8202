package me.didit.sdk.ui.flow

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import me.didit.sdk.DiditSdk
import me.didit.sdk.SessionData
import me.didit.sdk.VerificationResult
import me.didit.sdk.VerificationStatus
import me.didit.sdk.core.network.SessionStatusMonitor
import me.didit.sdk.core.network.StepRecovery
import me.didit.sdk.core.state.FeatureTrackingState
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.SessionStatus
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.models.session.SessionStepData
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Drives the verification flow from the SDK's session step data: which [FlowState] is shown,
 * which feature is current, and how the flow ends. Step views report the next step (or the whole
 * next-step response) back here; the result goes to the host through the SDK object.
 */
internal class VerificationCoordinator : ViewModel() {

    private val _flowState = MutableStateFlow<FlowState>(FlowState.Start)
    val flowState: StateFlow<FlowState> = _flowState.asStateFlow()

    private val _features = MutableStateFlow<List<FeatureType>>(emptyList())
    val features: StateFlow<List<FeatureType>> = _features.asStateFlow()

    private val _currentFeatureIndex = MutableStateFlow(0)
    val currentFeatureIndex: StateFlow<Int> = _currentFeatureIndex.asStateFlow()

    private val _sessionStatus = MutableStateFlow(SessionStatus.NOT_STARTED)
    val sessionStatus: StateFlow<SessionStatus> = _sessionStatus.asStateFlow()

    private val _errorConfig = MutableStateFlow<ErrorConfig?>(null)
    val errorConfig: StateFlow<ErrorConfig?> = _errorConfig.asStateFlow()

    private val _isBackendProcessing = MutableStateFlow(false)
    val isBackendProcessing: StateFlow<Boolean> = _isBackendProcessing.asStateFlow()

    private val _isComplete = MutableStateFlow(false)
    val isComplete: StateFlow<Boolean> = _isComplete.asStateFlow()

    /** Set before [isComplete] turns true, so a reader of isComplete always finds the result. */
    private val _result = MutableStateFlow<VerificationResult?>(null)
    val result: StateFlow<VerificationResult?> = _result.asStateFlow()

    private val statusMonitor = SessionStatusMonitor()

    /** The step the user is on; KYB moves it without a new flow state. */
    private var currentStep: SessionCurrentStep? = null

    /** Counts step entries, so entering the same step again gives an unequal [FlowState.Step]. */
    private var stepEntries = 0

    init {
        val data = DiditSdk.sessionStepData
        if (data == null) {
            showError(ErrorConfig.INVALID_TOKEN)
        } else {
            loadSession(data)
            when {
                data.status.isExpired -> showError(ErrorConfig.SESSION_EXPIRED)
                data.status.isFinal || data.currentStep == SessionCurrentStep.FINISHED -> _flowState.value = FlowState.Done
                !data.resubmitReasons.isNullOrEmpty() -> _flowState.value = FlowState.ResubmitInfo
                else -> showStart()
            }
            statusMonitor.start { backendProcessing, _ -> _isBackendProcessing.value = backendProcessing }
        }
    }

    fun proceedFromStart() {
        val step = DiditSdk.sessionStepData?.currentStep ?: return showError(ErrorConfig.INVALID_TOKEN)
        navigate(step)
    }

    fun proceedFromTransition(step: SessionCurrentStep) {
        // Acknowledged first, so navigate goes on to the step itself.
        FeatureTrackingState.acknowledgeTransition(step)
        navigate(step)
    }

    fun onResubmitInfoContinue() {
        showStart()
    }

    fun handleStepComplete(nextStep: SessionCurrentStep) {
        val finished = currentStep
        // Front to back is the same document; any other move ends the current feature instance.
        if (finished != null && !(finished == SessionCurrentStep.OCR && nextStep == SessionCurrentStep.OCR_BACK)) {
            FeatureTrackingState.incrementCompleted(finished)
        }
        DiditSdk.sessionStepData?.let { _sessionStatus.value = it.status }
        navigate(nextStep)
    }

    fun handleStepResponse(response: NextStepResponse) {
        // Applying a response twice gives the same data, so senders that stored it already lose
        // nothing.
        DiditSdk.sessionStepData?.let { DiditSdk.updateSessionStepData(response.applyTo(it)) }
        handleStepComplete(response.nextStepEnum)
    }

    /**
     * KYB moves between its own steps inside one view; only tracking and the feature index follow,
     * the flow state stays so the KYB view is not restarted.
     */
    fun handleKybStepChanged(kybStep: SessionCurrentStep) {
        val finished = currentStep
        if (finished != null && finished != kybStep) FeatureTrackingState.incrementCompleted(finished)
        FeatureTrackingState.incrementStarted(kybStep)
        currentStep = kybStep
        updateFeatureIndex(kybStep)
    }

    fun resetBackendProcessing() {
        _isBackendProcessing.value = false
    }

    fun finishWithSuccess() {
        val session = currentSession() ?: return cancel()
        complete(VerificationResult.Completed(session))
    }

    /** Fetches the session's current step again and resumes from it. */
    fun retry() {
        _errorConfig.value = null
        viewModelScope.launch {
            val data = StepRecovery.fetchCurrentStep("retry")
                ?: return@launch showError(ErrorConfig.NETWORK_ERROR)
            loadSession(data)
            navigate(data.currentStep)
        }
    }

    fun cancel() {
        complete(VerificationResult.Cancelled(currentSession()))
    }

    private fun showStart() {
        if (ThemeManager.skipWelcomeScreen) proceedFromStart() else _flowState.value = FlowState.Start
    }

    private fun navigate(step: SessionCurrentStep) {
        when (step) {
            SessionCurrentStep.FINISHED -> _flowState.value = FlowState.Done
            SessionCurrentStep.UNKNOWN -> showError(ErrorConfig.DEFAULT)
            else -> {
                currentStep = step
                updateFeatureIndex(step)
                _flowState.value = if (FeatureTrackingState.shouldShowTransitionScreen(step)) {
                    FlowState.Transition(step, FeatureTrackingState.getUpcomingInstanceNumber(step))
                } else {
                    FeatureTrackingState.incrementStarted(step)
                    FlowState.Step(step, ++stepEntries)
                }
            }
        }
    }

    /** Points the index at the step's feature; steps with no listed feature keep the index. */
    private fun updateFeatureIndex(step: SessionCurrentStep) {
        val feature = if (step == SessionCurrentStep.OCR_BACK) {
            FeatureType.ID_VERIFICATION
        } else {
            FeatureType.fromValue(step.value)?.displayFeature
        } ?: return
        val list = _features.value
        // Face match is listed under liveness or age estimation when either is requested.
        val index = list.indexOf(feature).takeIf { it >= 0 }
            ?: list.indexOfFirst { feature.isFaceRelated && it.isFaceRelated }.takeIf { it >= 0 }
            ?: return
        _currentFeatureIndex.value = index
    }

    private fun loadSession(data: SessionStepData) {
        _features.value = FeatureType.parseFeatures(data.features)
        _sessionStatus.value = data.status
    }

    private fun showError(config: ErrorConfig) {
        _errorConfig.value = config
        _flowState.value = FlowState.Error
    }

    private fun currentSession(): SessionData? = DiditSdk.sessionStepData?.let {
        SessionData(sessionId = it.sessionId, status = VerificationStatus.fromRawValue(it.status.displayText))
    }

    private fun complete(result: VerificationResult) {
        if (_isComplete.value) return
        statusMonitor.stop()
        // A pending step fetch would store session data again after the SDK has cleared it.
        viewModelScope.coroutineContext.cancelChildren()
        // The SDK clears the session and calls the host; the flows then tell the UI to close.
        DiditSdk.completeVerification(result)
        _result.value = result
        _isComplete.value = true
    }

    override fun onCleared() {
        super.onCleared()
        statusMonitor.stop()
        // Leaving the screen without an ending (e.g. back on the done screen) still reports one.
        if (!_isComplete.value) {
            if (_flowState.value is FlowState.Done) finishWithSuccess() else cancel()
        }
    }
}
