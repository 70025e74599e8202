/*
 * Runs the camera screen that captures one side of an identity document, from the permission
 * request through to the upload result. On entry it requests camera (and, if enabled, microphone)
 * permission, takes an optional front-camera snapshot, and only then composes the rear preview.
 * Once the first frame arrives, frames flow into the detection manager and video recorder. A
 * capture, automatic or manual, stops the recorder, reads its segments, takes a photo, and either
 * hands a CapturedDocument to the review callback or starts an upload whose status sheet routes
 * the outcome. The counter cameraScreenToken is shared by the error paths, the timeout recovery
 * and camera switching: incrementing it tears down and rebuilds the preview.
 */
package me.didit.sdk.features.document.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import me.didit.sdk.CameraLens
import me.didit.sdk.Configuration
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.core.ml.DocumentDetectionManager
import me.didit.sdk.core.ml.InstructionMessage
import me.didit.sdk.core.ml.VideoSegmentRecorder
import me.didit.sdk.core.network.EventService
import me.didit.sdk.core.utils.FrontCameraCapture
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.document.CapturedDocument
import me.didit.sdk.features.document.camera.CameraManager
import me.didit.sdk.features.document.camera.CameraOption
import me.didit.sdk.features.document.camera.CameraPreview
import me.didit.sdk.features.document.camera.CameraZoomControl
import me.didit.sdk.features.document.camera.ImageProcessor
import me.didit.sdk.features.document.camera.ZoomSnapshotOverlay
import me.didit.sdk.features.document.camera.cameraZoomPillSpacing
import me.didit.sdk.features.document.camera.rememberCameraZoomController
import me.didit.sdk.features.document.components.CameraInstructionsSection
import me.didit.sdk.features.document.components.DocumentGuideOverlay
import me.didit.sdk.features.document.components.DocumentUploadStatusSheet
import me.didit.sdk.features.document.upload.DocumentUploadManager
import me.didit.sdk.features.document.upload.UploadStatusState
import me.didit.sdk.features.sandbox.ui.SandboxBanner
import me.didit.sdk.models.Country
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.components.SecondaryButton
import me.didit.sdk.ui.theme.CameraSystemBarOverride
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Camera capture screen for document sides.
 */
