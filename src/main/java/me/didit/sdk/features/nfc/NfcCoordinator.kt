/*
 * Runs the NFC chip step. The expected call order is `start` (MRZ key and skip flag from the step
 * data), then `startScanning`, which opens the sheet and gives the key to `NfcReaderManager`. The
 * read's outcome comes back through `handleReadSuccess` or `handleReadError`. An upload or a skip
 * sends its request, merges the reply into the SDK's session step data, and then calls
 * `onComplete` with the next step. The UI watches the StateFlows, which change only on the main
 * dispatcher.
 */
package me.didit.sdk.features.nfc

import android.app.Activity
import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.nfc.models.NfcError
import me.didit.sdk.features.nfc.models.NfcReadResult
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.models.session.SessionStepData

/**
 * NFC coordinator - holds the step's state, drives [NfcReaderManager] and sends the read chip data
 * (or the skip) to the API.
 */
class NfcCoordinator {

    // Callbacks
    var onComplete: ((SessionCurrentStep) -> Unit)? = null

    internal val nfcManager = NfcReaderManager()

    /**
     * Starts on INTRO, and only `checkNfcAvailability` changes it here.
     */
    private val _currentScreen = MutableStateFlow(NfcScreen.INTRO)
    internal val currentScreen: StateFlow<NfcScreen> = _currentScreen.asStateFlow()

    private val _showNfcSheet = MutableStateFlow(false)
    val showNfcSheet: StateFlow<Boolean> = _showNfcSheet.asStateFlow()

    private val _currentError = MutableStateFlow<NfcError?>(null)
    val currentError: StateFlow<NfcError?> = _currentError.asStateFlow()

    private val _isUploading = MutableStateFlow(false)
    val isUploading: StateFlow<Boolean> = _isUploading.asStateFlow()

    private val _isSkipping = MutableStateFlow(false)
    val isSkipping: StateFlow<Boolean> = _isSkipping.asStateFlow()

    /** String key of the upload stage ("nfc_upload_uploading", "nfc_upload_processing", "nfc_upload_success"). */
    private val _uploadStatus = MutableStateFlow<String?>(null)
    val uploadStatus: StateFlow<String?> = _uploadStatus.asStateFlow()

    var allowSkip: Boolean = false
        private set

    /**
     * Stays "" until `start` runs, and `startScanning` hands the reader whatever value is here at
     * that moment.
     */
    private var mrzKey: String = ""

    /**
     * The Main dispatcher means flow updates and `onComplete` run on the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())

    /**
     * Reads the MRZ key and the skip permission from the session step data.
     */
    internal fun start(stepData: SessionStepData?) {
        // When the step data is null, the key is empty and skipping is off.
        mrzKey = stepData?.mrzKey ?: ""
        allowSkip = stepData?.allowNfcSkip ?: false
        _currentError.value = null
        _uploadStatus.value = null
    }

    /**
     * Shows the unavailable screen when the device has no NFC hardware.
     */
    fun checkNfcAvailability(context: Context) {
        _currentScreen.value = if (NfcAvailability.isAvailable(context)) NfcScreen.INTRO else NfcScreen.UNAVAILABLE
    }

    /**
     * Opens the scanning sheet and puts the activity in reader mode.
     */
    fun startScanning(activity: Activity) {
        _currentError.value = null
        _showNfcSheet.value = true
        nfcManager.startReading(activity, mrzKey)
    }

    internal fun handleReadSuccess(result: NfcReadResult) {
        // Drops a second read result while an upload is running, so the chip data is sent once.
        if (_isUploading.value) return
        _showNfcSheet.value = false
        _isUploading.value = true
        _uploadStatus.value = "nfc_upload_uploading"

        scope.launch {
            try {
                // A missing token or context throws into the catch below and is shown as
                // UploadFailed.
                val token = DiditSdk.sessionToken ?: throw Exception("No session token")
                val context = DiditSdk.applicationContext ?: throw Exception("No application context")
                val response = NfcApiClient.uploadNfc(token, result, context)
                _uploadStatus.value = "nfc_upload_processing"
                updateSessionFromResponse(response)
                _uploadStatus.value = "nfc_upload_success"
                // The busy flag is cleared before `onComplete`, so the step that follows does not
                // start out marked as uploading.
                _isUploading.value = false
                onComplete?.invoke(response.nextStepEnum)
            } catch (e: Exception) {
                if (SdkLogger.isEnabled) {
                    Log.e("NfcCoordinator", "Upload failed: ${e.message}")
                }
                // On failure the reader is reset and the status cleared, so the user can scan
                // again from the error.
                nfcManager.reset()
                _isUploading.value = false
                _uploadStatus.value = null
                _currentError.value = NfcError.UploadFailed(e.message ?: "Upload failed")
            }
        }
    }

    /**
     * Stops the reader and closes the sheet, but leaves `uploadStatus` as it was.
     */
    fun handleReadError(error: NfcError) {
        nfcManager.stopReading()
        _showNfcSheet.value = false
        _currentError.value = error
    }

    /**
     * Clears the error but does not reopen the sheet; `startScanning` must be called to read
     * again.
     */
    fun retryScanning() {
        nfcManager.reset()
        _currentError.value = null
        _uploadStatus.value = null
    }

    fun skipNfc() {
        // Ignores taps while a skip request is in flight.
        if (_isSkipping.value) return
        _isSkipping.value = true

        scope.launch {
            try {
                val token = DiditSdk.sessionToken ?: throw Exception("No session token")
                val context = DiditSdk.applicationContext ?: throw Exception("No application context")
                val response = NfcApiClient.skipNfc(token, context)
                updateSessionFromResponse(response)
                _isSkipping.value = false
                onComplete?.invoke(response.nextStepEnum)
            } catch (e: Exception) {
                if (SdkLogger.isEnabled) {
                    Log.e("NfcCoordinator", "Skip failed: ${e.message}")
                }
                _isSkipping.value = false
                // A failed skip is reported as UploadFailed too, falling back to the text "Skip
                // failed".
                _currentError.value = NfcError.UploadFailed(e.message ?: "Skip failed")
            }
        }
    }

    private fun updateSessionFromResponse(response: NextStepResponse) {
        // With no existing step data, the reply is not merged, yet the callers still go on to
        // `onComplete`.
        val existing = DiditSdk.sessionStepData ?: return
        DiditSdk.updateSessionStepData(response.applyTo(existing))
    }
}
