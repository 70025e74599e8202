/*
 * A ViewModel that runs the face verification step: it tracks which face screen is shown, holds
 * the captured image and video segment paths, and reports the next session step to the host
 * through callbacks. For active liveness, startActiveLiveness sets an in-progress flag and starts
 * a polling job. Completion, error, cancellation and watchdog recovery all end by clearing that
 * flag, and then either call complete() or reset to the intro screen. The flag acts as a guard so
 * that only the first of these paths to finish takes effect. The host must register its callbacks
 * before any flow ends, because complete() does nothing when no callback is set.
 */
package me.didit.sdk.features.face

import android.graphics.Bitmap
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.core.network.ApiConfig
import me.didit.sdk.core.network.StepRecovery
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.face.models.ActiveLivenessErrorCode
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.LivenessMethod
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.models.session.SessionStepData

class FaceCoordinator : ViewModel() {

    /**
     * Starts at INTRO. Only proceedFromIntro moves to CAPTURE, and goBack and the failure paths
     * move back to INTRO.
     */
    private val _currentScreen = MutableStateFlow(FaceScreen.INTRO)
    val currentScreen: StateFlow<FaceScreen> = _currentScreen.asStateFlow()

    private val _isActiveLivenessInProgress = MutableStateFlow(false)
    val isActiveLivenessInProgress: StateFlow<Boolean> = _isActiveLivenessInProgress.asStateFlow()

    private val _errorToastMessage = MutableStateFlow<String?>(null)
    val errorToastMessage: StateFlow<String?> = _errorToastMessage.asStateFlow()

    /**
     * Set only by start(). It stays PASSIVE until start() runs, so isActiveLiveness is false
     * before then.
     */
    var livenessMethod: LivenessMethod = LivenessMethod.PASSIVE
        private set

    /**
     * Created on first access. It throws IllegalStateException if DiditSdk.applicationContext is
     * null at that moment, not when the coordinator is built.
     */
    internal val uploadManager: FaceUploadManager by lazy {
        FaceUploadManager(
            DiditSdk.applicationContext ?: throw IllegalStateException("DiditSdk not initialized")
        )
    }

    var capturedImage: Bitmap? = null
        private set
    var videoSegmentPaths: List<String> = emptyList()
        private set

    private var onComplete: ((SessionCurrentStep) -> Unit)? = null
    /**
     * For NextStepResponse results this callback takes priority over onComplete; see
     * complete(response).
     */
    private var onResponse: ((NextStepResponse) -> Unit)? = null

    // Polls the session step while the active-liveness WebView is open.
    private var activeLivenessWatchdogJob: Job? = null

    /**
     * Falls back to DiditSdk.sessionStepData, and to PASSIVE when both sources are null or have no
     * method. It resets the screen to INTRO but leaves any captured image and video paths in
     * place.
     */
    internal fun start(stepData: SessionStepData? = null) {
        val data = stepData ?: DiditSdk.sessionStepData
        livenessMethod = data?.faceLivenessMethod ?: LivenessMethod.PASSIVE
        _currentScreen.value = FaceScreen.INTRO

        if (SdkLogger.isEnabled()) {
            Log.i("ExampleSDK", "[FaceCoordinator] Started: livenessMethod=${livenessMethod.value}")
        }
    }

    private val _isWebViewReady = MutableStateFlow(false)
    val isWebViewReady: StateFlow<Boolean> = _isWebViewReady.asStateFlow()

    fun proceedFromIntro() {
        _currentScreen.value = FaceScreen.CAPTURE
    }

    fun didCaptureFace(image: Bitmap) {
        capturedImage = image
    }

    fun handleUploadSuccess(nextStep: SessionCurrentStep) {
        complete(nextStep)
    }

    fun handleUploadSuccess(response: NextStepResponse) {
        complete(response)
    }

    fun handleUploadContinue(nextStep: SessionCurrentStep) {
        complete(nextStep)
    }

