package me.didit.sdk.features.document

import android.util.Log
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.network.EventService
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.document.upload.DocumentUploadManager
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.models.SessionEventType
import me.didit.sdk.models.session.ImageCaptureMethod
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.models.session.SessionStepData

/**
 * ViewModel that manages the complete document verification flow:
 * - Navigation state management
 * - Document type and country selection
 * - Front/back image capture support
 * - Upload flow management
 */
class DocumentCoordinator : ViewModel() {

    // Current screen in the flow
    private val _currentScreen = MutableStateFlow(DocumentScreen.SELECT)
    val currentScreen: StateFlow<DocumentScreen> = _currentScreen.asStateFlow()

    // Selected document type
    private val _selectedDocumentType = MutableStateFlow<DocumentType?>(null)
    val selectedDocumentType: StateFlow<DocumentType?> = _selectedDocumentType.asStateFlow()

    // Selected country code
    private val _selectedCountryCode = MutableStateFlow<String?>(null)
    val selectedCountryCode: StateFlow<String?> = _selectedCountryCode.asStateFlow()

    // Whether back side scan is required
    private val _requiresBackScan = MutableStateFlow(true)
    val requiresBackScan: StateFlow<Boolean> = _requiresBackScan.asStateFlow()

    // Captured/selected images
    private val _frontImage = MutableStateFlow<ByteArray?>(null)
    val frontImage: StateFlow<ByteArray?> = _frontImage.asStateFlow()

    private val _backImage = MutableStateFlow<ByteArray?>(null)
    val backImage: StateFlow<ByteArray?> = _backImage.asStateFlow()

    // Image captured with the front camera
    private val _frontCameraImage = MutableStateFlow<ByteArray?>(null)
    val frontCameraImage: StateFlow<ByteArray?> = _frontCameraImage.asStateFlow()

    // Captured document awaiting quality check review
    private val _capturedDocument = MutableStateFlow<CapturedDocument?>(null)
    val capturedDocument: StateFlow<CapturedDocument?> = _capturedDocument.asStateFlow()

    // Current API step from SessionCurrentStep enum
    private var apiStep: SessionCurrentStep = SessionCurrentStep.OCR

    // Whether this is a resume flow (back side only)
    private var isResuming = false

    // Completion callbacks: full response and next step only
    private var onResponse: ((NextStepResponse) -> Unit)? = null
    private var onComplete: ((SessionCurrentStep) -> Unit)? = null

    // Session step data for checking configuration
    private var sessionStepData: SessionStepData? = null

    // Upload manager
    internal val uploadManager: DocumentUploadManager by lazy {
        // Resolved lazily on first access, so this throws if the SDK is not initialized yet.
        // reset() and retryCapture() touch it too and throw the same way.
        val context = DiditSdk.applicationContext
            ?: throw IllegalStateException("DiditSdk must be initialized before using DocumentCoordinator")
        DocumentUploadManager(context)
    }

    internal fun start(fromApiStep: SessionCurrentStep, stepData: SessionStepData? = null) {
        apiStep = fromApiStep
        // Explicit step data takes precedence; otherwise the SDK's current session step data is
        // used, which may also be null.
        sessionStepData = stepData ?: DiditSdk.sessionStepData

        // A null list is treated as camera-only. A non-null empty list has no UPLOAD, so it leads
        // to the scan screens.
        val captureMethods = sessionStepData?.imageCaptureMethodsAllowed
            ?: listOf(ImageCaptureMethod.CAMERA_SCAN)

        when (fromApiStep) {
            SessionCurrentStep.OCR -> {
                // Starting full document flow
                isResuming = false
                // Prefill runs first so that an auto-skip result below overwrites any prefilled
                // type and country.
                populateFromSessionState()

                // Check auto-skip conditions: single country + single document
                val autoSkip = checkAutoSkipConditions()
                if (autoSkip != null) {
                    val (documentType, countryCode) = autoSkip
                    _selectedDocumentType.value = documentType
                    _selectedCountryCode.value = countryCode
                    // Auto-skip persists the country globally like a manual selection; prefill
                    // alone does not.
                    DiditSdk.selectedDocumentCountry = countryCode
                    _requiresBackScan.value = documentType.requiresBackScan

                    if (SdkLogger.isEnabled) {
                        Log.i("IdentitySDK", "[DocumentCoordinator] Auto-skipping document selection: single country ($countryCode) and single document (${documentType.code})")
                    }

                    // UPLOAD wins whenever it is allowed, even if camera scan is allowed as well.
                    if (captureMethods.contains(ImageCaptureMethod.UPLOAD)) {
                        _currentScreen.value = DocumentScreen.UPLOAD_FRONT
                    } else {
                        _currentScreen.value = DocumentScreen.FRONT_SCAN
                    }
                } else {
                    // Multiple options - show selection screen
                    _currentScreen.value = DocumentScreen.SELECT
                }
            }
            SessionCurrentStep.OCR_BACK -> {
                // Resume flow - only back side
                isResuming = true
                // Resume keeps the prefilled type and country and skips selection and the front
                // side entirely.
                populateFromSessionState()

                if (captureMethods.contains(ImageCaptureMethod.UPLOAD)) {
                    _currentScreen.value = DocumentScreen.UPLOAD_BACK
                } else {
                    _currentScreen.value = DocumentScreen.BACK_SCAN
                }
            }
            else -> {
                // Any other API step falls back to the selection screen.
                _currentScreen.value = DocumentScreen.SELECT
            }
        }
    }

