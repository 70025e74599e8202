/*
 * Drives phone verification: it gathers a national number, a country and a delivery channel as
 * StateFlows, sends a one-time code through VerificationApi.phoneVerify, then checks the entered
 * code with phoneVerifyCheck and reports the next session step. start() must run first. It reads
 * DiditSdk.sessionStepData, parses any prefilled E.164 number, launches geolocation country
 * detection, sets the channel list and resumes a resend countdown left by an earlier send, which
 * is kept in SharedPreferences. sendCode and verifyCode each guard on their loading flag, do
 * network work on IO and write the results back to the flows on Main. Recoverable failures go
 * through handlePostFailure, which may refresh the server step and complete anyway; other failures
 * set errorMessage, and success reaches the caller through onResponse or onComplete.
 */
package me.didit.sdk.features.phone

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.core.network.ApiClient
import me.didit.sdk.core.network.ApiException
import me.didit.sdk.core.network.EventService
import me.didit.sdk.core.network.PhoneVerifyResponse
import me.didit.sdk.core.network.StepRecovery
import me.didit.sdk.core.network.VerificationApi
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.core.utils.DeviceIdentifier
import me.didit.sdk.core.utils.GeolocationManager
import me.didit.sdk.core.utils.PhoneValidator
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.models.session.PhoneAllowedChannels
import me.didit.sdk.models.session.PhoneChannel
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.models.session.SessionStepData

/**
 * Phone verification coordinator
 * Handles phone input, OTP sending, and verification
 *
 * Reads ALL config from [DiditSdk.sessionStepData] -- no construction-time params needed.
 */
class PhoneCoordinator {
    companion object {
        /**
         * RESEND_DURATION is in seconds. A send starts the countdown from it, and restoreCountdown
         * subtracts the seconds elapsed since the stored send time, which is kept under the key
         * below in epoch milliseconds.
         */
        private const val RESEND_DURATION = 60
        private const val PREFS_KEY_LAST_SEND_TIME = "lastSendPhoneCodeAt"
    }

    // Input properties
    private val _phoneNumber = MutableStateFlow("")
    /**
     * Holds only the national part of the number. The calling code lives in countryCallingCode,
     * and PhoneValidator.formatForAPI joins the two before each request.
     */
    val phoneNumber: StateFlow<String> = _phoneNumber.asStateFlow()
    /**
     * updateAvailableChannels overwrites this whenever the country or channel data is applied, so
     * a user's channel choice does not survive a country change.
     */
    internal val _selectedChannel = MutableStateFlow(PhoneChannel.SMS)
    internal val selectedChannel: StateFlow<PhoneChannel> = _selectedChannel.asStateFlow()
    /**
     * "1"/"US" stay in place until a prefilled number, geolocation or selectCountry replaces them.
     */
    private val _countryCallingCode = MutableStateFlow("1")
    val countryCallingCode: StateFlow<String> = _countryCallingCode.asStateFlow()
    private val _countryAlpha2Code = MutableStateFlow("US")
    val countryAlpha2Code: StateFlow<String> = _countryAlpha2Code.asStateFlow()

    // UI state
    private val _showOTPInput = MutableStateFlow(false)
    val showOTPInput: StateFlow<Boolean> = _showOTPInput.asStateFlow()
    /**
     * verifyCode ignores any code whose length differs from this. A successful send replaces it
     * with the server's codeSize, or 6 when the server gives none.
     */
    private val _codeSize = MutableStateFlow(6)
    val codeSize: StateFlow<Int> = _codeSize.asStateFlow()
    /**
     * Incremented on every launched send, including ones that later stop for a missing token or
     * fail.
     */
    private val _sendAttempt = MutableStateFlow(0)
    val sendAttempt: StateFlow<Int> = _sendAttempt.asStateFlow()
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()
    private val _availableChannels = MutableStateFlow<List<PhoneChannel>>(listOf(PhoneChannel.SMS))
    internal val availableChannels: StateFlow<List<PhoneChannel>> = _availableChannels.asStateFlow()

    // Resend timer
    private val _countdown = MutableStateFlow(0)
    val countdown: StateFlow<Int> = _countdown.asStateFlow()
    /**
     * False from the moment a countdown starts until it reaches zero.
     */
    private val _canResend = MutableStateFlow(true)
    val canResend: StateFlow<Boolean> = _canResend.asStateFlow()
    /**
     * Only one ticker runs at a time, because startCountdownTimer cancels the previous job before
     * launching a new one.
     */
    private var countdownJob: Job? = null