    fun setOnComplete(callback: (SessionCurrentStep) -> Unit) {
        onComplete = callback
    }

    fun setOnResponse(callback: (NextStepResponse) -> Unit) {
        onResponse = callback
    }

    fun setVideoSegments(paths: List<String>) {
        videoSegmentPaths = paths
    }

    fun clearCapturedData() {
        capturedImage = null
        videoSegmentPaths = emptyList()
    }

    /**
     * True only for ACTIVE_3D and FLASHING; PASSIVE and any other method give false.
     */
    val isActiveLiveness: Boolean get() =
        livenessMethod == LivenessMethod.ACTIVE_3D || livenessMethod == LivenessMethod.FLASHING

    // --- Active Liveness WebView ---

    private var onActiveLivenessTransition: (() -> Unit)? = null
    private var onActiveLivenessReset: (() -> Unit)? = null

    fun startActiveLiveness() {
        _isActiveLivenessInProgress.value = true
        // Cleared so the UI waits for onWebViewReady from the newly loaded page rather than
        // reusing readiness from an earlier session.
        _isWebViewReady.value = false
        startActiveLivenessWatchdog()
    }

    fun handleActiveLivenessComplete() {
        // Returns if recovery, cancellation or an error reset already cleared the flag, so the
        // host never gets a second completion for the same attempt.
        if (!_isActiveLivenessInProgress.value) return
        // The watchdog is stopped and the flag cleared before the network call is launched. This
        // way no polling tick or later error handler can act while the step is being revalidated.
        stopActiveLivenessWatchdog()
        onActiveLivenessTransition?.invoke()
        _isActiveLivenessInProgress.value = false

        viewModelScope.launch {
            try {
                val api = DiditSdk.apiService
                    ?: throw Exception("API not initialized")
                val lang = DiditSdk.languageCode
                val response = api.getSessionStep(lang)
                if (response.isSuccessful) {
                    val stepRaw = response.body()
                    if (stepRaw != null) {
                        val stepData = SessionStepData.from(stepRaw)
                        DiditSdk.updateSessionStepData(stepData)
                        // A final session status overrides currentStep. For example, a finished
                        // status with currentStep still on face yields FINISHED.
                        val next = if (stepData.status.isFinal) {
                            if (SdkLogger.isEnabled()) {
                                Log.i("ExampleSDK", "[FaceCoordinator] Session is ${stepData.status} after active liveness — finishing")
                            }
                            SessionCurrentStep.FINISHED
                        } else {
                            stepData.currentStep
                        }
                        complete(next)
                    } else {
                        if (SdkLogger.isEnabled()) {
                            Log.e("ExampleSDK", "[FaceCoordinator] Active liveness revalidation - empty response")
                        }
                        // An empty body is treated like an HTTP failure: the reset callback runs,
                        // a generic toast is shown and the intro screen returns.
                        onActiveLivenessReset?.invoke()
                        _errorToastMessage.value = "Verification failed"
                        _currentScreen.value = FaceScreen.INTRO
                    }
                } else {
                    if (SdkLogger.isEnabled()) {
                        Log.e("ExampleSDK", "[FaceCoordinator] Active liveness revalidation failed: ${response.code()}")
                    }
                    onActiveLivenessReset?.invoke()
                    _errorToastMessage.value = "Verification failed"
                    _currentScreen.value = FaceScreen.INTRO
                }
            } catch (e: Exception) {
                if (SdkLogger.isEnabled()) {
                    Log.e("ExampleSDK", "[FaceCoordinator] Active liveness revalidation error: ${e.message}")
                }
                onActiveLivenessReset?.invoke()
                // Uses the exception's own message when there is one, such as the "API not
                // initialized" message thrown above.
                _errorToastMessage.value = e.message ?: "Verification failed"
                _currentScreen.value = FaceScreen.INTRO
            }
        }
    }

