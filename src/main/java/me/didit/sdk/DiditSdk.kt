/*
 * Runs Didit identity verification as one process-wide object that holds session state between
 * calls. The host calls initialize once, then either startVerification overload: it applies
 * configuration, resets shared feature, theme and sandbox state, and loads session step data,
 * moving the state flow through CreatingSession or Loading to Ready and applying the step's white
 * label. The host watches that flow and calls launchVerificationUI once it is Ready.
 * completeVerification and cancelVerification clear the session fields and hand the result to the
 * stored callback, while failures set Error until dismissError returns it to Idle. Separate
 * suspend calls submit or fetch transactions and may open the wallet ownership flow, and two
 * wallet helpers configure WalletConnect and start its activity.
 */
package me.didit.sdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight

import me.didit.sdk.annotations.ApiMarker

import com.google.gson.JsonParser

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import me.didit.sdk.core.localization.SupportedLanguage
import me.didit.sdk.core.network.ApiClient
import me.didit.sdk.core.network.ApiConfig
import me.didit.sdk.core.network.VerificationApiService
import me.didit.sdk.core.state.FeatureTrackingState
import me.didit.sdk.core.utils.DeviceIdentifier
import me.didit.sdk.core.utils.GeolocationManager
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.sandbox.SandboxCatalogRepository
import me.didit.sdk.models.SessionCreationPayload
import me.didit.sdk.models.session.SessionStepData
import me.didit.sdk.transactions.DiditTransactionOptions
import me.didit.sdk.transactions.DiditTransactionPayload
import me.didit.sdk.transactions.DiditTransactionResult
import me.didit.sdk.transactions.TransactionActionLauncher
import me.didit.sdk.transactions.TransactionApi
import me.didit.sdk.ui.VerificationActivity
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager
import me.didit.sdk.walletownership.ValtatixAppKit
import me.didit.sdk.walletownership.WalletOwnershipActivity

import java.util.Locale

/**
 * Main SDK entry point for Didit identity verification.
 *
 * Call [initialize] before starting a verification.
 */
object DiditSdk {

    private const val TAG = "DiditSDK"

    // State
    private val _state = MutableStateFlow<DiditSdkState>(DiditSdkState.Idle)
    /**
     * Read-only view of the lifecycle, written only inside this object. The usual path is Idle,
     * then CreatingSession or Loading, then Ready, with Error on failure and Idle again after
     * completion or dismissError.
     */
    val state: StateFlow<DiditSdkState> = _state.asStateFlow()

    // Configuration
    var configuration: Configuration? = null
        /**
         * Set by each start call, falling back to Configuration.DEFAULT, so it is non-null from
         * the first start on. While it is null, the language comes from the device locale.
         */
        private set

    // Session data
    var sessionToken: String? = null
        /**
         * Holds either the token given to the first overload or the one returned by session
         * creation. It is cleared in completeVerification along with ApiClient.sessionToken, which
         * is kept in step with it.
         */
        private set
    /**
     * A non-null value means a step has loaded. It is written by both fetch paths and by
     * updateSessionStepData, and read by sessionId and cancelVerification.
     */
    internal var sessionStepData: SessionStepData? = null
        private set

    // Navigation
    private var onComplete: ((VerificationResult) -> Unit)? = null

    // Document country selected by the user.
    internal var selectedDocumentCountry: String? = null

    // Context and API
    internal var applicationContext: Context? = null
        /**
         * Only the application context is kept, never an Activity, so this object does not hold
         * onto a screen. It is null until initialize.
         */
        private set
    var isInitialized = false
        private set
    /**
     * Built once in initialize. The network paths turn a null value into an Error state instead of
     * throwing.
     */
    internal var apiService: VerificationApiService? = null
        private set

    /**
     * The Main dispatcher keeps state writes and callbacks on the main thread. SupervisorJob stops
     * a failure in one coroutine, such as geolocation, from cancelling the session request running
     * beside it. The scope is never cancelled here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // MARK: - Public Read Access

    @get:ApiMarker
    val message: String
        get() = "Hello from Didit SDK v1.0"

    /**
     * Null until a session step has loaded, and null again after completion.
     */
    val sessionId: String? get() = sessionStepData?.sessionId