    // Loading states
    private val _isSendingCode = MutableStateFlow(false)
    val isSendingCode: StateFlow<Boolean> = _isSendingCode.asStateFlow()
    private val _isVerifyingCode = MutableStateFlow(false)
    val isVerifyingCode: StateFlow<Boolean> = _isVerifyingCode.asStateFlow()

    // True when a VALID phone number is pre-filled from session data.
    private val _isPhonePreFilled = MutableStateFlow(false)
    val isPhonePreFilled: StateFlow<Boolean> = _isPhonePreFilled.asStateFlow()

    // Tracks whether user manually selected a country (to avoid overriding with geo-detection)
    private var userSelectedCountry = false

    /**
     * Runs on Main, so flow updates and the completion callbacks happen on the main dispatcher.
     * Network calls move to IO with withContext and resume here.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())

    // Completion callback
    var onComplete: ((SessionCurrentStep) -> Unit)? = null

    // Response callback; takes precedence over onComplete after a successful code check
    var onResponse: ((NextStepResponse) -> Unit)? = null

    // ========================================
    // Public API
    // ========================================

    /**
     * Start phone verification.
     * Loads data from session, parses pre-filled phone, detects user country.
     */
    fun start() {
        // Read once. The geolocation coroutine below uses this captured allowedChannels value even
        // if the session data changes later.
        val sessionData = DiditSdk.sessionStepData
        val allowedChannels = sessionData?.phoneAllowedChannels

        if (SdkLogger.isEnabled()) {
            Log.i("DiditSDK", "[PhoneCoordinator] start() - sessionData: ${sessionData != null}, " +
                "phoneAllowedChannels: ${allowedChannels != null}, " +
                "countryCount: ${allowedChannels?.countryCount ?: 0}")
        }

        // Detect user country via geolocation (only if no pre-filled phone)
        val prefilledPhone = sessionData?.phoneNumber
        // The launch is dispatched, and detection first suspends on IO. By the time the check
        // below runs, the prefilled number parsed further down is already in _phoneNumber, so a
        // prefill or any typed digits keep the detected country from being applied.
        scope.launch {
            val countryAlpha2 = withContext(Dispatchers.IO) {
                GeolocationManager.detectCountry()
            }
            // Only apply detected country if user hasn't manually selected one
            // and we don't have a pre-filled phone number
            if (countryAlpha2 != null && !userSelectedCountry && _phoneNumber.value.isEmpty()) {
                val upper = countryAlpha2.uppercase()
                // If we have allowedChannels data, only apply if the country is allowed
                if (allowedChannels == null || allowedChannels.isCountryAllowed(upper)) {
                    applyCountry(upper, allowedChannels)
                }
            }
        }

        // Parse pre-filled phone number
        if (!prefilledPhone.isNullOrEmpty()) {
            parsePrefilledPhone(prefilledPhone, allowedChannels)
        }

        // Runs whether or not a prefill matched, so the channels fit the default or prefilled
        // country. A later geolocation result refreshes them again through applyCountry.
        updateAvailableChannels(allowedChannels)
        // Resumes a countdown from an earlier send, so a new coordinator does not allow an
        // immediate resend.
        restoreCountdown()
    }

    /** Update phone number input */
    fun updatePhoneNumber(phone: String) {
        _phoneNumber.value = phone
        // Typing clears any shown error.
        _errorMessage.value = null
    }

    /** Select a channel */
    internal fun selectChannel(channel: PhoneChannel) {
        _selectedChannel.value = channel
    }

    /**
     * Select a country by ISO alpha-2 code.
     */
    fun selectCountry(alpha2: String) {
        // The flag is set before applying the country, so a geolocation result that arrives later
        // cannot override the user's choice.
        userSelectedCountry = true
        val sessionData = DiditSdk.sessionStepData
        applyCountry(alpha2, sessionData?.phoneAllowedChannels)
    }