    /**
     * Handles an active-liveness error. The session step is re-checked first; only if the
     * session did not advance past face verification is the error shown and the intro
     * screen restored.
     */
    fun handleActiveLivenessError(code: String, message: String?) {
        val errorCode = ActiveLivenessErrorCode.from(code)
        if (SdkLogger.isEnabled()) {
            Log.e("ExampleSDK", "[FaceCoordinator] Active liveness error: ${errorCode.code} - ${message ?: "no message"}")
        }

        // Only the watchdog is stopped here. The in-progress flag stays set, so
        // recoverActiveLiveness and the waiting branch below can still act on it.
        stopActiveLivenessWatchdog()
        viewModelScope.launch {
            val stepData = StepRecovery.fetchCurrentStep(
                reason = "active-liveness error ${errorCode.code}"
            )
            when {
                // A stale error can arrive after the backend has already moved on. In that case it
                // is handled as a successful completion instead of being shown to the user.
                stepData != null && sessionAdvancedPastFace(stepData) -> {
                    if (SdkLogger.isEnabled()) {
                        Log.i("ExampleSDK", "[FaceCoordinator] Session already at ${stepData.currentStep.value}, treating stale active-liveness error as completion")
                    }
                    recoverActiveLiveness(stepData)
                }
                stepData != null && stepData.currentStep.isBackendOnly -> {
                    // Keep loading and poll until the step becomes actionable.
                    if (SdkLogger.isEnabled()) {
                        Log.i("ExampleSDK", "[FaceCoordinator] Session at backend step ${stepData.currentStep.value} after active-liveness error, waiting for it to settle")
                    }
                    onActiveLivenessTransition?.invoke()
                    // The flag is still true, so the restarted loop keeps polling every 3000 ms.
                    // It recovers once sessionAdvancedPastFace becomes true.
                    startActiveLivenessWatchdog()
                }
                else -> {
                    // Ignores the error if the attempt already ended through completion,
                    // cancellation or recovery while the step was being fetched.
                    if (!_isActiveLivenessInProgress.value) return@launch
                    onActiveLivenessReset?.invoke()
                    _isActiveLivenessInProgress.value = false
                    _errorToastMessage.value = message ?: "Verification failed. Please try again."
                    _currentScreen.value = FaceScreen.INTRO
                }
            }
        }
    }

    fun handleActiveLivenessCancelled() {
        stopActiveLivenessWatchdog()
        _isActiveLivenessInProgress.value = false
        // The toast value is null when applicationContext is null, so no message is shown in that
        // case.
        _errorToastMessage.value = DiditSdk.applicationContext?.getString(R.string.face_verification_cancelled)
        _currentScreen.value = FaceScreen.INTRO
    }

    fun onWebViewReady() {
        _isWebViewReady.value = true
    }

    /**
     * Polls the session step every few seconds while active liveness is in progress and
     * recovers as soon as the flow has advanced past face.
     */
    private fun startActiveLivenessWatchdog() {
        // Cancels any earlier loop first, so at most one polling job runs even when this is called
        // again from the error handler.
        activeLivenessWatchdogJob?.cancel()
        activeLivenessWatchdogJob = viewModelScope.launch {
            // The flag is checked again after the delay and after the fetch, because completion or
            // cancellation can clear it while the coroutine is suspended. A null fetch result just
            // waits for the next 3000 ms tick.
            while (isActive && _isActiveLivenessInProgress.value) {
                delay(3000)
                if (!_isActiveLivenessInProgress.value) return@launch
                val stepData = StepRecovery.fetchCurrentStep(
                    reason = "active-liveness watchdog"
                ) ?: continue
                if (!_isActiveLivenessInProgress.value) return@launch
                if (sessionAdvancedPastFace(stepData)) {
                    if (SdkLogger.isEnabled()) {
                        Log.i("ExampleSDK", "[FaceCoordinator] Session advanced to ${stepData.currentStep.value} while the active-liveness webview was open, recovering")
                    }
                    recoverActiveLiveness(stepData)
                    return@launch
                }
            }
        }
    }