    /**
     * Check if both country and document type can be auto-skipped.
     * Returns Pair(DocumentType, CountryCode) if both can be skipped, null otherwise.
     */
    private fun checkAutoSkipConditions(): Pair<DocumentType, String>? {
        val stepData = sessionStepData ?: return null
        val allowed = stepData.documentsAllowed ?: return null

        val allowedCountries = allowed.allowedCountryCodes()
        // Exactly one country is required; zero or several countries show the selection screen.
        if (allowedCountries.size != 1) return null

        val countryCode = allowedCountries.first()
        val documentsForCountry = allowed.enabledDocuments(countryCode)

        // For example, one country with two enabled documents (2 != 1) still shows selection.
        if (documentsForCountry.size != 1) return null

        return Pair(documentsForCountry.first(), countryCode)
    }

    /**
     * Populate state from session step data (prefill).
     */
    private fun populateFromSessionState() {
        val stepData = sessionStepData ?: return

        // Pre-select document type if available
        stepData.documentType?.let { docType ->
            _selectedDocumentType.value = docType
            // Without a prefilled type, requiresBackScan keeps its previous value, which is true
            // after construction or reset().
            _requiresBackScan.value = docType.requiresBackScan
        }

        // Pre-select country if available
        val country = stepData.countryExpected ?: stepData.country
        if (country != null) {
            _selectedCountryCode.value = country
        }
    }

    /**
     * Update the current selection.
     */
    fun updateSelection(type: DocumentType, countryCode: String?) {
        _selectedDocumentType.value = type
        _selectedCountryCode.value = countryCode
        // Persist globally
        DiditSdk.selectedDocumentCountry = countryCode
        _requiresBackScan.value = type.requiresBackScan
    }

    /**
     * Called when the user selects a document type and country.
     */
    fun didSelectDocument(type: DocumentType, countryCode: String?) {
        updateSelection(type, countryCode)
        if (SdkLogger.isEnabled) {
            Log.i("IdentitySDK", "[DocumentCoordinator] Document selected: ${type.code}, country: $countryCode, requiresBackScan: ${type.requiresBackScan}")
        }

        val captureMethods = sessionStepData?.imageCaptureMethodsAllowed
            ?: listOf(ImageCaptureMethod.CAMERA_SCAN)

        // Uses the same UPLOAD-first rule as start().
        if (captureMethods.contains(ImageCaptureMethod.UPLOAD)) {
            navigate(DocumentScreen.UPLOAD_FRONT)
        } else {
            navigate(DocumentScreen.FRONT_SCAN)
        }
    }

    /**
     * Store an image selected for the given document side.
     */
    fun didSelectImage(imageData: ByteArray, side: DocumentSide) {
        when (side) {
            DocumentSide.FRONT -> _frontImage.value = imageData
            DocumentSide.BACK -> _backImage.value = imageData
        }
        if (SdkLogger.isEnabled) {
            Log.d("IdentitySDK", "[DocumentCoordinator] Image selected for $side side, size: ${imageData.size} bytes")
        }
    }

    /**
     * Navigate to a specific screen.
     */
    fun navigate(to: DocumentScreen) {
        if (SdkLogger.isEnabled) {
            Log.d("IdentitySDK", "[DocumentCoordinator] Navigating to: $to")
        }
        _currentScreen.value = to
    }