    /** Send verification code */
    fun sendCode(isResend: Boolean = false) {
        val phone = _phoneNumber.value
        // An empty number or a send already marked in flight makes the call a no-op.
        if (phone.isEmpty() || _isSendingCode.value) return

        scope.launch {
            _isSendingCode.value = true
            _errorMessage.value = null

            // Counted before the token and context checks, so sends that stop early are counted
            // too.
            _sendAttempt.value += 1

            EventService.buttonClicked(
                component = if (isResend) SessionEventComponent.SECONDARY_BUTTON else SessionEventComponent.PRIMARY_BUTTON,
                step = SessionEventStep.PHONE_ENTER_CODE,
                buttonText = if (isResend) "Resend" else "Send code"
            )

            val sessionToken = ApiClient.sessionToken
            if (sessionToken == null) {
                _errorMessage.value = "Session expired"
                _isSendingCode.value = false
                return@launch
            }

            // A missing application context ends the send without setting any error message.
            val context = DiditSdk.applicationContext ?: run {
                _isSendingCode.value = false
                return@launch
            }
            val deviceId = DeviceIdentifier.getDeviceId(context)
            val languageCode = DiditSdk.languageCode
            // Uses the number, calling code and channel as they stand when the coroutine runs.
            val fullPhoneNumber = PhoneValidator.formatForAPI(_phoneNumber.value, _countryCallingCode.value)

            val result = withContext(Dispatchers.IO) {
                VerificationApi.phoneVerify(
                    sessionToken = sessionToken,
                    phoneNumber = fullPhoneNumber,
                    locale = languageCode,
                    preferredChannel = _selectedChannel.value.value,
                    deviceId = deviceId
                )
            }

            // There are three outcomes. If the code was sent, the OTP input is shown. If the
            // response carries a next step, the number is already verified and the flow completes.
            // If neither, only the loading flag is reset below.
            result.onSuccess { response ->
                if (response.isCodeSent()) {
                    _codeSize.value = response.codeSize ?: 6
                    _showOTPInput.value = true
                    // The timer starts and the send time is stored, so restoreCountdown can resume
                    // the same countdown later.
                    startCountdownTimer()
                    saveCountdownTimestamp()
                    if (SdkLogger.isEnabled()) Log.i("DiditSDK", "[PhoneCoordinator] Code sent via ${_selectedChannel.value.displayName}, codeSize=${_codeSize.value}")
                } else if (response.nextStep != null) {
                    val step = SessionCurrentStep.from(response.nextStep)
                    if (SdkLogger.isEnabled()) Log.i("DiditSDK", "[PhoneCoordinator] Already verified, next step: $step")
                    onComplete?.invoke(step)
                }
            }.onFailure { error -> handlePostFailure(error, "phone_verify") }

            // Reached after both success and failure, because the handlers above return normally.
            _isSendingCode.value = false
        }
    }

    /** Verify the OTP code */
    fun verifyCode(code: String) {
        // With codeSize 6, "12345" is ignored. A second call while a check is in flight is also
        // ignored.
        if (code.length != _codeSize.value || _isVerifyingCode.value) return

        scope.launch {
            _isVerifyingCode.value = true
            _errorMessage.value = null

            EventService.buttonClicked(
                component = SessionEventComponent.PRIMARY_BUTTON,
                step = SessionEventStep.PHONE_VERIFY_CODE,
                buttonText = "Verify"
            )

            val sessionToken = ApiClient.sessionToken
            if (sessionToken == null) {
                _errorMessage.value = "Session expired"
                _isVerifyingCode.value = false
                return@launch
            }

            val context = DiditSdk.applicationContext ?: run {
                _isVerifyingCode.value = false
                return@launch
            }
            val deviceId = DeviceIdentifier.getDeviceId(context)
            val languageCode = DiditSdk.languageCode
            val fullPhoneNumber = PhoneValidator.formatForAPI(_phoneNumber.value, _countryCallingCode.value)

            val result = withContext(Dispatchers.IO) {
                VerificationApi.phoneVerifyCheck(
                    sessionToken = sessionToken,
                    phoneNumber = fullPhoneNumber,
                    code = code,
                    locale = languageCode,
                    deviceId = deviceId
                )
            }

            result.onSuccess { response ->
                val nextStep = response.nextStepEnum
                if (SdkLogger.isEnabled()) Log.i("DiditSDK", "[PhoneCoordinator] Code verified, next step: $nextStep")
                // Clears the stored send time and stops the ticker, so a later start() does not
                // resume a stale countdown.
                clearCountdownTimestamp()
                countdownJob?.cancel()
                // When onResponse is set, it receives the full response and onComplete is not
                // called.
                if (onResponse != null) {
                    onResponse?.invoke(response)
                } else {
                    onComplete?.invoke(nextStep)
                }
            }.onFailure { error ->
                if (_showOTPInput.value) handlePostFailure(error, "phone_verify_check")
            }

            _isVerifyingCode.value = false
        }
    }