    private fun stopActiveLivenessWatchdog() {
        activeLivenessWatchdogJob?.cancel()
        activeLivenessWatchdogJob = null
    }

    /** True once the session has moved past the active-liveness step (or finished). */
    private fun sessionAdvancedPastFace(stepData: SessionStepData): Boolean {
        // A final status counts as advanced even if currentStep is still a face step.
        if (stepData.status.isFinal) return true
        val step = stepData.currentStep
        // UNKNOWN, face steps and backend-only steps all count as not advanced. For example, a
        // backend-only step keeps the watchdog polling instead of completing.
        return step != SessionCurrentStep.UNKNOWN && !step.isFaceStep && !step.isBackendOnly
    }

    /** Ends active liveness and continues to the step reported by [stepData]. */
    private fun recoverActiveLiveness(stepData: SessionStepData) {
        // Same guard as handleActiveLivenessComplete: a second recovery path, such as the watchdog
        // and the error handler both seeing the advance, returns here without calling complete
        // again.
        if (!_isActiveLivenessInProgress.value) return
        stopActiveLivenessWatchdog()
        onActiveLivenessTransition?.invoke()
        _isActiveLivenessInProgress.value = false
        // Maps a final status to FINISHED; otherwise passes through the step the backend reports.
        val next = if (stepData.status.isFinal) SessionCurrentStep.FINISHED else stepData.currentStep
        complete(next)
    }

    private fun complete(nextStep: SessionCurrentStep) {
        if (SdkLogger.isEnabled()) {
            Log.i("ExampleSDK", "[FaceCoordinator] Face step complete, next step: $nextStep")
        }
        onComplete?.invoke(nextStep)
    }

    private fun complete(response: NextStepResponse) {
        if (SdkLogger.isEnabled()) {
            Log.i("ExampleSDK", "[FaceCoordinator] Face step complete, next step: ${response.nextStepEnum}")
        }
        // When onResponse is registered, the full response goes there and onComplete is not
        // called. Otherwise only nextStepEnum reaches onComplete.
        if (onResponse != null) {
            onResponse?.invoke(response)
        } else {
            onComplete?.invoke(response.nextStepEnum)
        }
    }

    fun setOnActiveLivenessTransition(callback: () -> Unit) {
        onActiveLivenessTransition = callback
    }

    fun setOnActiveLivenessReset(callback: () -> Unit) {
        onActiveLivenessReset = callback
    }

    /** URL of the web session page that hosts active liveness. */
    fun buildActiveLivenessURL(): String? {
        // Without a session token no URL can be built, so it logs and returns null for the caller
        // to handle.
        val token = DiditSdk.sessionToken ?: run {
            if (SdkLogger.isEnabled()) {
                Log.e("ExampleSDK", "[FaceCoordinator] Cannot build active liveness URL - no session token")
            }
            return null
        }
        val lang = DiditSdk.languageCode
        // The result has the form webUrl/lang/session/token, with a fixed client query parameter
        // added.
        return "${ApiConfig.webUrl}/$lang/session/$token?client=example-sdk"
    }

    fun setPermissionDeniedError(message: String) {
        _errorToastMessage.value = message
    }

    fun clearErrorToast() {
        _errorToastMessage.value = null
    }

    /**
     * Only stops the polling job; the flows, callbacks and captured data are left as they are.
     */
    fun dispose() {
        stopActiveLivenessWatchdog()
    }

    /**
     * Only the CAPTURE screen has a back action, which drops the captured data and returns to
     * INTRO; any other screen is left unchanged.
     */
    fun goBack() {
        when (_currentScreen.value) {
            FaceScreen.CAPTURE -> {
                clearCapturedData()
                _currentScreen.value = FaceScreen.INTRO
            }
            else -> Unit
        }
    }
}