    /**
     * Takes the configured language, else the device locale. createSessionAndStart and
     * fetchSessionStep compute the same value inline.
     */
    internal val languageCode: String
        get() = configuration?.languageLocale?.code
            ?: SupportedLanguage.fromDeviceLocale().code

    /**
     * Drops any region suffix: "pt-BR" gives "pt", and "en" stays "en".
     */
    internal val baseLanguageCode: String
        get() = languageCode.substringBefore("-")

    internal val sdkLocale: java.util.Locale
        get() {
            val code = languageCode
            // "pt-BR" splits into Locale("pt", "BR"), and a code without a hyphen becomes a
            // language-only Locale. Only the first two parts are read.
            return if (code.contains("-")) {
                val parts = code.split("-")
                Locale(parts[0], parts[1])
            } else {
                Locale(code)
            }
        }

    // MARK: - Initialization

    /**
     * Initialize the SDK.
     *
     * @param context Application context
     */
    fun initialize(context: Context) {
        // Repeat calls are ignored, even with a different context, so the first context and
        // service stay in use.
        if (isInitialized) {
            if (SdkLogger.isEnabled) Log.w(TAG, "DiditSdk already initialized")
            return
        }

        applicationContext = context.applicationContext

        // Initialize API client
        ApiClient.initialize(context.applicationContext)
        // ApiClient is set up first and the service is then created from it. This one service
        // instance serves every session request.
        apiService = ApiClient.createService(VerificationApiService::class.java)

        // Initialize geolocation manager
        GeolocationManager.initialize(context.applicationContext)

        // The flag is set only after every step above has finished. If one of them throws, the
        // flag stays false and a later call runs the whole setup again.
        isInitialized = true

        if (SdkLogger.isEnabled) {
            Log.i(TAG, "DiditSdk initialized")
        }
    }

    // MARK: - Session Management

    /**
     * Start verification with an existing session token.
     *
     * @param token Session token from your backend
     * @param configuration Optional SDK configuration (logging and font)
     * @param onResult Callback for verification result
     */
    fun startVerification(
        token: String,
        configuration: Configuration? = null,
        onResult: (VerificationResult) -> Unit,
    ) {
        // If the SDK is not initialized, the callback receives Failed(NotInitialized) at once and
        // nothing else changes.
        if (!ensureInitialized(onResult)) return

        // Assigned before applyConfiguration, which reads this field instead of taking a
        // parameter.
        this.configuration = configuration ?: Configuration.DEFAULT
        this.onComplete = onResult
        applyConfiguration()

        // Clears feature tracking, theme and sandbox data left from any earlier session before the
        // new token is installed.
        FeatureTrackingState.reset()
        ThemeManager.reset()
        SandboxCatalogRepository.reset()
        this.sessionToken = token
        // getSessionStep is passed only the language, so the token is placed on ApiClient before
        // that request starts.
        ApiClient.sessionToken = token

        // Apply session token for silent country detection
        scope.launch {
            GeolocationManager.setSessionToken(token)
            GeolocationManager.detectCountry()
        }

        _state.value = DiditSdkState.Loading

        // Fetch session step data
        fetchSessionStep()
    }

    /**
     * Start verification by creating a new session with a workflow ID.
     *
     * @param workflowId Workflow ID used to create the session
     * @param vendorData Optional per-session vendor data
     * @param configuration Optional SDK configuration (logging and font)
     * @param onResult Callback for verification result
     */
    fun startVerification(
        workflowId: String,
        vendorData: String? = null,
        configuration: Configuration? = null,
        onResult: (VerificationResult) -> Unit,
    ) {
        if (!ensureInitialized(onResult)) return

        this.configuration = configuration ?: Configuration.DEFAULT
        this.onComplete = onResult
        applyConfiguration()

        FeatureTrackingState.reset()
        ThemeManager.reset()
        SandboxCatalogRepository.reset()

        // Detect country silently (no token yet)
        scope.launch {
            GeolocationManager.detectCountry()
        }

        // createSessionAndStart can move from here straight to Ready, or pass through Loading when
        // the response lacks a step.
        _state.value = DiditSdkState.CreatingSession

        // Create session first
        createSessionAndStart(workflowId, vendorData)
    }

