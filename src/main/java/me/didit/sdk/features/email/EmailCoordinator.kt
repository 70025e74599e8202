/*
 * Runs an email verification step: it holds the entered address, OTP visibility, loading, error
 * and resend countdown as state flows a UI can observe, and calls the verification API to send and
 * then check a code. start pre-fills the address from session step data. sendCode posts the
 * address and, once a code is sent, shows the OTP input and starts a 60-second resend countdown.
 * verifyCode checks the code and hands the result to onResponse or onComplete. Failed requests may
 * refresh the session's current step and leave the screen if it has moved on; otherwise they
 * become localized error messages.
 */
package me.didit.sdk.features.email

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.core.network.ApiClient
import me.didit.sdk.core.network.ApiException
import me.didit.sdk.core.network.EventService
import me.didit.sdk.core.network.StepRecovery
import me.didit.sdk.core.network.VerificationApi
import me.didit.sdk.core.utils.DeviceIdentifier
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.models.session.SessionCurrentStep

/**
 * Email coordinator - handles all business logic, state, and API calls.
 */
internal class EmailCoordinator {

    // Callbacks
    var onComplete: ((SessionCurrentStep) -> Unit)? = null
    /**
     * When set, this takes precedence over onComplete after a successful code check. onComplete is
     * still used when sending reports a next step and when recovery finds another step.
     */
    var onResponse: ((NextStepResponse) -> Unit)? = null

    // State
    private val _email = MutableStateFlow("")
    val email: StateFlow<String> = _email.asStateFlow()

    private val _showOTPInput = MutableStateFlow(false)
    val showOTPInput: StateFlow<Boolean> = _showOTPInput.asStateFlow()

    /**
     * Defaults to 6 digits and is replaced by the server's codeSize when a code is sent.
     * verifyCode drops any code of a different length.
     */
    private val _codeSize = MutableStateFlow(6)
    val codeSize: StateFlow<Int> = _codeSize.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    // Countdown timer (in seconds)
    private val _countdown = MutableStateFlow(0)
    /**
     * Seconds left before resend. Set by startCountdownTimer and decremented once per second down
     * to 0.
     */
    val countdown: StateFlow<Int> = _countdown.asStateFlow()

    /**
     * Starts true, turns false while a countdown runs, and turns true again when the loop reaches
     * zero. sendCode does not consult it.
     */
    private val _isResendAllowed = MutableStateFlow(true)
    val isResendAllowed: StateFlow<Boolean> = _isResendAllowed.asStateFlow()

    // Pre-filled email tracking
    private val _isEmailPreFilled = MutableStateFlow(false)
    val isEmailPreFilled: StateFlow<Boolean> = _isEmailPreFilled.asStateFlow()

    // Coroutine scope
    private val scope = CoroutineScope(Dispatchers.Main + Job())
    /**
     * This is the only tracked job. It is cancelled on a timer restart, a successful check, a move
     * to another step, and cleanup.
     */
    private var countdownJob: Job? = null

    /**
     * Starts the flow - pre-fills email if available.
     */
    fun start() {
        // Pre-fill email from session step data
        val prefillEmail = DiditSdk.sessionStepData?.email
        // A four-character value such as "x@yz" is ignored, leaving the field empty and not marked
        // as pre-filled.
        if (!prefillEmail.isNullOrEmpty() && prefillEmail.length > 4) {  // At least "a@b.c"
            _email.value = prefillEmail
            _isEmailPreFilled.value = true
            if (SdkLogger.isEnabled) {
                Log.i("DiditSDK", "[EmailCoordinator] Pre-filled email from session")
            }
        }
    }

    /**
     * Updates the email value.
     */
    fun updateEmail(email: String) {
        _email.value = email
        // Any edit clears the error currently shown.
        _errorMessage.value = null
    }