@Composable
internal fun DocumentCaptureScreen(
    side: DocumentCaptureSide,
    country: Country?,
    type: DocumentType?,
    uploadManager: DocumentUploadManager,
    includesUpload: Boolean,
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
    onUploadInstead: () -> Unit,
    onCaptureForReview: (CapturedDocument) -> Unit,
    onUploadComplete: (NextStepResponse) -> Unit,
    onAdvanced: (SessionCurrentStep) -> Unit,
    onNeedBack: () -> Unit
) {
    // One context serves the permission checks, camera enumeration, the camera and recorder
    // objects, detector initialisation and the settings intent.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Seeded from the current grant, so a user who already allowed the camera goes straight to the
    // front snapshot. After that only the launcher callback changes it.
    var hasCameraPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        )
    }
    // Stays false until the launcher reports a CAMERA answer. Until then a missing permission
    // shows the loading view rather than the denied view.
    var showPermissionRationale by remember { mutableStateOf(false) }
    // Chosen once from the side and attached to every camera error event this screen logs.
    val initialCameraStep = if (side == DocumentCaptureSide.FRONT) {
        SessionEventStep.DOCUMENT_CAPTURE_FRONT
    } else {
        SessionEventStep.DOCUMENT_CAPTURE_BACK
    }
    // The state holder itself is kept because it is passed to uploadCapturedImage, which then
    // receives the holder rather than the value at launch time.
    val capturedFrontImageState = remember { mutableStateOf<Bitmap?>(null) }
    var capturedFrontImage by capturedFrontImageState
    // Gates the preview: the rear camera is composed only after the front snapshot attempt has
    // finished, whether or not it produced an image.
    var frontCaptureAttempted by remember { mutableStateOf(false) }
    val sessionData = DiditSdk.sessionStepData
    // Only an explicit true counts. When true, RECORD_AUDIO is added to the permission request and
    // the recorder is built to record audio.
    val shouldRecordAudio = sessionData?.documentAudioRecordingEnabled == true

    // Only the CAMERA entry of the result is read. If CAMERA was not part of the request (for
    // example, only RECORD_AUDIO was missing), the callback changes nothing, and an audio denial
    // is never inspected.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        permissions[Manifest.permission.CAMERA]?.let { cameraGranted ->
            hasCameraPermission = cameraGranted
            // Set on every camera answer, granted or not. It only matters in the branch where
            // permission is still missing.
            showPermissionRationale = true
            if (!cameraGranted) {
                // The denial is reported as a camera error, tagged with the side in lower case.
                EventService.cameraErrorLog(
                    error = "NO_PERMISSIONS_GIVEN",
                    step = initialCameraStep,
                    component = SessionEventComponent.DOCUMENT_CAMERA,
                    additionalDetails = mapOf(
                        "permission" to "CAMERA",
                        "side" to side.name.lowercase()
                    )
                )
            }
        }
    }

    // Builds the list of missing permissions and launches one system request for them. With force
    // true, CAMERA is requested even if the cached flag says it is granted. Example: camera
    // already granted, audio recording enabled but not granted, force false gives a request for
    // RECORD_AUDIO alone. With nothing missing, no request is launched and the callback never
    // fires.
    fun launchCameraPermission(force: Boolean = false) {
        val required = mutableListOf<String>()
        if (force || !hasCameraPermission) {
            required.add(Manifest.permission.CAMERA)
        }
        // The audio grant is checked live on each call rather than cached in state.
        if (shouldRecordAudio && ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            required.add(Manifest.permission.RECORD_AUDIO)
        }
        if (required.isNotEmpty()) {
            permissionLauncher.launch(required.toTypedArray())
        }
    }

    // Falls back to the default configuration when none has been set on the SDK object.
    val config = DiditSdk.configuration ?: Configuration.DEFAULT
    val prefersFrontDocumentCamera = config.defaultDocumentCamera == CameraLens.FRONT
    // Empty until the enumeration effect below runs. Meanwhile selectedCamera is null, so the
    // first CameraManager is built with its own defaults.
    val availableCameras = remember { mutableStateOf<List<CameraOption>>(emptyList()) }
    val selectedCamera = remember { mutableStateOf<CameraOption?>(null) }

    LaunchedEffect(Unit) {
        val cameras = CameraManager.availableCameraOptions(context)
        availableCameras.value = cameras
        // Picks the first camera whose facing matches the configured default lens, else the first
        // listed camera. An empty list leaves the selection null.
        val initial = cameras.firstOrNull { it.isFront == prefersFrontDocumentCamera }
        selectedCamera.value = initial ?: cameras.firstOrNull()
    }

    // Keyed on the selection, so choosing another option, or the initial choice replacing null,
    // builds a fresh CameraManager. That in turn re-keys the effects and flow collections that
    // depend on it.
    val cameraManager = remember(selectedCamera.value) {
        val cam = selectedCamera.value
        if (cam != null) {
            CameraManager(context, cameraSelector = cam.selector, isFrontCamera = cam.isFront)
        } else {
            CameraManager(context)
        }
    }
    val isFlashEnabled by cameraManager.isFlashEnabled.collectAsState()
    val hasFlashUnit by cameraManager.hasFlashUnit.collectAsState()
    // The State object is kept as well as the delegated value so startVideoWhenReady can be given
    // the holder and read later values.
    val isCameraReadyState = cameraManager.isFirstFrameReceived.collectAsState()
    val isCameraReady by isCameraReadyState
    // Zoom levels and snapshots are tied to the current camera manager.
    val zoom = rememberCameraZoomController(cameraManager)

    // Remembered without keys, so the recorder and detector outlive camera switches. The switch
    // handler cleans them up instead of recreating them.
    val videoRecorder = remember { VideoSegmentRecorder(context, shouldRecordAudio) }
    val detectionManager = remember { DocumentDetectionManager() }
    // These flows drive the guide overlay and the instruction text. Collecting them here
    // recomposes the screen on every detector update.
    val detectionState by detectionManager.state.collectAsState()
    val closenessScore by detectionManager.closenessScore.collectAsState()
    val isScanning by detectionManager.isScanning.collectAsState()
    val currentInstruction by detectionManager.currentInstruction.collectAsState()

    // Held as a State object so showManualButtonAfterDelay can set it from its own coroutine.
    val showManualCaptureButtonState = remember { mutableStateOf(false) }
    var showManualCaptureButton by showManualCaptureButtonState
    val uploadStatusState by uploadManager.uploadStatus.collectAsState()
    // Outside Idle the overlay and controls are hidden, leaving the upload status sheet in front
    // of the frozen still.
    val isUploadIdle = uploadStatusState == UploadStatusState.Idle
    // System bars are overridden only while the live camera view is in use: camera permission held
    // and no upload in progress.
    val shouldHideSystemBar = hasCameraPermission && isUploadIdle
    CameraSystemBarOverride(shouldHideSystemBar)
    val capturedImageState = remember { mutableStateOf<Bitmap?>(null) }
    var capturedImage by capturedImageState
    val isCapturingState = remember { mutableStateOf(false) }
    var isCapturing by isCapturingState
    // Incremented to force a camera restart. It keys both the CameraPreview block and the timeout
    // recovery effect.
    var cameraScreenToken by remember { mutableIntStateOf(0) }
    // Counts first-frame timeouts, capped at 3. Only a camera switch resets it.
    var recoveryAttempt by remember { mutableIntStateOf(0) }

    val isPassport = type == DocumentType.PASSPORT

    // Request permission immediately on entry
    LaunchedEffect(Unit) {
        launchCameraPermission(false)
    }

    // Runs on entry and whenever the permission flag changes. It exits at once without permission
    // or once an attempt has been made, so regaining permission later does not take a second
    // snapshot.
    LaunchedEffect(hasCameraPermission) {
        if (SdkLogger.isEnabled) Log.i("DiditSDK", "[DocumentCaptureScreen] Front capture effect entered hasPermission=$hasCameraPermission frontCaptureAttempted=$frontCaptureAttempted")
        if (!hasCameraPermission || frontCaptureAttempted) return@LaunchedEffect
        // A null session or null flag counts as enabled. Only an explicit false skips the front
        // snapshot.
        val selfieMatchEnabled = DiditSdk.sessionStepData?.isDocumentSelfiePortraitMatchEnabled != false
        if (SdkLogger.isEnabled) Log.i("DiditSDK", "[DocumentCaptureScreen] selfieMatchEnabled=$selfieMatchEnabled")
        if (selfieMatchEnabled) {
            val startTime = SystemClock.uptimeMillis()
            if (SdkLogger.isEnabled) Log.i("DiditSDK", "[DocumentCaptureScreen] Front camera capture starting at t=$startTime")
            // Suspends until the front camera returns an image or null. This happens before the
            // rear preview exists, so the two cameras are not opened together by this screen.
            capturedFrontImage = FrontCameraCapture.capture(context)
            val captureMs = SystemClock.uptimeMillis() - startTime
            if (SdkLogger.isEnabled) Log.i("DiditSDK", "[DocumentCaptureScreen] Front camera capture finished after ${captureMs}ms (image=${capturedFrontImage != null})")
            if (capturedFrontImage != null) {
                if (SdkLogger.isEnabled) Log.d("DiditSDK", "[DocumentCaptureScreen] Front camera selfie captured for anti-spoofing")
            } else {
                // A null snapshot is logged but does not stop the flow. The capture proceeds
                // without a front image.
                EventService.cameraErrorLog(
                    error = "UNEXPECTED_CAMERA_ERROR",
                    step = initialCameraStep,
                    component = SessionEventComponent.DOCUMENT_CAMERA,
                    errorDetails = "Front camera selfie capture returned null",
                    additionalDetails = mapOf(
                        "source" to "FrontCameraCapture.capture",
                        "selfie_match_enabled" to selfieMatchEnabled,
                        "continued_without_front_image" to true
                    )
                )
            }
        } else if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[DocumentCaptureScreen] Front capture skipped (selfie match disabled)")
        }
        // Set on both branches. This flag is what lets the rear preview compose.
        frontCaptureAttempted = true
        if (SdkLogger.isEnabled) Log.i("DiditSDK", "[DocumentCaptureScreen] frontCaptureAttempted flipped to true")
    }

    // Configure detection for the document type and side
    LaunchedEffect(isPassport, side) {
        // Keyed on type and side, so the detector's passport and back-side settings follow any
        // change to them.
        detectionManager.isPassport = isPassport
        detectionManager.isBackSide = side == DocumentCaptureSide.BACK
    }

    // Guarded so that a second trigger while a photo is pending, or after a still exists, does
    // nothing. Frame processing is switched off first, so the detector cannot fire another
    // auto-capture and the recorder gets no more frames before it is stopped.
    fun captureImage(isAutoCapture: Boolean) {
        if (isCapturing || capturedImage != null) return
        if (SdkLogger.isEnabled) Log.i("DiditSDK", "[DocumentCaptureScreen] ${if (isAutoCapture) "Auto" else "Manual"} capture triggered")

        isCapturing = true
        cameraManager.isFrameProcessingEnabled = false
        if (!isAutoCapture) {
            // Only manual captures are reported to the detector. Automatic ones originate from it.
            detectionManager.handleManualCapture()
        }

        // Each segment is read into memory and then deleted. A segment whose read throws is
        // dropped. Example: three segments with one failing read yield two byte arrays.
        val videoBlobs = videoRecorder.stop()
        val videoBytesList = videoBlobs.mapNotNull { segment ->
            try {
                val bytes = segment.readBytes()
                segment.delete()
                bytes
            } catch (e: Exception) {
                if (SdkLogger.isEnabled) Log.w("DiditSDK", "[DocumentCaptureScreen] Failed to read video segment: ${e.message}")
                null
            }
        }

        // A capture needs at least one video segment. With none, it resets the detector and bumps
        // the token to rebuild the preview instead of taking a photo.
        if (videoBytesList.isEmpty()) {
            isCapturing = false
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[DocumentCaptureScreen] Camera scan requires video segments, restarting")
            EventService.cameraErrorLog(
                error = "NO_VIDEO_BLOBS",
                step = initialCameraStep,
                component = SessionEventComponent.DOCUMENT_CAMERA,
                errorDetails = "CAMERA_SCAN capture method requires video blobs but none were provided",
                additionalDetails = mapOf(
                    "is_auto" to isAutoCapture,
                    "side" to side.name.lowercase(),
                    "hasVideoBlobs" to false,
                    "videoBlobsLength" to 0,
                    "recovery_action" to "restart_camera"
                )
            )
            detectionManager.reset()
            cameraScreenToken++
            return
        }

        // The guide frame and view size are copied now because the photo callback runs later,
        // after the detector may have been cleaned up. The frame is needed for the display crop.
        val guideFrame = RectF(detectionManager.guideFrame)
        val viewW = detectionManager.viewWidth
        val viewH = detectionManager.viewHeight

        // The callback clears isCapturing in both outcomes, which re-enables the manual button.
        cameraManager.capturePhoto { bitmap, rect ->
            isCapturing = false
            if (bitmap != null) {
                // Setting the still freezes the view on it, blocks further captures and hides the
                // zoom control. The session and detector are then stopped.
                capturedImage = bitmap
                cameraManager.stopSession()
                detectionManager.cleanup()

                // The photo is compressed once to JPEG at quality 50. These bytes and their
                // SHA-256 hash go into the capture event and, on the review path, into
                // CapturedDocument.
                val compressedBytes = ImageProcessor.compressToJpeg(bitmap, quality = 50)
                val sha256Hash = EventService.sha256Hash(compressedBytes)
                EventService.documentCaptured(
                    isFrontSide = side == DocumentCaptureSide.FRONT,
                    imageData = compressedBytes,
                    fileHash = sha256Hash
                )

                // Only an explicit true routes to the review screen. A null session or a false
                // flag uploads directly.
                val requiresScreen = DiditSdk.sessionStepData?.isImageCaptureReviewScreenEnabled == true
                if (requiresScreen) {
                    // The review document carries the full bitmap, a crop to the guide frame for
                    // display, the optional front snapshot and the video bytes.
                    onCaptureForReview(
                        CapturedDocument(
                            image = bitmap,
                            displayImage = ImageProcessor.cropToGuideFrame(bitmap, guideFrame, viewW, viewH, rect),
                            frontCameraImage = capturedFrontImage,
                            videoSegments = videoBytesList,
                            captureData = compressedBytes,
                            fileHash = sha256Hash
                        )
                    )
                } else {
                    // The upload starts only when both the type and the country code are known.
                    // Otherwise no upload is launched from here.
                    val countryCode = country?.code
                    if (type != null && countryCode != null) {
                        scope.launch {
                            // Runs in the screen's coroutine scope, so leaving the composition
                            // cancels it.
                            uploadCapturedImage(
                                uploadManager,
                                bitmap,
                                type,
                                countryCode,
                                side,
                                videoBytesList,
                                capturedFrontImageState
                            )
                        }
                    }
                }
            } else {
                // A null bitmap leaves capturedImage null. The failure is logged, the detector is
                // reset and the preview is rebuilt.
                if (SdkLogger.isEnabled) Log.e("DiditSDK", "[DocumentCaptureScreen] Capture failed, restarting")
                EventService.cameraErrorLog(
                    error = "PHOTO_BLOB_NULL",
                    step = initialCameraStep,
                    component = SessionEventComponent.DOCUMENT_CAMERA,
                    errorDetails = "Camera capture returned null bitmap",
                    additionalDetails = mapOf(
                        "is_auto" to isAutoCapture,
                        "side" to side.name.lowercase(),
                        "recovery_action" to "restart_camera"
                    )
                )
                detectionManager.reset()
                cameraScreenToken++
            }
        }
    }

    // Re-installed whenever the camera manager changes, so auto-capture calls a captureImage that
    // closes over the current manager.
    LaunchedEffect(cameraManager) {
        detectionManager.onAutoCapture = { captureImage(true) }
    }

    // On first frame, set up frame handler and enable processing
    LaunchedEffect(isCameraReady) {
        // Re-runs on each change of readiness. The coroutines launched below are children of this
        // effect, so they are cancelled when readiness changes again.
        if (!isCameraReady) return@LaunchedEffect

        // This is launched in the effect's scope, so the collector stops when this effect ends.
        launch {
            // The fallback flag shows the manual button only if no capture is running and no still
            // is on screen.
            detectionManager.manualCaptureFallback.collect { fallback ->
                if (fallback && !isCapturing && capturedImage == null) {
                    showManualCaptureButton = true
                }
            }
        }

        // The handler is installed before processing is enabled, so the first processed frame
        // already goes to the detector and recorder.
        cameraManager.frameHandler = FrameProcessor(detectionManager, videoRecorder)
        cameraManager.isFrameProcessingEnabled = true

        // Video start is delegated with the state holders, so it can observe readiness and capture
        // status as they change.
        launch {
            startVideoWhenReady(videoRecorder, isCameraReadyState, isCapturingState)
        }

        // isAutoDetectionEnabled is read right after initialisation, so the branch below follows
        // its outcome.
        detectionManager.initialize(context)

        // Without auto-detection the manual button shows at once; with it, after the detector's delay
        if (!detectionManager.isAutoDetectionEnabled) {
            if (!isCapturing && capturedImage == null) {
                showManualCaptureButton = true
            }
            if (SdkLogger.isEnabled) Log.i("DiditSDK", "[DocumentCaptureScreen] Manual capture mode (video recording active)")
            // A failure reason is logged only in manual mode, together with the device API level.
            detectionManager.autoDetectionFailureReason?.let { failureReason ->
                EventService.cameraErrorLog(
                    error = "WORKER_SERVICE_ERROR",
                    step = initialCameraStep,
                    component = SessionEventComponent.DOCUMENT_CAMERA,
                    errorDetails = failureReason,
                    additionalDetails = mapOf("api_level" to Build.VERSION.SDK_INT)
                )
            }
        } else {
            if (SdkLogger.isEnabled) Log.i("DiditSDK", "[DocumentCaptureScreen] Auto-detection enabled")
            launch {
                showManualButtonAfterDelay(detectionManager, isCapturingState, capturedImageState, showManualCaptureButtonState)
            }
        }
    }

    // Recovery mechanism: restart the camera if no frame arrived in time
    LaunchedEffect(cameraScreenToken) {
        // After each token change the camera gets 3 seconds to deliver a first frame. If it has
        // not, the session is stopped, 300 ms pass, and the token is bumped. That rebuilds the
        // preview and restarts this effect. Example: three timeouts in a row give attempts 1, 2
        // and 3, with the third one logged; a fourth timeout finds recoveryAttempt at 3 and
        // triggers no restart.
        delay(3000)
        if (!isCameraReady && recoveryAttempt < 3) {
            recoveryAttempt++
            if (SdkLogger.isEnabled) Log.w("DiditSDK", "[DocumentCaptureScreen] Camera recovery attempt $recoveryAttempt/3")
            // Only the final attempt produces a timeout event. That attempt still performs one
            // more restart.
            if (recoveryAttempt == 3) {
                EventService.cameraErrorLog(
                    error = "CAMERA_TIMEOUT",
                    step = initialCameraStep,
                    component = SessionEventComponent.DOCUMENT_CAMERA,
                    errorDetails = "Camera preview did not receive first frame before timeout",
                    additionalDetails = mapOf(
                        "recovery_attempt" to recoveryAttempt,
                        "max_recovery_attempts" to 3,
                        "side" to side.name.lowercase()
                    )
                )
            }
            cameraManager.stopSession()
            delay(300)
            cameraScreenToken++
        }
    }

    // Read through rememberUpdatedState so disposal stops whichever camera manager is current, not
    // the one from the first composition.
    val currentCameraManager by rememberUpdatedState(cameraManager)
    // Keyed on Unit, so this teardown runs only when the screen leaves composition, not on camera
    // switches.
    DisposableEffect(Unit) {
        onDispose {
            videoRecorder.cleanup()
            detectionManager.cleanup()
            currentCameraManager.stopSession()
        }
    }

    Box(modifier = modifier.fillMaxSize().background(Color.Black)) {
        if (hasCameraPermission && frontCaptureAttempted) {
            // Keying on the token discards and recreates the preview on every increment, which
            // restarts the camera session.
            key(cameraScreenToken) {
                // Preview errors are only logged here, tagged with the exception class. Recovery
                // relies on the first-frame timeout.
                CameraPreview(
                    cameraManager,
                    Modifier.fillMaxSize(),
                    onError = { error ->
                        EventService.cameraErrorLog(
                            error = "UNEXPECTED_CAMERA_ERROR",
                            step = initialCameraStep,
                            component = SessionEventComponent.DOCUMENT_CAMERA,
                            errorDetails = error.message ?: error.javaClass.simpleName,
                            additionalDetails = mapOf(
                                "exception_class" to error.javaClass.name,
                                "source" to "CameraManager.setupAndStartSession",
                                "side" to side.name.lowercase()
                            )
                        )
                    }
                )
            }

            ZoomSnapshotOverlay(zoom.zoomSnapshot)

            // The still is drawn over the preview. Resizing happens once per bitmap because of
            // remember.
            capturedImage?.let { bitmap ->
                val displayBitmap = remember(bitmap) {
                    ImageProcessor.resizeForDisplay(bitmap).asImageBitmap()
                }
                Image(
                    bitmap = displayBitmap,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }

            if (isUploadIdle) {
                // The overlay reports the guide frame and its own size back into the detector.
                // captureImage later reads those values to crop the display image.
                DocumentGuideOverlay(
                    isPassport,
                    side == DocumentCaptureSide.BACK,
                    isCameraReady,
                    detectionState,
                    closenessScore,
                    isScanning,
                    currentInstruction == InstructionMessage.MOVE_CLOSER ||
                        currentInstruction == InstructionMessage.MOVE_AWAY,
                    detectionManager.isAutoDetectionEnabled,
                    { guideFrame -> detectionManager.guideFrame = guideFrame },
                    Modifier.fillMaxSize().onSizeChanged { size ->
                        detectionManager.viewWidth = size.width.toFloat()
                        detectionManager.viewHeight = size.height.toFloat()
                    }
                )
            }

            if (isUploadIdle) {
                Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
                    SandboxBanner()

                    TopBar(
                        side = side,
                        country = country,
                        type = type,
                        onBack = onBack
                    )

                    Spacer(Modifier.weight(1f))

                    // With auto-detection the live detector instruction is shown; otherwise a
                    // fixed hint for the side.
                    val instructionText = if (detectionManager.isAutoDetectionEnabled) {
                        stringResource(currentInstruction.stringResId)
                    } else {
                        stringResource(side.instructionResId)
                    }

                    BottomControls(
                        side = side,
                        isFlashEnabled = isFlashEnabled,
                        showTorchButton = hasFlashUnit,
                        isCameraReady = isCameraReady && !isCapturing,
                        showCaptureButton = showManualCaptureButton,
                        instructionText = instructionText,
                        onCapture = { captureImage(false) },
                        onToggleTorch = { cameraManager.toggleTorch() },
                        zoomLevels = zoom.zoomLevels,
                        activeZoomLevel = zoom.activeZoomLevel,
                        isZoomVisible = capturedImage == null,
                        onZoomLevelChange = { zoom.setZoomLevel(it) },
                        cameraOptions = availableCameras.value,
                        selectedCamera = selectedCamera.value,
                        onSwitchCamera = { option ->
                            if (selectedCamera.value?.id != option.id) {
                                cameraManager.stopSession()
                                videoRecorder.cleanup()
                                detectionManager.cleanup()
                                capturedImage = null
                                recoveryAttempt = 0
                                isCapturing = false
                                showManualCaptureButton = false
                                selectedCamera.value = option
                                cameraScreenToken++
                            }
                        },
                        showCameraSwitchButton = config.showDocumentCameraSwitchButton,
                        modifier = Modifier.navigationBarsPadding()
                    )
                }
            }

            // The status sheet takes four callbacks in order: retry, need-back, completion and
            // advance to another step. Each one resets the upload manager and clears the still
            // before acting.
            DocumentUploadStatusSheet(
                uploadStatusState,
                side.statusSheetSide,
                {
                    uploadManager.reset()
                    capturedImage = null
                    detectionManager.reset()
                    // Retry stays on this screen: the detector is reset and the camera restarts
                    // for a new capture.
                    cameraScreenToken++
                },
                {
                    uploadManager.reset()
                    capturedImage = null
                    // The caller decides what needing the back side means. This screen only clears
                    // its own state.
                    onNeedBack()
                },
                { response ->
                    uploadManager.reset()
                    capturedImage = null
                    onUploadComplete(response)
                },
                { nextStep ->
                    uploadManager.reset()
                    capturedImage = null
                    onAdvanced(nextStep)
                }
            )
        } else if (showPermissionRationale && !hasCameraPermission) {
            PermissionDeniedView(
                onRequestPermission = { launchCameraPermission(true) },
                onOpenSettings = {
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        // Opens the system app-details page for this app's package, where the user
                        // can grant the camera by hand.
                        data = Uri.fromParts("package", context.packageName, null)
                    }
                    context.startActivity(intent)
                },
                onBack = onBack
            )
        } else if (!hasCameraPermission) {
            // Shown while the first permission request is still unanswered.
            PermissionLoadingView()
        }
    }
}