    /**
     * Launch the verification UI once the SDK is ready.
     */
    fun launchVerificationUI(activity: Activity) {
        // A launch is allowed only in Ready. In any other state the call logs and returns without
        // notifying the callback. Using the caller's Activity starts VerificationActivity in that
        // Activity's task.
        if (_state.value != DiditSdkState.Ready) {
            if (SdkLogger.isEnabled) Log.e(TAG, "Cannot launch UI - SDK not ready (state: ${_state.value})")
            return
        }
        if (SdkLogger.isEnabled) Log.i(TAG, "Launching verification UI")
        activity.startActivity(Intent(activity, VerificationActivity::class.java))
    }

    /**
     * Returns false after reporting Failed(NotInitialized) to the given callback, which is not
     * stored in onComplete.
     */
    private fun ensureInitialized(onResult: (VerificationResult) -> Unit): Boolean {
        if (!isInitialized) {
            if (SdkLogger.isEnabled) Log.e(TAG, "DiditSdk not initialized. Call DiditSdk.initialize() first.")
            onResult(
                VerificationResult.Failed(
                    error = VerificationError.NotInitialized,
                    session = null,
                ),
            )
            return false
        }
        return true
    }

    private fun createSessionAndStart(workflowId: String, vendorData: String?) {
        scope.launch {
            try {
                // The context and service are copied into locals because mutable vars cannot be
                // smart-cast. A null value becomes an Error state, not a crash.
                val context = applicationContext
                if (context == null) {
                    handleError("Application context not available")
                    return@launch
                }

                // Build payload
                val stableDeviceId = DeviceIdentifier.getDeviceId(context)
                val lang = configuration?.languageLocale?.code
                    ?: SupportedLanguage.fromDeviceLocale().code

                val payload = SessionCreationPayload(
                    vendorData = vendorData,
                    language = lang,
                    fingerprintV2 = DeviceIdentifier.makePayload(context),
                )

                val endpoint = ApiConfig.url(ApiConfig.Endpoints.workflowSession(workflowId))
                if (SdkLogger.isEnabled) Log.i(TAG, "[createSession] POST $endpoint")
                if (SdkLogger.isEnabled) Log.d(TAG, "[createSession] Payload: lang=$lang, vendorData=$vendorData")

                val service = apiService
                if (service == null) {
                    handleError("API service not available")
                    return@launch
                }

                val response = service.createSession(
                    url = endpoint,
                    deviceId = stableDeviceId,
                    payload = payload,
                )

                if (response.isSuccessful) {
                    val body = response.body()
                    if (body != null) {
                        // Check canRetry from API
                        val retryBlockedStatuses = setOf("Declined", "Expired", "Abandoned", "Kyc Expired")
                        // Blocks only when canRetry is explicitly false and the status is one of
                        // the four listed; a null canRetry, or false with any other status, goes
                        // on normally. When blocked, Error is set first, then completeVerification
                        // resets the state to Idle and delivers Failed(RetryBlocked) with status
                        // DECLINED.
                        if (body.canRetry == false && body.status in retryBlockedStatuses) {
                            if (SdkLogger.isEnabled) Log.w(TAG, "[createSession] User is retry-blocked (status: ${body.status}, attempts: ${body.retryAttemptsUsed}/${body.maxRetryAttempts})")
                            _state.value = DiditSdkState.Error("Maximum verification attempts reached")
                            completeVerification(
                                VerificationResult.Failed(
                                    error = VerificationError.RetryBlocked,
                                    session = SessionData(
                                        sessionId = body.sessionId,
                                        status = VerificationStatus.DECLINED,
                                    ),
                                ),
                            )
                            return@launch
                        }

                        // Set both local and global token
                        this@DiditSdk.sessionToken = body.sessionToken
                        ApiClient.sessionToken = body.sessionToken

                        if (SdkLogger.isEnabled) Log.i(TAG, "[createSession] Success - session: ${body.sessionId}")

                        // Use session_step from POST response directly — no GET needed
                        val rawStep = body.sessionStep
                        // A step that comes with the creation response is used directly. Without
                        // one, the state drops to Loading and fetchSessionStep makes a second
                        // request that relies on the token just set.
                        if (rawStep != null) {
                            sessionStepData = SessionStepData.from(rawStep)
                            // Apply white label theme
                            sessionStepData?.whiteLabel?.let { whiteLabel ->
                                if (SdkLogger.isEnabled) {
                                    Log.d(TAG, "Applying white label (optimized): isActive=${whiteLabel.isActive}, appName=${whiteLabel.appName}")
                                }
                                ThemeManager.applyWhiteLabel(whiteLabel)
                            }
                            _state.value = DiditSdkState.Ready
                            if (SdkLogger.isEnabled) Log.i(TAG, "Session step loaded (optimized): ${sessionStepData?.currentStep}")
                        } else {
                            // No session_step in response — fallback to GET
                            _state.value = DiditSdkState.Loading
                            fetchSessionStep()
                        }
                    } else {
                        handleError("Empty response from server")
                    }
                } else {
                    val errorString = response.errorBody()?.string() ?: "Unknown error"
                    val code = response.code()
                    if (SdkLogger.isEnabled) Log.e(TAG, "[createSession] Failed with status $code - Response: $errorString")
                    // Takes a message from a JSON error body, preferring detail, then message,
                    // then error: {"detail":"Not found"} yields "Not found". A body such as oops
                    // with code 500 is not a JSON object, so parsing fails and the message becomes
                    // "Failed to create session (500): oops". An object or array under detail also
                    // makes asString throw and ends in the same fallback.
                    val errorMessage = try {
                        val element = JsonParser.parseString(errorString)
                        val json = element.asJsonObject
                        when {
                            json.has("detail") -> json.get("detail").asString
                            json.has("message") -> json.get("message").asString
                            json.has("error") -> json.get("error").asString
                            else -> null
                        }
                    } catch (_: Exception) { null } ?: "Failed to create session ($code): $errorString"
                    handleError(errorMessage)
                }
            } catch (e: Exception) {
                if (SdkLogger.isEnabled) Log.e(TAG, "Failed to create session: ${e.message}")
                handleError(e.message ?: "Network error", VerificationError.NetworkError)
            }
        }
    }

