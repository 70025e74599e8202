/*
 * Turns the manual capture button's click into a call to triggerCapture, with a final argument of
 * true marking the capture as manual. The class holds Compose state holders rather than their
 * values, so triggerCapture can read and write the live capturing flag, captured image, camera
 * restart key and front camera image when the click happens. Results go out through
 * onCaptureForReview and the upload manager, using the coroutine scope passed in.
 */
package me.didit.sdk.features.document.ui

import android.graphics.Bitmap

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import me.didit.sdk.core.ml.DocumentDetectionManager
import me.didit.sdk.core.ml.VideoSegmentRecorder
import me.didit.sdk.features.document.CapturedDocument
import me.didit.sdk.features.document.camera.CameraManager
import me.didit.sdk.features.document.upload.DocumentUploadManager
import me.didit.sdk.models.Country
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.SessionEventStep

/**
 * Manual capture button action.
 */
private class ManualCaptureClick(
    private val cameraManager: CameraManager,
    private val detectionManager: DocumentDetectionManager,
    private val videoRecorder: VideoSegmentRecorder,
    private val eventStep: SessionEventStep,
    private val side: DocumentCaptureSide,
    private val isCapturingState: MutableState<Boolean>,
    private val capturedImageState: MutableState<Bitmap?>,
    private val cameraRestartKeyState: MutableIntState,
    private val onCaptureForReview: (CapturedDocument) -> Unit,
    private val selectedDocumentType: DocumentType,
    private val selectedCountry: Country,
    private val scope: CoroutineScope,
    private val frontCameraImageState: MutableState<Bitmap?>,
    private val uploadManager: DocumentUploadManager
) : () -> Unit {
    /**
     * Each click forwards the constructor arguments unchanged, and this class adds no check of its
     * own against a second click while a capture is running.
     */
    override fun invoke() {
        // The arguments are positional, so their order must match triggerCapture's parameter list.
        // Swapping two of the same type, such as the two MutableState<Bitmap?> holders, would
        // still compile.
        triggerCapture(
            cameraManager,
            detectionManager,
            videoRecorder,
            eventStep,
            side,
            isCapturingState,
            capturedImageState,
            cameraRestartKeyState,
            onCaptureForReview,
            selectedDocumentType,
            selectedCountry,
            scope,
            frontCameraImageState,
            uploadManager,
            // manual capture
            true
        )
    }
}