    /**
     * Whether back navigation is allowed.
     */
    val canGoBack: Boolean
        get() {
            val captureMethods = sessionStepData?.imageCaptureMethodsAllowed
                ?: listOf(ImageCaptureMethod.CAMERA_SCAN)

            // This match is exhaustive, so adding a DocumentScreen requires a case here and in
            // goBack().
            return when (_currentScreen.value) {
                DocumentScreen.SELECT -> false
                DocumentScreen.FRONT_SCAN -> {
                    // Front scan can always go back (to upload or selection)
                    true
                }
                DocumentScreen.BACK_SCAN -> {
                    // Can go back if upload available OR not resuming
                    captureMethods.contains(ImageCaptureMethod.UPLOAD) || !isResuming
                }
                DocumentScreen.FRONT_QUALITY_CHECK, DocumentScreen.BACK_QUALITY_CHECK -> {
                    // Can go back to retry capture
                    true
                }
                DocumentScreen.UPLOAD_FRONT -> true
                DocumentScreen.UPLOAD_BACK -> {
                    // Can go back if upload available OR not resuming
                    captureMethods.contains(ImageCaptureMethod.UPLOAD) || !isResuming
                }
            }
        }

    /**
     * Go back to the previous screen.
     * BACK button should respect the imageCaptureMethods configuration.
     */
    fun goBack() {
        val captureMethods = sessionStepData?.imageCaptureMethodsAllowed
            ?: listOf(ImageCaptureMethod.CAMERA_SCAN)

        // goBack() is a no-op exactly where canGoBack is false, so keep the two in sync.
        when (_currentScreen.value) {
            DocumentScreen.FRONT_SCAN -> {
                // From front scan, go to upload front if upload is available
                // Otherwise go back to select screen
                if (captureMethods.contains(ImageCaptureMethod.UPLOAD)) {
                    navigate(DocumentScreen.UPLOAD_FRONT)
                } else {
                    navigate(DocumentScreen.SELECT)
                }
            }
            DocumentScreen.BACK_SCAN -> {
                // From back scan, go to upload back if upload is available
                // Otherwise go back to front scan (but not if resuming)
                if (captureMethods.contains(ImageCaptureMethod.UPLOAD)) {
                    // With upload allowed, back from the scan returns to the upload screen for the
                    // same side.
                    navigate(DocumentScreen.UPLOAD_BACK)
                } else if (!isResuming) {
                    navigate(DocumentScreen.FRONT_SCAN)
                }
                // If resuming and only camera scan, can't go back
            }
            DocumentScreen.FRONT_QUALITY_CHECK -> {
                // retryCapture() decides its target from the current screen, so it must run while
                // still on the quality check screen.
                retryCapture()
            }
            DocumentScreen.BACK_QUALITY_CHECK -> {
                retryCapture()
            }
            DocumentScreen.UPLOAD_FRONT -> {
                // From upload front, go back to select screen
                navigate(DocumentScreen.SELECT)
            }
            DocumentScreen.UPLOAD_BACK -> {
                // From upload back, go to upload front if upload is available
                // Otherwise go back to front scan (if not resuming)
                if (captureMethods.contains(ImageCaptureMethod.UPLOAD)) {
                    navigate(DocumentScreen.UPLOAD_FRONT)
                } else if (!isResuming) {
                    navigate(DocumentScreen.FRONT_SCAN)
                }
                // If resuming without upload, can't go back
            }
            DocumentScreen.SELECT -> {}
        }
    }

    /**
     * Called when front image is captured.
     */
    fun didCaptureFront() {
        // Clears the front review document so it cannot show up on the back quality check.
        _capturedDocument.value = null
        // After capturing front, proceed to back scan
        navigate(DocumentScreen.BACK_SCAN)
    }

    /**
     * Called when back image is captured.
     */
    fun didCaptureBack() {
    }

    /**
     * Store a captured document for quality check review.
     */
    fun didCaptureForReview(captured: CapturedDocument) {
        // The document is stored on any screen, but navigation happens only from the two scan
        // screens.
        _capturedDocument.value = captured
        // Navigate to quality check screen based on current screen
        when (_currentScreen.value) {
            DocumentScreen.FRONT_SCAN -> navigate(DocumentScreen.FRONT_QUALITY_CHECK)
            DocumentScreen.BACK_SCAN -> navigate(DocumentScreen.BACK_QUALITY_CHECK)
            else -> {}
        }
    }