    /**
     * Loads the current step for the token already on ApiClient, applies its white label and marks
     * the state Ready. The token overload calls it directly, and session creation falls back to it
     * when the response has no step.
     */
    private fun fetchSessionStep() {
        scope.launch {
            try {
                // Get current language
                val lang = configuration?.languageLocale?.code
                    ?: SupportedLanguage.fromDeviceLocale().code

                if (SdkLogger.isEnabled) Log.d(TAG, "Fetching session step with lang=$lang")

                val service = apiService
                if (service == null) {
                    handleError("API service not available")
                    return@launch
                }

                val response = service.getSessionStep(lang)

                if (response.isSuccessful) {
                    val rawStep = response.body()
                    if (rawStep != null) {
                        sessionStepData = SessionStepData.from(rawStep)
                        // Apply white label theme
                        sessionStepData?.whiteLabel?.let { whiteLabel ->
                            if (SdkLogger.isEnabled) Log.d(TAG, "Applying white label: isActive=${whiteLabel.isActive}, appName=${whiteLabel.appName}")
                            ThemeManager.applyWhiteLabel(whiteLabel)
                        }
                        _state.value = DiditSdkState.Ready
                        if (SdkLogger.isEnabled) Log.i(TAG, "Session step loaded: ${sessionStepData?.currentStep}")
                    } else {
                        handleError("Empty response from server")
                    }
                } else {
                    val errorMessage = response.errorBody()?.string() ?: "Unknown error"
                    val code = response.code()
                    // A 403 is reported as an expired session. Any other failing code becomes a
                    // message holding the code and the raw body.
                    if (code == 403) {
                        handleError("Session expired", VerificationError.SessionExpired)
                    } else {
                        handleError("API error ($code): $errorMessage")
                    }
                }
            } catch (e: Exception) {
                if (SdkLogger.isEnabled) Log.e(TAG, "Failed to fetch session step: ${e.message}")
                handleError(e.message ?: "Network error", VerificationError.NetworkError)
            }
        }
    }