/**
 * Lays out the back button, a centred title, the document badge and the instructions section. The
 * trailing 44 dp spacer mirrors the back button's width so the title stays centred.
 */
@Composable
private fun TopBar(
    side: DocumentCaptureSide,
    country: Country?,
    type: DocumentType?,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = DiditDimensions.spacingLG)
            .padding(top = DiditDimensions.spacingMD),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack, modifier = Modifier.size(44.dp)) {
                Icon(painterResource(R.drawable.ic_arrow_back), contentDescription = stringResource(R.string.common_go_back), tint = Color.White)
            }

            Spacer(Modifier.weight(1f))

            Text(
                text = stringResource(side.titleResId),
                style = DiditTypography.headline,
                color = Color.White
            )

            Spacer(Modifier.weight(1f))
            Spacer(Modifier.width(44.dp)) // Balance back button
        }

        // The code is passed separately so the badge can look up a country-specific document name.
        DocumentInfoBadge(
            country = country,
            type = type,
            countryCode = country?.code
        )

        CameraInstructionsSection()
    }
}

/**
 * Shows a small pill with the country flag and document name. It draws nothing when both country
 * and type are null.
 */
@Composable
private fun DocumentInfoBadge(
    country: Country?,
    type: DocumentType?,
    countryCode: String? = null,
    modifier: Modifier = Modifier
) {
    if (country == null && type == null) return
    val context = LocalContext.current

    Row(
        modifier = modifier
            .clip(RoundedCornerShape(ThemeManager.radiusButton))
            .background(Color.Black.copy(alpha = 0.1f))
            .padding(horizontal = DiditDimensions.spacingMD, vertical = DiditDimensions.spacingSM),
        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
        verticalAlignment = Alignment.CenterVertically
    ) {
        country?.let {
            RemoteFlagView(
                countryCode = it.code,
                modifier = Modifier.size(20.dp)
            )
        }
        type?.let {
            // newKey is non-empty only when a country code exists, for example ES_PASSPORT. The
            // country-aware name is used only when it differs from the type's generic name;
            // otherwise the type's string resource is shown.
            val newKey = countryCode?.let { code -> "${code.uppercase()}_${type.name}" }.orEmpty()
            val displayName =
                if (newKey.isNotEmpty() && type.displayName(countryCode, context) != type.displayName) {
                    type.displayName(countryCode, context)
                } else {
                    stringResource(type.getStringResId())
                }
            Text(
                text = displayName,
                style = DiditTypography.body,
                color = Color.White
            )
        }
    }
}