    /**
     * Retry capture from quality check screen.
     */
    fun retryCapture() {
        // Clear the captured image and reset upload manager
        _capturedDocument.value = null
        // Upload state is reset before navigating so the scan screen starts fresh.
        uploadManager.reset()

        // Navigate back to the appropriate scan screen
        when (_currentScreen.value) {
            DocumentScreen.FRONT_QUALITY_CHECK -> {
                // The event is sent before navigating, while the current screen is still the
                // quality check.
                EventService.sendEvent(
                    SessionEventType.BUTTON_CLICKED,
                    SessionEventComponent.BACK_BUTTON,
                    SessionEventStep.DOCUMENT_QUALITY_CHECK,
                    mapOf(
                        "from_step" to SessionEventStep.DOCUMENT_QUALITY_CHECK.value,
                        "to_step" to SessionEventStep.DOCUMENT_CAPTURE_FRONT.value,
                    ),
                )
                navigate(DocumentScreen.FRONT_SCAN)
            }
            DocumentScreen.BACK_QUALITY_CHECK -> {
                EventService.sendEvent(
                    SessionEventType.BUTTON_CLICKED,
                    SessionEventComponent.BACK_BUTTON,
                    SessionEventStep.DOCUMENT_QUALITY_CHECK,
                    mapOf(
                        "from_step" to SessionEventStep.DOCUMENT_QUALITY_CHECK.value,
                        "to_step" to SessionEventStep.DOCUMENT_CAPTURE_BACK.value,
                    ),
                )
                navigate(DocumentScreen.BACK_SCAN)
            }
            else -> {}
        }
    }

    /**
     * Set captured image from camera.
     */
    fun setFrontCameraImage(imageData: ByteArray) {
        _frontCameraImage.value = imageData
    }

    /**
     * Clear selected images.
     */
    fun clearSelectedImages() {
        _frontImage.value = null
        _backImage.value = null
        _frontCameraImage.value = null
        _capturedDocument.value = null
    }

    /**
     * Switch from scan to upload, if upload is allowed.
     */
    fun uploadInstead() {
        val stepData = sessionStepData ?: return
        // Unlike start(), a null methods list here means no switch, and so does missing step data.
        if (stepData.imageCaptureMethodsAllowed?.contains(ImageCaptureMethod.UPLOAD) != true) return

        when (_currentScreen.value) {
            DocumentScreen.FRONT_SCAN -> navigate(DocumentScreen.UPLOAD_FRONT)
            DocumentScreen.BACK_SCAN -> navigate(DocumentScreen.UPLOAD_BACK)
            else -> {}
        }
    }

    /**
     * Start a scan instead of upload.
     */
    fun scanInstead() {
        when (_currentScreen.value) {
            DocumentScreen.UPLOAD_FRONT -> navigate(DocumentScreen.FRONT_SCAN)
            DocumentScreen.UPLOAD_BACK -> navigate(DocumentScreen.BACK_SCAN)
            else -> {}
        }
    }

    /**
     * Set callback that receives the full NextStepResponse on completion.
     */
    fun setOnResponse(callback: (NextStepResponse) -> Unit) {
        onResponse = callback
    }

    /**
     * Set callback that receives only the next step on completion.
     */
    fun setOnComplete(callback: (SessionCurrentStep) -> Unit) {
        onComplete = callback
    }

    fun complete(nextStep: SessionCurrentStep) {
        if (SdkLogger.isEnabled) {
            Log.i("IdentitySDK", "[DocumentCoordinator] Document step complete, next step: $nextStep")
        }
        _capturedDocument.value = null
        // The review document is cleared before the callback, so observers see no pending review.
        onComplete?.invoke(nextStep)
    }

    /**
     * Complete the step with the full NextStepResponse.
     * Prefers the response callback; falls back to the next-step-only callback.
     */
    fun complete(response: NextStepResponse) {
        if (SdkLogger.isEnabled) {
            Log.i("IdentitySDK", "[DocumentCoordinator] Document step complete, next step: ${response.nextStepEnum}")
        }
        _capturedDocument.value = null
        // invoke returns Unit when onResponse is set, so the elvis fallback to onComplete runs
        // only when onResponse is null.
        onResponse?.invoke(response)
            ?: onComplete?.invoke(response.nextStepEnum)
    }

    /**
     * Reset the coordinator state.
     */
    fun reset() {
        // Restores the construction-time defaults, including requiresBackScan = true.
        _currentScreen.value = DocumentScreen.SELECT
        _selectedDocumentType.value = null
        _selectedCountryCode.value = null
        _requiresBackScan.value = true
        clearSelectedImages()
        apiStep = SessionCurrentStep.OCR
        isResuming = false
        // With step data cleared, the next start() reloads it from DiditSdk unless it is passed in
        // explicitly.
        sessionStepData = null
        uploadManager.reset()
    }

    override fun onCleared() {
        super.onCleared()
        if (SdkLogger.isEnabled) {
            Log.d("IdentitySDK", "[DocumentCoordinator] ViewModel cleared")
        }
    }
}