    /**
     * Validates the email format.
     */
    fun isValidEmail(): Boolean {
        val emailRegex = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,64}".toRegex()
        return emailRegex.matches(_email.value)
    }

    /**
     * Handles a failed request, refreshing the current step first when recovery applies.
     */
    private suspend fun handlePostFailure(error: Throwable, reason: String) {
        // Errors that StepRecovery does not treat as recoverable go straight to message mapping,
        // without a refresh.
        if (!StepRecovery.shouldRecoverAfterPostFailure(error)) {
            handleError(error)
            return
        }

        // This suspends until the refresh succeeds. If the session is still on an email step, the
        // original error is shown; otherwise the flow hands over to the new step.
        val sessionStatus = StepRecovery.refreshCurrentStepUntilSuccess(reason)
        when (sessionStatus.currentStep) {
            SessionCurrentStep.EMAIL_VERIFICATION, SessionCurrentStep.EMAIL -> {
                handleError(error)
            }
            else -> {
                // The countdown is stopped before leaving so its loop no longer updates state for
                // a screen that has moved on.
                countdownJob?.cancel()
                onComplete?.invoke(sessionStatus.currentStep)
            }
        }
    }

    /**
     * Sends or resends the verification code.
     */
    fun sendCode(isResend: Boolean = false) {
        // isEmpty only rejects "", so whitespace or an unvalidated address is still sent. A
        // request already in progress makes further calls no-ops.
        if (_email.value.isEmpty()) return
        if (_isLoading.value) return

        scope.launch {
            _isLoading.value = true
            _errorMessage.value = null

            // The click event is recorded before the token and context checks, so it is logged
            // even when no request follows.
            EventService.buttonClicked(
                component = if (isResend) SessionEventComponent.SECONDARY_BUTTON
                           else SessionEventComponent.PRIMARY_BUTTON,
                step = SessionEventStep.EMAIL_ENTER_CODE,
                buttonText = if (isResend) "Resend" else "Send code"
            )

            // Get session token from ApiClient
            val sessionToken = ApiClient.sessionToken
            if (sessionToken == null) {
                // This fixed English text is used here, not a localized resource.
                _errorMessage.value = "Session expired"
                _isLoading.value = false
                return@launch
            }

            // Get context from DiditSdk's ApplicationContext holder
            val ctx = DiditSdk.applicationContext ?: run {
                // Without an application context, loading is cleared and no error is set, so the
                // UI returns to idle silently.
                _isLoading.value = false
                return@launch
            }
            val deviceId = DeviceIdentifier.getDeviceId(ctx)
            val languageCode = DiditSdk.languageCode

            // The network call runs on the IO dispatcher. Its Result is folded back on the Main
            // dispatcher of scope.
            val result = withContext(Dispatchers.IO) {
                VerificationApi.emailVerify(
                    sessionToken = sessionToken,
                    email = _email.value,
                    locale = languageCode,
                    deviceId = deviceId
                )
            }

            // If the response neither reports a sent code nor gives a next step, nothing changes
            // apart from loading being cleared.
            result.fold(
                onSuccess = { response ->
                    if (response.isCodeSent) {
                        // A missing codeSize falls back to 6, matching the initial default.
                        _codeSize.value = response.codeSize ?: 6
                        _showOTPInput.value = true

                        // Start countdown timer
                        startCountdownTimer()

                        if (SdkLogger.isEnabled) {
                            Log.i("DiditSDK", "[EmailCoordinator] Code sent, codeSize=${_codeSize.value}")
                        }
                    } else if (response.nextStep != null) {
                        // Email already verified or other state
                        val nextStep = SessionCurrentStep.from(response.nextStep)
                        if (SdkLogger.isEnabled) {
                            Log.i("DiditSDK", "[EmailCoordinator] Already verified, next step: $nextStep")
                        }
                        // The response's step is passed on as is, even if it is still an email
                        // step.
                        onComplete?.invoke(nextStep)
                    }
                },
                onFailure = { error ->
                    handlePostFailure(error, "email_verify")
                }
            )

            // Loading is cleared only after the fold, including any suspended recovery refresh, so
            // the UI stays busy during recovery.
            _isLoading.value = false
        }
    }

    /**
     * Starts the countdown timer for resend.
     */
    private fun startCountdownTimer(seconds: Int = 60) {
        // With the default of 60, countdown reads 60 and reaches 0 after about 60 one-second
        // delays, then resend is allowed.
        _countdown.value = seconds
        _isResendAllowed.value = false

        // Cancelling the previous job keeps two loops from decrementing the same counter when a
        // code is resent.
        countdownJob?.cancel()
        countdownJob = scope.launch {
            while (_countdown.value > 0) {
                delay(1000)
                _countdown.value -= 1
            }
            _isResendAllowed.value = true
        }
    }

    /**
     * Verifies the OTP code.
     */
    fun verifyCode(code: String) {
        // A wrong-length code, such as 5 digits when codeSize is 6, is dropped with no error
        // message.
        if (code.length != _codeSize.value) return
        if (_isLoading.value) return

        scope.launch {
            _isLoading.value = true
            _errorMessage.value = null

            EventService.buttonClicked(
                component = SessionEventComponent.PRIMARY_BUTTON,
                step = SessionEventStep.EMAIL_VERIFY_CODE,
                buttonText = "Verify"
            )

            // Get session token from ApiClient
            val sessionToken = ApiClient.sessionToken
            if (sessionToken == null) {
                _errorMessage.value = "Session expired"
                _isLoading.value = false
                return@launch
            }

            // Get context from DiditSdk's ApplicationContext holder
            val ctx = DiditSdk.applicationContext ?: run {
                _isLoading.value = false
                return@launch
            }
            val deviceId = DeviceIdentifier.getDeviceId(ctx)
            val languageCode = DiditSdk.languageCode

            val result = withContext(Dispatchers.IO) {
                VerificationApi.emailVerifyCheck(
                    sessionToken = sessionToken,
                    email = _email.value,
                    code = code,
                    locale = languageCode,
                    deviceId = deviceId
                )
            }

            result.fold(
                onSuccess = { response ->
                    val nextStep = response.nextStepEnum
                    if (SdkLogger.isEnabled) {
                        Log.i("DiditSDK", "[EmailCoordinator] Code verified, next step: $nextStep")
                    }
                    countdownJob?.cancel()
                    // Prefer full response callback if available
                    if (onResponse != null) {
                        // The countdown has already been cancelled at this point. The callbacks
                        // receive either the full response or only its parsed next step.
                        onResponse?.invoke(response)
                    } else {
                        onComplete?.invoke(nextStep)
                    }
                },
                onFailure = { error ->
                    if (_showOTPInput.value) {
                        // Failures are handled only while the OTP input is visible. If the user
                        // went back to the email input meanwhile, the error is dropped.
                        handlePostFailure(error, "email_verify_check")
                    }
                }
            )

            _isLoading.value = false
        }
    }

    /**
     * Goes back to email input.
     */
    fun goBackToInput() {
        // Neither the countdown nor codeSize is reset here, so a timer already running keeps
        // isResendAllowed false until it ends.
        _showOTPInput.value = false
        _errorMessage.value = null
    }

    /**
     * Resends the code.
     */
    fun resendCode() {
        // This goes through sendCode's guards only and does not check isResendAllowed.
        sendCode(isResend = true)
    }

    /**
     * Dismisses the error message.
     */
    fun dismissError() {
        _errorMessage.value = null
    }

    /**
     * Turns a failure into the text shown in errorMessage, using localized strings when an
     * application context exists and English fallbacks otherwise.
     */
    private fun handleError(error: Throwable) {
        val context = DiditSdk.applicationContext

        _errorMessage.value = when (error) {
            is ApiException -> {
                // A forbidden response always maps to session expired, before any message text is
                // examined.
                if (error.isForbidden) {
                    context?.getString(R.string.verification_error_session_expired) ?: "Session expired"
                } else {
                    // The checks run in order on the lowercased message and the first match wins.
                    // "Code Expired" maps to the code-expired string; a 400 containing none of the
                    // words maps to invalid code.
                    when {
                        error.message.lowercase().contains("invalid") -> context?.getString(R.string.email_error_invalid) ?: "Invalid email"
                        error.message.lowercase().contains("undeliverable") -> context?.getString(R.string.email_error_undeliverable) ?: "Email undeliverable"
                        error.message.lowercase().contains("expired") -> context?.getString(R.string.email_error_code_expired) ?: "Code expired"
                        error.statusCode == 400 -> context?.getString(R.string.email_error_code_invalid) ?: "Invalid code"
                        else -> error.message
                    }
                }
            }
            else -> error.message ?: context?.getString(R.string.error_unknown) ?: "Unknown error"
        }
    }

    /**
     * Returns formatted countdown string (MM:SS).
     */
    fun formattedCountdown(): String {
        // Integer division and remainder split the seconds. For example, 75 gives minutes 1 and
        // seconds 15, formatted as "01:15".
        val minutes = _countdown.value / 60
        val seconds = _countdown.value % 60
        return "%02d:%02d".format(minutes, seconds)
    }

    /**
     * Cleans up resources.
     */
    fun cleanup() {
        // Only the countdown is cancelled here. scope itself and any send or verify coroutine
        // already launched keep running.
        countdownJob?.cancel()
    }
}