/**
 * Stacks the instruction pill, the zoom control and a row holding the camera switch, capture and
 * torch buttons. Fixed-size placeholders keep the capture button centred when side buttons are
 * absent.
 */
@Composable
private fun BottomControls(
    side: DocumentCaptureSide,
    isFlashEnabled: Boolean,
    showTorchButton: Boolean,
    isCameraReady: Boolean,
    showCaptureButton: Boolean,
    instructionText: String,
    onCapture: () -> Unit,
    onToggleTorch: () -> Unit,
    zoomLevels: List<Double>,
    activeZoomLevel: Double?,
    isZoomVisible: Boolean,
    onZoomLevelChange: (Double) -> Unit,
    cameraOptions: List<CameraOption>,
    selectedCamera: CameraOption?,
    onSwitchCamera: (CameraOption) -> Unit,
    showCameraSwitchButton: Boolean,
    modifier: Modifier = Modifier
) {
    var showCameraMenu by remember { mutableStateOf(false) }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = DiditDimensions.spacingLG)
            .padding(bottom = DiditDimensions.spacingMD),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = instructionText,
            style = DiditTypography.body,
            color = Color.White,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .clip(RoundedCornerShape(DiditDimensions.radiusLarge))
                .background(Color.Black.copy(alpha = 0.10f))
                .padding(horizontal = DiditDimensions.spacingLG, vertical = DiditDimensions.spacingSM)
        )

        CameraZoomControl(
            zoomLevels,
            activeZoomLevel,
            isCameraReady,
            isZoomVisible,
            onZoomLevelChange,
            Modifier.cameraZoomPillSpacing()
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier.size(44.dp),
                contentAlignment = Alignment.Center
            ) {
                // The switch button appears only when the configuration allows it and more than
                // one camera was found.
                if (showCameraSwitchButton && cameraOptions.size > 1) {
                    IconButton(onClick = { showCameraMenu = true }, modifier = Modifier.size(44.dp)) {
                        Icon(
                            painterResource(R.drawable.ic_camera_switch),
                            contentDescription = null,
                            tint = Color.White
                        )
                    }
                    DropdownMenu(
                        expanded = showCameraMenu,
                        onDismissRequest = { showCameraMenu = false }
                    ) {
                        // Every camera option is listed, including the current one. Picking the
                        // current one is ignored by the handler.
                        cameraOptions.forEach { option ->
                            DropdownMenuItem(
                                text = { Text(option.label) },
                                onClick = {
                                    showCameraMenu = false
                                    onSwitchCamera(option)
                                }
                            )
                        }
                    }
                }
            }

            Spacer(Modifier.weight(1f))

            // When hidden, an equal 72 dp spacer keeps the row layout stable.
            if (showCaptureButton) {
                Box(
                    modifier = Modifier
                        .size(72.dp)
                        .clip(CircleShape)
                        .background(if (isCameraReady) Color.White else Color.White.copy(alpha = 0.5f))
                        .clickable(enabled = isCameraReady, onClick = onCapture),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        painterResource(R.drawable.ic_viewfinder),
                        contentDescription = null,
                        modifier = Modifier.size(31.dp),
                        tint = Color.Black
                    )
                }
            } else {
                Spacer(Modifier.size(72.dp))
            }

            Spacer(Modifier.weight(1f))

            // The torch button appears only if the current camera reports a flash unit. Its icon
            // and tint follow the flash state.
            if (showTorchButton) {
                IconButton(onClick = onToggleTorch, modifier = Modifier.size(44.dp)) {
                    Icon(
                        painterResource(if (isFlashEnabled) R.drawable.ic_bolt_fill else R.drawable.ic_bolt_slash),
                        contentDescription = null,
                        modifier = Modifier.size(23.dp),
                        tint = if (isFlashEnabled) Color.Yellow else Color.White
                    )
                }
            } else {
                Spacer(Modifier.size(44.dp)) // Placeholder
            }
        }
    }
}

