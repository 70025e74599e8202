/*
 * Shows the document-verification screen that matches the coordinator's current screen state, and
 * switches screens when the coordinator's state flows change. It collects the screen, the selected
 * country code, the document type and the captured document, and reads which capture methods the
 * session allows. It hands coordinator callbacks to the selection, camera capture, quality-check
 * and upload screens. Moving between screens happens through coordinator methods called from those
 * callbacks.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import me.didit.sdk.DiditSdk
import me.didit.sdk.features.document.DocumentCoordinator
import me.didit.sdk.features.document.DocumentScreen
import me.didit.sdk.models.Country
import me.didit.sdk.models.session.ImageCaptureMethod
import me.didit.sdk.models.session.SessionCurrentStep

@Composable
internal fun DocumentStepView(
    coordinator: DocumentCoordinator,
    totalFeatures: Int,
    currentFeatureIndex: Int,
    onClose: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    onComplete: () -> Unit
) {
    // Each collected flow becomes Compose state, so any coordinator update recomposes this
    // function and can switch the branch shown below.
    val screen by coordinator.currentScreen.collectAsState()
    val selectedCountryCode by coordinator.selectedCountryCode.collectAsState()
    val selectedDocumentType by coordinator.selectedDocumentType.collectAsState()
    val capturedDocument by coordinator.capturedDocument.collectAsState()
    // Keyed on the code, so Country.from runs again only when the selection changes; a null code
    // gives a null country to every child screen.
    val selectedCountry = remember(selectedCountryCode) { selectedCountryCode?.let { Country.from(it) } }
    // Remembered without a key, so the step data is read once while this call stays in
    // composition, and later changes to DiditSdk.sessionStepData are not seen here.
    val stepData = remember { DiditSdk.sessionStepData }
    // If the step data or its list is null, the default is camera-only, so uploadAllowed is false
    // and cameraAllowed is true. A present but empty list makes both false.
    val imageMethods = stepData?.imageCaptureMethodsAllowed ?: listOf(ImageCaptureMethod.CAMERA_SCAN)
    val uploadAllowed = ImageCaptureMethod.UPLOAD in imageMethods
    val cameraAllowed = ImageCaptureMethod.CAMERA_SCAN in imageMethods

    // Screen values not matched below render nothing.
    when (screen) {
        DocumentScreen.SELECT -> {
            DocumentSelectionScreen(
                coordinator = coordinator,
                totalFeatures = totalFeatures,
                currentFeatureIndex = currentFeatureIndex,
                onClose = onClose,
                modifier = modifier
            )
        }

        // On the front side, onNeedBack moves to the back side through didCaptureFront. The front
        // upload, the capture-for-review and the advanced results are all routed to the
        // coordinator.
        DocumentScreen.FRONT_SCAN -> {
            DocumentCaptureScreen(
                side = DocumentCaptureSide.FRONT,
                country = selectedCountry,
                type = selectedDocumentType,
                uploadManager = coordinator.uploadManager,
                includesUpload = uploadAllowed,
                modifier = modifier,
                onBack = { coordinator.goBack() },
                onUploadInstead = { coordinator.uploadInstead() },
                onCaptureForReview = { coordinator.didCaptureForReview(it) },
                onUploadComplete = { coordinator.complete(it) },
                onAdvanced = { coordinator.complete(it) },
                onNeedBack = { coordinator.didCaptureFront() }
            )
        }

        // Same wiring as the front scan, except that onNeedBack only resets the upload manager and
        // does not move to another side.
        DocumentScreen.BACK_SCAN -> {
            DocumentCaptureScreen(
                side = DocumentCaptureSide.BACK,
                country = selectedCountry,
                type = selectedDocumentType,
                uploadManager = coordinator.uploadManager,
                includesUpload = uploadAllowed,
                modifier = modifier,
                onBack = { coordinator.goBack() },
                onUploadInstead = { coordinator.uploadInstead() },
                onCaptureForReview = { coordinator.didCaptureForReview(it) },
                onUploadComplete = { coordinator.complete(it) },
                onAdvanced = { coordinator.complete(it) },
                onNeedBack = { coordinator.uploadManager.reset() }
            )
        }

        DocumentScreen.FRONT_QUALITY_CHECK, DocumentScreen.BACK_QUALITY_CHECK -> {
            // One branch covers both quality-check states, and the side is taken from whichever
            // state is active.
            val side = if (screen == DocumentScreen.FRONT_QUALITY_CHECK) {
                DocumentCaptureSide.FRONT
            } else {
                DocumentCaptureSide.BACK
            }
            // Copied to a local val because a delegated state property cannot be smart-cast after
            // the null check.
            val document = capturedDocument
            if (document == null) {
                // With no captured document there is nothing to review, so capture is retried. The
                // call sits in a LaunchedEffect keyed on Unit, so it runs once while this branch
                // stays composed and not on every recomposition.
                LaunchedEffect(Unit) { coordinator.retryCapture() }
            } else {
                // currentFeatureIndex is passed plus one here and to both upload screens, while
                // the selection screen receives it unchanged.
                DocumentQualityCheckScreen(
                    side = side,
                    capturedDocument = document,
                    country = selectedCountry,
                    documentType = selectedDocumentType,
                    uploadManager = coordinator.uploadManager,
                    currentFeatureIndex = currentFeatureIndex + 1,
                    totalFeatures = totalFeatures,
                    onClose = onClose,
                    modifier = modifier,
                    onRetryCapture = { coordinator.retryCapture() },
                    onComplete = { coordinator.complete(it) },
                    onRequestResult = { coordinator.complete(it) },
                    onAccept = {
                        if (side == DocumentCaptureSide.FRONT) {
                            // Accepting the front image goes on to the back side, and accepting
                            // the back image only resets the upload manager.
                            coordinator.didCaptureFront()
                        } else {
                            coordinator.uploadManager.reset()
                        }
                    }
                )
            }
        }

        // The "scan instead" button is shown only when camera capture is allowed. The back button
        // depends on coordinator.canGoBack.
        DocumentScreen.UPLOAD_FRONT -> {
            DocumentUploadScreen(
                side = DocumentUploadSide.FRONT,
                country = selectedCountry,
                documentType = selectedDocumentType,
                uploadManager = coordinator.uploadManager,
                currentFeatureIndex = currentFeatureIndex + 1,
                totalFeatures = totalFeatures,
                showBackButton = coordinator.canGoBack,
                showScanInsteadButton = cameraAllowed,
                onClose = onClose,
                modifier = modifier,
                onSelectDocument = { type, country -> coordinator.updateSelection(type, country) },
                onBack = { coordinator.goBack() },
                onScanInstead = { coordinator.scanInstead() },
                onComplete = { nextStep ->
                    if (nextStep.nextStepEnum == SessionCurrentStep.OCR_BACK) {
                        // If the server's next step is OCR_BACK, the flow stays inside this
                        // feature and opens the back upload instead of completing. onComplete
                        // reads nextStepEnum from its argument, while onRequestResult below
                        // compares a SessionCurrentStep directly.
                        coordinator.navigate(DocumentScreen.UPLOAD_BACK)
                    } else {
                        coordinator.complete(nextStep)
                    }
                },
                onRequestResult = { nextStep ->
                    if (nextStep == SessionCurrentStep.OCR_BACK) {
                        coordinator.navigate(DocumentScreen.UPLOAD_BACK)
                    } else {
                        coordinator.complete(nextStep)
                    }
                },
                onContinueAfterUpload = { coordinator.navigate(DocumentScreen.UPLOAD_BACK) }
            )
        }

        // The back upload is the last screen in this flow, so every result goes to
        // coordinator.complete, and onContinueAfterUpload does nothing.
        DocumentScreen.UPLOAD_BACK -> {
            DocumentUploadScreen(
                side = DocumentUploadSide.BACK,
                country = selectedCountry,
                documentType = selectedDocumentType,
                uploadManager = coordinator.uploadManager,
                currentFeatureIndex = currentFeatureIndex + 1,
                totalFeatures = totalFeatures,
                showBackButton = coordinator.canGoBack,
                showScanInsteadButton = cameraAllowed,
                onClose = onClose,
                modifier = modifier,
                onSelectDocument = { type, country -> coordinator.updateSelection(type, country) },
                onBack = { coordinator.goBack() },
                onScanInstead = { coordinator.scanInstead() },
                onComplete = { coordinator.complete(it) },
                onRequestResult = { coordinator.complete(it) },
                onContinueAfterUpload = {}
            )
        }

        else -> {}
    }
}