    /**
     * Only logs and sets Error. It neither calls onComplete nor clears the session fields, so the
     * host learns of the failure from the state flow.
     */
    private fun handleError(message: String, error: VerificationError? = null) {
        if (SdkLogger.isEnabled) Log.e(TAG, message)
        _state.value = DiditSdkState.Error(message)
    }

    // MARK: - Navigation Control

    /**
     * Cancel verification and close the SDK.
     */
    fun cancelVerification() {
        // A session summary is built only if a step has loaded, so cancelling during creation or
        // loading delivers Cancelled(null). The status is mapped through its display text.
        val session = sessionStepData?.let {
            SessionData(
                sessionId = it.sessionId,
                status = VerificationStatus.fromRawValue(it.status.displayText),
            )
        }
        completeVerification(VerificationResult.Cancelled(session))
    }

    internal fun completeVerification(result: VerificationResult) {
        if (SdkLogger.isEnabled) Log.i(TAG, "Verification completed: $result")

        // State is cleared before the callback runs, so the callback already sees Idle and no
        // session token.
        _state.value = DiditSdkState.Idle
        sessionToken = null
        sessionStepData = null
        selectedDocumentCountry = null
        ApiClient.sessionToken = null
        FeatureTrackingState.reset()

        onComplete?.invoke(result)
        // Cleared after the call, so a second completion without a new start delivers nothing.
        onComplete = null
    }

    /**
     * Dismiss error state.
     */
    fun dismissError() {
        // Only Error returns to Idle. Loading, Ready and the other states are left as they are.
        when (_state.value) {
            is DiditSdkState.Error -> _state.value = DiditSdkState.Idle
            else -> {}
        }
    }

    // MARK: - Configuration

    private fun applyConfiguration() {
        // Both start overloads set configuration to a non-null value before calling, so they never
        // take this return.
        val config = configuration ?: return

        // Apply logging setting
        SdkLogger.setEnabled(config.loggingEnabled)

        // Apply custom font if provided
        if (config.fontFamily != null) {
            val ctx = applicationContext
            if (ctx != null) {
                try {
                    // Looks the font up by name among the host app's font resources, where
                    // getIdentifier returns 0 for a missing name. Only one regular weight-400 face
                    // is registered. A missing resource or an exception leaves the previously set
                    // font in place.
                    val resId = ctx.resources.getIdentifier(
                        config.fontFamily, "font", ctx.packageName
                    )
                    if (resId != 0) {
                        DiditTypography.setFontFamily(
                            FontFamily(Font(resId, weight = FontWeight.W400, style = FontStyle.Normal))
                        )
                        if (SdkLogger.isEnabled) Log.i(TAG, "Custom font applied: ${config.fontFamily}")
                    } else {
                        if (SdkLogger.isEnabled) Log.w(TAG, "Font resource not found: ${config.fontFamily}")
                    }
                } catch (e: Exception) {
                    if (SdkLogger.isEnabled) Log.e(TAG, "Failed to apply custom font: ${e.message}")
                }
            }
        } else {
            // Reset to default font when not specified
            DiditTypography.resetFont()
        }

        if (SdkLogger.isEnabled) {
            Log.d(TAG, "Configuration applied: logging=${config.loggingEnabled}, font=${config.fontFamily ?: "default"}")
        }
    }

