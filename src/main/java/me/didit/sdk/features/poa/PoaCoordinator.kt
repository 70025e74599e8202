package me.didit.sdk.features.poa

import android.util.Log
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.POADocumentType
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.models.session.SessionStepData

/**
 * Coordinates the Proof of Address flow.
 *
 * This ViewModel manages the state and navigation of the POA feature,
 * which has two main screens: Select and Upload.
 */
class PoaCoordinator : ViewModel() {

    // Current screen state
    private val _currentScreen = MutableStateFlow(PoaScreen.SELECT)
    val currentScreen: StateFlow<PoaScreen> = _currentScreen.asStateFlow()

    // Selected document type (preserved when going back to select)
    private val _selectedDocumentType = MutableStateFlow<POADocumentType?>(null)
    val selectedDocumentType: StateFlow<POADocumentType?> = _selectedDocumentType.asStateFlow()

    // Selected country code (preserved when going back to select)
    private val _selectedCountryCode = MutableStateFlow<String?>(null)
    val selectedCountryCode: StateFlow<String?> = _selectedCountryCode.asStateFlow()

    // Session step data for allowed documents
    private var sessionStepData: SessionStepData? = null

    // Completion callback
    internal var onComplete: ((SessionCurrentStep) -> Unit)? = null

    // Response callback (receives the full next step response)
    internal var onResponse: ((NextStepResponse) -> Unit)? = null

    // Upload manager
    val uploadManager: PoaUploadManager by lazy {
        // Runs only on first access to uploadManager, reset() included. Without an application
        // context it throws, so reset() before SDK initialisation fails.
        val context = DiditSdk.applicationContext
            ?: throw IllegalStateException("DiditSdk must be initialized before using PoaCoordinator")
        PoaUploadManager(context)
    }

    /**
     * Initialize and start the POA flow.
     * @param stepData The session step data containing allowed document configurations
     */
    internal fun start(stepData: SessionStepData? = null) {
        // Use provided stepData or fallback to global DiditSdk.sessionStepData
        sessionStepData = stepData ?: DiditSdk.sessionStepData
        // This is null when neither argument nor DiditSdk supplies step data. Then the Select
        // screen is shown and canGoBack stays false.
        val allowed = sessionStepData?.poaDocumentsAllowed

        // Check if we can auto-skip the selection screen (single country + single document)
        if (allowed != null && allowed.isSingleOption()) {
            val singleOptionData = allowed.singleOptionData
            // A single-option config that yields no pair falls through to the Select screen.
            if (singleOptionData != null) {
                val (countryCode, documentType) = singleOptionData
                _selectedCountryCode.value = countryCode
                _selectedDocumentType.value = documentType

                if (SdkLogger.isEnabled()) {
                    Log.i("DiditSDK", "[PoaCoordinator] Auto-skipping selection: single country ($countryCode) and single document ($documentType)")
                }

                // Go directly to Upload
                _currentScreen.value = PoaScreen.UPLOAD
                // Return early so the default Select assignment below does not override Upload.
                return
            }
        }

        // Default: start with Select screen (multiple options available)
        _currentScreen.value = PoaScreen.SELECT
    }

    /**
     * Handle document type and country selection.
     * @param type The selected document type
     * @param countryCode The selected country code
     */
    fun didSelectDocument(type: POADocumentType, countryCode: String) {
        _selectedDocumentType.value = type
        _selectedCountryCode.value = countryCode

        if (SdkLogger.isEnabled()) {
            Log.i("DiditSDK", "[PoaCoordinator] Selected: ${type.value}, country: $countryCode")
        }

        // Navigate to upload screen
        _currentScreen.value = PoaScreen.UPLOAD
    }

    /**
     * Handle POA flow completion.
     * @param nextStep The next step from backend response
     */
    fun complete(nextStep: SessionCurrentStep) {
        if (SdkLogger.isEnabled()) {
            Log.i("DiditSDK", "[PoaCoordinator] POA step complete, next step: $nextStep")
        }
        // With no callback registered, completion is silently dropped.
        onComplete?.invoke(nextStep)
    }

    /**
     * Handle POA flow completion with full response.
     */
    fun complete(response: NextStepResponse) {
        if (SdkLogger.isEnabled()) {
            Log.i("DiditSDK", "[PoaCoordinator] POA step complete, next step: ${response.nextStepEnum}")
        }
        // Use response callback if set, otherwise fall back to the completion callback
        val responseCallback = onResponse
        // When both callbacks are set, only onResponse fires. With neither set, the response is
        // dropped.
        if (responseCallback != null) {
            responseCallback.invoke(response)
        } else {
            onComplete?.invoke(response.nextStepEnum)
        }
    }

    /**
     * Navigate back to previous screen.
     */
    fun goBack() {
        when (_currentScreen.value) {
            PoaScreen.UPLOAD -> {
                // Only allow going back if there are multiple options
                if (canGoBack) {
                    // The selected type and country are kept, so Select can show the earlier
                    // choice.
                    _currentScreen.value = PoaScreen.SELECT
                }
            }
            PoaScreen.SELECT -> {
                // Nothing to go back to from the first screen
            }
        }
    }

    /**
     * Whether the user can go back to the selection screen.
     * False on the selection screen, and when the allowed documents are unknown
     * or offer only a single option.
     */
    val canGoBack: Boolean
        get() = when (_currentScreen.value) {
            PoaScreen.SELECT -> false
            PoaScreen.UPLOAD -> {
                // Must agree with start(): a single option skipped Select, so there is nothing to
                // return to. Unknown config also blocks going back.
                val allowed = sessionStepData?.poaDocumentsAllowed
                allowed != null && !allowed.isSingleOption()
            }
        }

    /**
     * Set the completion callback.
     */
    fun setOnComplete(callback: (SessionCurrentStep) -> Unit) {
        onComplete = callback
    }

    /**
     * Set the response callback.
     * This callback receives the full next step response.
     */
    fun setOnResponse(callback: (NextStepResponse) -> Unit) {
        onResponse = callback
    }

    /**
     * Reset the coordinator state.
     */
    fun reset() {
        // Callbacks are not cleared, so onComplete/onResponse stay registered across reset.
        _currentScreen.value = PoaScreen.SELECT
        _selectedDocumentType.value = null
        _selectedCountryCode.value = null
        // Until start() runs again, canGoBack is false even on Upload.
        sessionStepData = null
        uploadManager.reset()
    }

    override fun onCleared() {
        super.onCleared()
        if (SdkLogger.isEnabled()) {
            Log.d("DiditSDK", "[PoaCoordinator] ViewModel cleared")
        }
    }
}