    /** Resend verification code */
    fun resendCode() {
        sendCode(isResend = true)
    }

    /** Go back to phone input */
    fun goBackToInput() {
        // The countdown keeps running, so canResend stays false until it ends even after returning
        // to input.
        _showOTPInput.value = false
        _errorMessage.value = null
    }

    /** Dismiss error */
    fun dismissError() {
        _errorMessage.value = null
    }

    /** Check if phone is valid */
    fun isValidPhone(): Boolean = PhoneValidator.validate(_phoneNumber.value, _countryCallingCode.value)

    /** Format phone number for display */
    fun formatPhoneForDisplay(): String = PhoneValidator.formatForDisplay(_phoneNumber.value, _countryCallingCode.value)

    /** Cleanup when no longer needed */
    fun cleanup() {
        // Stops only the resend ticker. Send or verify coroutines already launched in the scope
        // keep running.
        countdownJob?.cancel()
    }

    // ========================================
    // Private helpers
    // ========================================

    /** Set country code + alpha-2 and update available channels */
    private fun applyCountry(alpha2: String, allowedChannels: PhoneAllowedChannels?) {
        _countryAlpha2Code.value = alpha2
        // An alpha-2 code with no known calling code falls back to "1".
        _countryCallingCode.value = CountryUtils.alpha2ToCallingCode(alpha2) ?: "1"
        updateAvailableChannels(allowedChannels)
    }

    /** Parse a pre-filled phone number */
    private fun parsePrefilledPhone(phone: String, allowedChannels: PhoneAllowedChannels?) {
        // Try to extract country calling code from E.164 format
        if (phone.startsWith("+")) {
            // For example, "+447700900123" becomes "447700900123". Prefixes "4", then "44", then
            // "447" are tried, and the first one CountryUtils maps to a country wins, so shorter
            // codes take priority. A number without "+", or with no matching prefix, leaves every
            // field unchanged and isPhonePreFilled false.
            val stripped = phone.drop(1)
            // Try matching increasingly longer calling code prefixes (1-3 digits)
            for (len in 1..3) {
                // Requires at least one digit after the prefix, so the national number is never
                // empty.
                if (stripped.length > len) {
                    val code = stripped.substring(0, len)
                    val alpha2 = CountryUtils.callingCodeToAlpha2(code)
                    if (alpha2 != null) {
                        val nationalNumber = stripped.substring(len)
                        _countryCallingCode.value = code
                        _countryAlpha2Code.value = alpha2
                        _phoneNumber.value = nationalNumber
                        _isPhonePreFilled.value = true
                        updateAvailableChannels(allowedChannels)
                        if (SdkLogger.isEnabled()) {
                            Log.i("DiditSDK", "[PhoneCoordinator] Pre-filled phone: +$code $nationalNumber")
                        }
                        return
                    }
                }
            }
        }
    }

    private fun updateAvailableChannels(allowedChannelsResponse: PhoneAllowedChannels?) {
        // Channels and the default channel come from the session data for the current country.
        // Without that data, WhatsApp and SMS are offered, with WhatsApp selected.
        if (allowedChannelsResponse != null) {
            _availableChannels.value = allowedChannelsResponse.channels(_countryAlpha2Code.value)
            _selectedChannel.value = allowedChannelsResponse.defaultChannel(_countryAlpha2Code.value)
        } else {
            _availableChannels.value = listOf(PhoneChannel.WHATSAPP, PhoneChannel.SMS)
            _selectedChannel.value = PhoneChannel.WHATSAPP
        }
        // Keeps the selection inside the offered list. If the default is missing from the list,
        // the first entry is used, and an empty list falls back to SMS.
        if (!_availableChannels.value.contains(_selectedChannel.value)) {
            _selectedChannel.value = _availableChannels.value.firstOrNull() ?: PhoneChannel.SMS
        }
    }