    /**
     * Update session step data and apply its white label theme.
     */
    internal fun updateSessionStepData(data: SessionStepData) {
        // Only the data and theme change here; the state flow is left as it is.
        sessionStepData = data
        data.whiteLabel?.let { ThemeManager.applyWhiteLabel(it) }
        if (SdkLogger.isEnabled) Log.d(TAG, "Session step data updated: step=${data.currentStep}, status=${data.status}")
    }

    // MARK: - Transactions

    /**
     * Submit a transaction and launch its required action if configured to.
     */
    suspend fun submitTransaction(
        transactionToken: String,
        transaction: DiditTransactionPayload,
        options: DiditTransactionOptions = DiditTransactionOptions(),
    ): DiditTransactionResult {
        // Unlike the verification entry points, a missing initialize makes this throw instead of
        // reporting through a callback.
        if (!isInitialized) {
            throw IllegalStateException("DiditSdk not initialized. Call DiditSdk.initialize() first.")
        }
        // options.baseUrl overrides the SDK default for both the request and any action launched
        // afterwards.
        val baseUrl = options.baseUrl ?: ApiConfig.baseUrl
        val result = TransactionApi.submit(baseUrl, transactionToken, transaction)
        // The result is returned whether or not an action was launched.
        launchActionIfNeeded(result, transactionToken, baseUrl, options)
        return result
    }

    /**
     * Fetch a transaction and launch its required action if configured to.
     */
    suspend fun getTransaction(
        transactionToken: String,
        transactionId: String,
        options: DiditTransactionOptions = DiditTransactionOptions(),
    ): DiditTransactionResult {
        if (!isInitialized) {
            throw IllegalStateException("DiditSdk not initialized. Call DiditSdk.initialize() first.")
        }
        val baseUrl = options.baseUrl ?: ApiConfig.baseUrl
        val result = TransactionApi.fetch(baseUrl, transactionToken, transactionId)
        launchActionIfNeeded(result, transactionToken, baseUrl, options)
        return result
    }

    private fun launchActionIfNeeded(
        result: DiditTransactionResult,
        transactionToken: String,
        baseUrl: String,
        options: DiditTransactionOptions,
    ) {
        // Launches only when autoLaunchAction is on and the required action type is exactly
        // "wallet_ownership"; other action types are left to the caller.
        if (options.autoLaunchAction) {
            if (result.actionRequired?.type == "wallet_ownership") {
                TransactionActionLauncher.launch(result, transactionToken, baseUrl, options)
            }
        }
    }

    // MARK: - Wallet ownership

    /**
     * Enable WalletConnect / Valtatix AppKit wallet ownership detection for this host app.
     *
     * Does nothing but log an error if [initialize] hasn't run yet.
     */
    fun enableWalletConnect(projectId: String) {
        // as? yields null both before initialize and when the stored context is not an
        // Application. In either case WalletConnect stays unconfigured.
        val app = applicationContext as? android.app.Application
        if (app == null) {
            if (SdkLogger.isEnabled) Log.e(TAG, "[DiditSdk] enableWalletConnect called before initialize(); WalletConnect stays disabled")
            return
        }
        ValtatixAppKit.configure(app, projectId)
    }

    /**
     * Present the Wallet ownership widget for a pre-created widget session.
     *
     * Usage:
     * ```kotlin
     * DiditSdk.presentWalletOwnership(widgetToken)
     * ```
     */
    fun presentWalletOwnership(
        widgetToken: String,
        baseUrl: String? = null,
        onComplete: ((Boolean) -> Unit)? = null,
    ) {
        // Returns without any notice if initialize has not run.
        val context = applicationContext ?: return
        val url = baseUrl ?: ApiConfig.baseUrl
        // The handler is stored on WalletOwnershipActivity and replaced on every call. The wrapper
        // lets a null onComplete be passed.
        WalletOwnershipActivity.onCompleted = { onComplete?.invoke(it) }
        // Starting an activity from the application context instead of an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        context.startActivity(
            WalletOwnershipActivity.intent(context, widgetToken, url)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