/**
 * Offers opening settings as the main action, a retry that re-requests the camera permission, and
 * a text link back.
 */
@Composable
private fun PermissionDeniedView(
    onRequestPermission: () -> Unit,
    onOpenSettings: () -> Unit,
    onBack: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(DiditDimensions.spacingXL),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Box(
            modifier = Modifier
                .size(80.dp)
                .clip(CircleShape)
                .background(Color.Red.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                painterResource(R.drawable.ic_camera_off),
                contentDescription = null,
                modifier = Modifier.size(40.dp),
                tint = Color.Red
            )
        }

        Spacer(Modifier.height(DiditDimensions.spacingLG))

        Text(
            text = stringResource(R.string.camera_permission_required),
            style = DiditTypography.headline,
            color = Color.White,
            textAlign = TextAlign.Center
        )

        Spacer(Modifier.height(DiditDimensions.spacingMD))

        Text(
            text = stringResource(R.string.camera_permission_denied),
            style = DiditTypography.body,
            color = Color.White.copy(alpha = 0.7f),
            textAlign = TextAlign.Center
        )

        Spacer(Modifier.height(DiditDimensions.spacingXL))

        PrimaryButton(
            text = stringResource(R.string.open_settings),
            onClick = onOpenSettings
        )

        Spacer(Modifier.height(DiditDimensions.spacingSM))

        SecondaryButton(
            text = stringResource(R.string.common_try_again),
            onClick = onRequestPermission
        )

        Spacer(Modifier.height(DiditDimensions.spacingMD))

        Text(
            text = stringResource(R.string.common_go_back),
            style = DiditTypography.body,
            color = Color.White.copy(alpha = 0.7f),
            modifier = Modifier
                .clickable(onClick = onBack)
                .padding(DiditDimensions.spacingMD)
        )
    }
}

/**
 * A spinner with the permission message, shown while the camera permission request has not yet
 * been answered.
 */
@Composable
private fun PermissionLoadingView() {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(DiditDimensions.spacingXL),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(48.dp),
            color = ThemeManager.button1,
            strokeWidth = 3.dp
        )

        Spacer(Modifier.height(DiditDimensions.spacingLG))

        Text(
            text = stringResource(R.string.camera_permission_required),
            style = DiditTypography.body,
            color = Color.White.copy(alpha = 0.7f),
            textAlign = TextAlign.Center
        )
    }
}