    // ========================================
    // Countdown timer
    // ========================================

    private fun startCountdownTimer(fromSeconds: Int = RESEND_DURATION) {
        // Starting from 60, the loop waits about one second per tick. canResend turns true only
        // after the value reaches 0.
        _countdown.value = fromSeconds
        _canResend.value = false
        countdownJob?.cancel()
        countdownJob = scope.launch {
            while (_countdown.value > 0) {
                delay(1000)
                _countdown.value -= 1
            }
            _canResend.value = true
        }
    }

    private fun saveCountdownTimestamp() {
        try {
            val context = DiditSdk.applicationContext ?: return
            // The send time is stored in a private preferences file. Any exception is swallowed,
            // so a storage failure never blocks sending.
            context.getSharedPreferences("didit_sdk_phone", Context.MODE_PRIVATE)
                .edit().putLong(PREFS_KEY_LAST_SEND_TIME, System.currentTimeMillis()).apply()
        } catch (_: Exception) {}
    }

    private fun restoreCountdown() {
        try {
            val context = DiditSdk.applicationContext ?: return
            val prefs = context.getSharedPreferences("didit_sdk_phone", Context.MODE_PRIVATE)
            val lastSendTime = prefs.getLong(PREFS_KEY_LAST_SEND_TIME, 0L)
            if (lastSendTime > 0) {
                // A send stored 25,400 ms ago gives elapsed 25 and remaining 35, so the timer
                // resumes at 35. If remaining is 0 or less, the countdown stays at 0 and resend
                // remains allowed.
                val elapsed = ((System.currentTimeMillis() - lastSendTime) / 1000).toInt()
                val remaining = RESEND_DURATION - elapsed
                if (remaining > 0) startCountdownTimer(remaining)
            }
        } catch (_: Exception) {}
    }

    private fun clearCountdownTimestamp() {
        try {
            val context = DiditSdk.applicationContext ?: return
            context.getSharedPreferences("didit_sdk_phone", Context.MODE_PRIVATE)
                .edit().remove(PREFS_KEY_LAST_SEND_TIME).apply()
        } catch (_: Exception) {}
    }

    /** Format countdown as MM:SS */
    fun formattedCountdown(): String {
        // For example, 75 seconds gives "01:15" and 60 gives "01:00".
        val minutes = _countdown.value / 60
        val seconds = _countdown.value % 60
        return "%02d:%02d".format(minutes, seconds)
    }

    /**
     * Handle a post-POST failure via [StepRecovery].
     * See [StepRecovery.shouldRecoverAfterPostFailure] for the rules.
     */
    private suspend fun handlePostFailure(error: Throwable, reason: String) {
        // Errors that StepRecovery does not treat as recoverable go straight to the inline
        // message.
        if (!StepRecovery.shouldRecoverAfterPostFailure(error)) {
            handleError(error)
            return
        }

        // Refresh the current step; complete only if the server reports something other
        // than PHONE/PHONE_VERIFICATION, otherwise show the error inline.
        val refreshed = StepRecovery.refreshCurrentStepUntilSuccess(reason)
        // The refreshed server step decides the result. If the session is still on a phone step,
        // the original error is shown; any other step means the phone work is done.
        when (refreshed.currentStep) {
            SessionCurrentStep.PHONE, SessionCurrentStep.PHONE_VERIFICATION -> handleError(error)
            else -> {
                // Timer state is cleared the same way as a successful verifyCode before
                // completing.
                clearCountdownTimestamp()
                countdownJob?.cancel()
                onComplete?.invoke(refreshed.currentStep)
            }
        }
    }

    /** Handle errors from API calls (maps forbidden to a session expired message) */
    private fun handleError(error: Throwable) {
        val application = DiditSdk.applicationContext
        val message = when {
            // A forbidden response is shown as the localized session-expired text, or the literal
            // text when no context is available.
            error is ApiException && error.isForbidden -> {
                application?.getString(R.string.verification_error_session_expired)
                    ?: "Session expired"
            }
            error is ApiException -> error.message
            else -> error.message ?: application?.getString(R.string.error_unknown) ?: "Unknown error"
        }
        _errorMessage.value = message
    }
}
