/*
 * Runs the passive face liveness capture step. It shows a camera preview, which is blurred or
 * darkened in privacy mode and age estimation, and sends every frame both to a video segment
 * recorder and to a face detector. A still is taken when the detector fires auto-capture or when
 * the user taps the manual button. The bitmap and the recorded segment paths go to the
 * coordinator, an analytics event is sent, and the upload is launched. The upload manager's state
 * then switches the UI from the capture overlay to a status sheet. Compose state is shared with
 * the top-level helpers through setter lambdas.
 */
package me.didit.sdk.features.face.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import me.didit.sdk.Configuration
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.CameraLens
import me.didit.sdk.core.ml.VideoSegmentRecorder
import me.didit.sdk.core.network.EventService
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.document.camera.CameraManager
import me.didit.sdk.features.document.camera.CameraOption
import me.didit.sdk.features.document.camera.CameraPreview
import me.didit.sdk.features.document.camera.ZoomSnapshotOverlay
import me.didit.sdk.features.document.camera.rememberCameraZoomController
import me.didit.sdk.features.face.FaceCoordinator
import me.didit.sdk.features.face.components.FaceFrameOverlay
import me.didit.sdk.features.face.detection.FaceDetectionManager
import me.didit.sdk.features.face.models.FaceUploadState
import me.didit.sdk.features.sandbox.ui.SandboxBanner
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.models.SessionEventType
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager
import me.didit.sdk.ui.theme.CameraSystemBarOverride
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * The screen's UI and capture state live in remembered Compose state. Camera, recorder and
 * detector setup runs in LaunchedEffects keyed on the permission and on the current camera
 * manager, so changing either one re-runs the setup. Every path that leaves the screen first stops
 * the camera session, then cleans up the recorder, then cleans up the detector.
 */
@Composable
fun PassiveFaceCaptureScreen(
    coordinator: FaceCoordinator,
    currentFeatureIndex: Int,
    totalFeatures: Int,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val uploadState by coordinator.uploadManager.state.collectAsState()
    // Idle means no upload is in flight or showing a result. It chooses between the capture
    // overlays and the upload status sheet, and it also drives the system bar override.
    val isIdle = uploadState == FaceUploadState.Idle
    CameraSystemBarOverride(isIdle)

    val stepData = DiditSdk.sessionStepData
    // When there is no step data, both checks are false and the preview is shown normally.
    val hidePreview =
        (stepData?.facePrivacyModeEnabled == true) ||
            (stepData?.currentStep == SessionCurrentStep.AGE_ESTIMATION)
    // This is read only when the recorder is first created, because the recorder is remembered
    // without keys. A later change to the flag does not reach an existing recorder.
    val enableAudio = stepData?.faceAudioRecordingEnabled == true

    // The permission is checked synchronously on first composition. When it was already granted,
    // the request effect below skips the camera entry and the camera effects start at once.
    var cameraPermissionGranted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA,
            ) == PackageManager.PERMISSION_GRANTED,
        )
    }
    // This guards capturePhoto against a second capture while one is in progress. It is set to
    // true before the shutter fires and back to false on a null bitmap or a restart.
    var captured by remember { mutableStateOf(false) }
    var showManualButton by remember { mutableStateOf(false) }
    // This counts camera restarts triggered because no first frame arrived. It is capped at 3 by
    // the recovery effect.
    var cameraRecoveryAttempts by remember { mutableIntStateOf(0) }
    // This is passed to CameraPreview as its refresh key. Incrementing it rebinds the preview and
    // is the only restart mechanism used on this screen.
    var cameraRestartSignal by remember { mutableIntStateOf(0) }

    val sdkConfig = DiditSdk.configuration ?: Configuration.DEFAULT
    val preferFrontLivenessCamera = sdkConfig.defaultLivenessCamera == CameraLens.FRONT
    var cameraOptions by remember { mutableStateOf<List<CameraOption>>(emptyList()) }
    var selectedCamera by remember { mutableStateOf<CameraOption?>(null) }
    var showCameraMenu by remember { mutableStateOf(false) }

    // The camera options are loaded once. The first option whose facing matches the configured
    // preference is chosen, otherwise the first option. With an empty list, selectedCamera stays
    // null.
    LaunchedEffect(Unit) {
        val options = CameraManager.availableCameraOptions(context)
        cameraOptions = options
        selectedCamera =
            options.firstOrNull { it.isFront == preferFrontLivenessCamera }
                ?: options.firstOrNull()
    }

    // A new manager is built every time selectedCamera changes. Until the options load,
    // selectedCamera is null and a default front or back selector from the preference is used. So
    // a typical start builds two managers (null, then the chosen option), and every effect keyed
    // on cameraManager runs again for the second one.
    val cameraManager = remember(selectedCamera) {
        val selection = selectedCamera
        if (selection != null) {
            CameraManager(context, selection.selector, selection.isFront)
        } else {
            val selector = if (preferFrontLivenessCamera) {
                CameraSelector.DEFAULT_FRONT_CAMERA
            } else {
                CameraSelector.DEFAULT_BACK_CAMERA
            }
            CameraManager(context, selector, preferFrontLivenessCamera)
        }
    }
    val zoomController = rememberCameraZoomController(cameraManager)
    val videoRecorder = remember { VideoSegmentRecorder(context, enableAudio) }
    val faceDetectionManager = remember { FaceDetectionManager() }

    val currentInstruction by faceDetectionManager.currentInstruction.collectAsState()
    val autoDetectionEnabled by faceDetectionManager.isAutoDetectionEnabled.collectAsState()
    // This follows the flow of whichever manager is current. The zoom control and the recovery
    // timeout both depend on it.
    val isFirstFrameReceived by cameraManager.isFirstFrameReceived.collectAsState()

    // Permission request
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { permissions ->
        val cameraGranted = permissions[Manifest.permission.CAMERA]
        // The result map holds only the permissions that were requested. If only audio was asked
        // for, the camera entry is null and the camera state is left as it is. A denied audio
        // permission is not acted on here.
        if (cameraGranted != null) {
            cameraPermissionGranted = cameraGranted
            if (!cameraGranted) {
                EventService.cameraErrorLog("NO_PERMISSIONS_GIVEN", SessionEventStep.FACE_PASSIVE_LIVENESS, SessionEventComponent.FACE_CAMERA, additionalDetails = mapOf("permission" to "CAMERA"))
            }
        }
    }

    // The missing camera and microphone permissions are requested together in one launch. Audio is
    // included only when audio recording is enabled. If nothing is missing, no dialog is shown.
    LaunchedEffect(Unit) {
        val permsToRequest = mutableListOf<String>()
        if (!cameraPermissionGranted) permsToRequest.add(Manifest.permission.CAMERA)
        if (enableAudio && ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            permsToRequest.add(Manifest.permission.RECORD_AUDIO)
        }
        if (permsToRequest.isNotEmpty()) {
            permissionLauncher.launch(permsToRequest.toTypedArray())
        }
    }

    // Manual button show timer
    LaunchedEffect(cameraPermissionGranted, cameraManager) {
        // The manual button appears only after the detector's delay, and only if no capture
        // happened in the meantime. The timer restarts whenever a new camera manager is created.
        if (cameraPermissionGranted) {
            delay(faceDetectionManager.manualButtonDelay)
            if (!captured) { showManualButton = true }
        }
    }

    // Initialize camera and detection
    LaunchedEffect(cameraPermissionGranted, cameraManager) {
        if (cameraPermissionGranted) {
            // Each frame is sent to both the recorder and the detector. Frame processing is
            // enabled only after the handler is installed. The recorder is started one second
            // after processing begins.
            cameraManager.frameHandler = { bitmap, timestamp, scaleX, scaleY, rotation ->
                videoRecorder.processFrame(bitmap)
                faceDetectionManager.processFrame(bitmap, timestamp, scaleX, scaleY, rotation)
            }
            cameraManager.isFrameProcessingEnabled = true
            delay(1000)
            videoRecorder.start()
        }
    }

    // Initialize detection manager
    LaunchedEffect(cameraPermissionGranted, cameraManager) {
        if (cameraPermissionGranted) {
            // The auto-detection flag is read after initialize, so it reflects the result of
            // initialization. Inside the callback, the `captured` argument reads the state at call
            // time, so a capture already in progress blocks this one.
            faceDetectionManager.initialize(context)
            if (faceDetectionManager.isAutoDetectionEnabled.value) {
                faceDetectionManager.onAutoCapture = {
                    // The detector reports on its own thread; the capture runs on the screen's.
                    scope.launch {
                        capturePhoto(
                            isAuto = true,
                            captured = captured,
                            setCaptured = { captured = it },
                            setShowManualButton = { showManualButton = it },
                            cameraManager = cameraManager,
                            videoRecorder = videoRecorder,
                            faceDetectionManager = faceDetectionManager,
                            coordinator = coordinator,
                            scope = scope,
                            context = context,
                            restartCamera = { cameraRestartSignal++ },
                        )
                    }
                }
            } else {
                // Without auto-detection, the manual button is shown at once instead of waiting
                // for the timer. A failure reason is reported as an error; otherwise only a debug
                // line is logged.
                if (!captured) { showManualButton = true }
                val autoDetectionFailure = faceDetectionManager.autoDetectionFailureReason
                if (autoDetectionFailure != null) {
                    EventService.cameraErrorLog(
                        "WORKER_SERVICE_ERROR",
                        SessionEventStep.FACE_PASSIVE_LIVENESS,
                        SessionEventComponent.FACE_CAMERA,
                        errorDetails = autoDetectionFailure,
                        additionalDetails = mapOf("api_level" to Build.VERSION.SDK_INT),
                    )
                } else {
                    if (SdkLogger.isEnabled()) Log.i("DiditSDK", "[PassiveFaceCaptureScreen] Auto-detection not active; manual capture only")
                }
            }
        }
    }

    // Camera recovery timeout
    LaunchedEffect(cameraPermissionGranted, cameraManager, cameraRecoveryAttempts) {
        // Because the attempt count is one of this effect's keys, each increment re-launches the
        // effect. Trace: with no frames, attempts go 0→1 at about 3 s, 1→2 at about 6 s and 2→3 at
        // about 9 s, with a restart each time. CAMERA_TIMEOUT is logged only at 3. After that, `<
        // 3` fails and recovery stops. A first frame arriving at any point ends the chain.
        if (cameraPermissionGranted) {
            delay(3000)
            if (!isFirstFrameReceived && cameraRecoveryAttempts < 3) {
                cameraRecoveryAttempts++
                if (SdkLogger.isEnabled()) { Log.w("DiditSDK", "[PassiveFaceCaptureScreen] Camera stuck — attempting recovery ($cameraRecoveryAttempts/3)") }
                if (cameraRecoveryAttempts == 3) {
                    EventService.cameraErrorLog(
                        "CAMERA_TIMEOUT",
                        SessionEventStep.FACE_PASSIVE_LIVENESS,
                        SessionEventComponent.FACE_CAMERA,
                        additionalDetails =
                            mapOf(
                                "recovery_attempt" to cameraRecoveryAttempts,
                                "max_recovery_attempts" to 3,
                            ),
                        errorDetails = "Camera preview did not receive first frame before timeout",
                    )
                }
                cameraRestartSignal++
            }
        }
    }

    // Cleanup
    val currentCameraManager by rememberUpdatedState(cameraManager)
    DisposableEffect(Unit) {
        onDispose {
            currentCameraManager.stopSession()
            videoRecorder.cleanup()
            faceDetectionManager.cleanup()
        }
    }

    // Step rendered analytics event
    LaunchedEffect(Unit) {
        // This fires once each time the screen enters composition.
        EventService.stepRendered(SessionEventStep.FACE_PASSIVE_LIVENESS)
    }

    // Tears down the current session and selects another camera
    fun switchCamera(option: CameraOption) {
        if (selectedCamera?.id == option.id) return
        cameraManager.stopSession()
        videoRecorder.cleanup()
        faceDetectionManager.cleanup()
        coordinator.clearCapturedData()
        cameraRecoveryAttempts = 0
        captured = false
        showManualButton = false
        selectedCamera = option
    }

    Box(modifier = Modifier.fillMaxSize()) {
        if (cameraPermissionGranted) {
            // Blur is applied only on API 31 and above, and the same modifier is used on both the
            // preview and the zoom snapshot so they match.
            val blurModifier = if (hidePreview && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Modifier.blur(20.dp)
            } else {
                Modifier
            }
            CameraPreview(
                cameraManager = cameraManager,
                modifier = Modifier.fillMaxSize().then(blurModifier),
                refreshKey = cameraRestartSignal,
                onError = CameraErrorLogger,
            )

            ZoomSnapshotOverlay(
                snapshot = zoomController.zoomSnapshot,
                modifier = blurModifier,
            )

            // Blur is unavailable before Android 12, so a dark overlay (75% opacity) hides the preview instead
            if (hidePreview && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.75f)),
                )
            }
        } else {
            // Without camera permission, a plain black background stands in for the preview.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black),
            )
        }

        // The capture overlay is shown only while idle. The manual button needs both the timer (or
        // the no-auto fallback) and no capture in progress. Zoom is enabled only once a frame has
        // arrived.
        if (isIdle) {
            FaceFrameOverlay(
                instruction = stringResource(currentInstruction.stringRes),
                framingState = currentInstruction.framingState,
                isSuccess = false,
                showCameraButton = showManualButton && !captured,
                privacyModeEnabled = hidePreview,
                zoomLevels = zoomController.zoomLevels,
                activeZoomLevel = zoomController.activeZoomLevel,
                isZoomEnabled = isFirstFrameReceived,
                onZoomLevelChange = zoomController::setZoomLevel,
                cameraSwitchContent = {
                    if (sdkConfig.showLivenessCameraSwitchButton && cameraOptions.size > 1) {
                        // The switch button appears only when the configuration allows it and at
                        // least two cameras are available.
                        IconButton(
                            onClick = { showCameraMenu = true },
                            modifier = Modifier.size(44.dp),
                        ) {
                            Icon(
                                painter = painterResource(R.drawable.ic_camera_switch),
                                contentDescription = null,
                                modifier = Modifier.size(23.dp),
                                tint = Color.White,
                            )
                        }
                        DropdownMenu(
                            expanded = showCameraMenu,
                            onDismissRequest = { showCameraMenu = false },
                        ) {
                            // The selected camera's label uses the button1 color, and the others
                            // use the primary color.
                            cameraOptions.forEach { option ->
                                DropdownMenuItem(
                                    text = {
                                        Text(
                                            text = option.label,
                                            color = if (option.id == selectedCamera?.id) ThemeManager.button1 else ThemeManager.primary,
                                            style = DiditTypography.body,
                                        )
                                    },
                                    onClick = {
                                        showCameraMenu = false
                                        switchCamera(option)
                                    },
                                )
                            }
                        }
                    }
                },
                onCapture = {
                    capturePhoto(
                        isAuto = false,
                        captured = captured,
                        setCaptured = { captured = it },
                        setShowManualButton = { showManualButton = it },
                        cameraManager = cameraManager,
                        videoRecorder = videoRecorder,
                        faceDetectionManager = faceDetectionManager,
                        coordinator = coordinator,
                        scope = scope,
                        context = context,
                        restartCamera = { cameraRestartSignal++ },
                    )
                },
            )
        }

        if (isIdle) {
            // This is the header: the sandbox banner above a row with the back button and the
            // title. It is hidden while the upload sheet is showing.
            Column(
                modifier = Modifier.fillMaxSize().statusBarsPadding(),
            ) {
                SandboxBanner()
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = DiditDimensions.spacingLG)
                        .padding(top = DiditDimensions.spacingMD),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The back button uses the same teardown order as the other exits before
                    // handing control to the coordinator.
                    IconButton(
                        onClick = {
                            cameraManager.stopSession()
                            videoRecorder.cleanup()
                            faceDetectionManager.cleanup()
                            coordinator.goBack()
                        },
                        modifier = Modifier
                            .size(44.dp)
                            .clip(CircleShape)
                            .background(Color.Black.copy(alpha = 0.3f)),
                    ) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Back",
                            modifier = Modifier.size(23.dp),
                            tint = Color.White,
                        )
                    }
                    // The two weighted spacers center the title. The trailing 44 dp spacer matches
                    // the back button's width, so the title sits at the center of the row rather
                    // than off to the right.
                    Spacer(modifier = Modifier.weight(1f))
                    Text(
                        text = stringResource(R.string.face_scanning_title),
                        color = Color.White,
                        style = DiditTypography.headline,
                    )
                    Spacer(modifier = Modifier.weight(1f))
                    Spacer(modifier = Modifier.width(44.dp))
                }
            }
        }

        // Upload status overlay using shared component
        if (!isIdle) {
            // Retry and dismiss both clear the upload state and the recovery count and then
            // restart capture on the same manager. Continue and advance tear everything down
            // before passing the response or the next step to the coordinator.
            FaceUploadStatusSheet(
                state = uploadState,
                onRetry = {
                    coordinator.uploadManager.reset()
                    cameraRecoveryAttempts = 0
                    restartCameraAndDetection(
                        setIsCapturing = { captured = it },
                        setShowManualButton = { showManualButton = it },
                        cameraManager = cameraManager,
                        videoRecorder = videoRecorder,
                        detectionManager = faceDetectionManager,
                        coordinator = coordinator,
                        scope = scope,
                        context = context,
                        restartCamera = { cameraRestartSignal++ },
                    )
                },
                onContinue = { response ->
                    cameraManager.stopSession()
                    videoRecorder.cleanup()
                    faceDetectionManager.cleanup()
                    coordinator.handleUploadSuccess(response)
                },
                onAdvanced = { nextStep ->
                    cameraManager.stopSession()
                    videoRecorder.cleanup()
                    faceDetectionManager.cleanup()
                    coordinator.handleUploadContinue(nextStep)
                },
                onDismiss = {
                    coordinator.uploadManager.reset()
                    cameraRecoveryAttempts = 0
                    restartCameraAndDetection(
                        setIsCapturing = { captured = it },
                        setShowManualButton = { showManualButton = it },
                        cameraManager = cameraManager,
                        videoRecorder = videoRecorder,
                        detectionManager = faceDetectionManager,
                        coordinator = coordinator,
                        scope = scope,
                        context = context,
                        restartCamera = { cameraRestartSignal++ },
                    )
                },
            )
        }
    }
}

/**
 * Takes the still image for both auto and manual capture. On a null bitmap it logs the error and
 * resumes detection. On success it hands the bitmap and video segments to the coordinator, sends
 * the capture event and launches the upload. If no video segments were recorded, it logs the error
 * and restarts capture, because this step needs video.
 */
internal fun capturePhoto(
    isAuto: Boolean,
    captured: Boolean,
    setCaptured: (Boolean) -> Unit,
    setShowManualButton: (Boolean) -> Unit,
    cameraManager: CameraManager,
    videoRecorder: VideoSegmentRecorder,
    faceDetectionManager: FaceDetectionManager,
    coordinator: FaceCoordinator,
    scope: kotlinx.coroutines.CoroutineScope,
    context: Context,
    restartCamera: () -> Unit,
) {
    // A capture already in progress makes a second call, for example an auto trigger racing a tap,
    // return at once.
    if (captured) return

    setCaptured(true)
    // Processing stops before the shutter, so the detector cannot fire again and the recorder gets
    // no more frames during the capture.
    cameraManager.isFrameProcessingEnabled = false
    // The detector is told about the manual capture only on the manual path.
    if (!isAuto) { faceDetectionManager.handleManualCapture() }

    // The callback's second argument is ignored, and only the bitmap is used.
    cameraManager.capturePhoto { bitmap, _ ->
        if (bitmap == null) {
            // The flag is cleared so that a later auto or manual capture can run.
            setCaptured(false)
            EventService.cameraErrorLog(
                "PHOTO_BLOB_NULL",
                SessionEventStep.FACE_PASSIVE_LIVENESS,
                SessionEventComponent.FACE_CAMERA,
                additionalDetails =
                    mapOf(
                        "is_auto" to isAuto,
                        "recovery_action" to "resume_frame_processing",
                    ),
                errorDetails = "Camera capture returned null bitmap",
            )
            // Re-enabling processing sends frames to the detector and recorder again, because
            // their handler is still installed.
            cameraManager.isFrameProcessingEnabled = true
            return@capturePhoto
        }

        // Set bitmap for passive liveness
        coordinator.didCaptureFace(bitmap)
        // The session and detector are stopped before the recorder is stopped, so nothing else is
        // processed while the segments are finalized.
        cameraManager.stopSession()
        faceDetectionManager.cleanup()

        // stop returns the recorded segment files. An empty list leads to the restart branch
        // below.
        val videoBlobs = videoRecorder.stop()
        if (videoBlobs.isNotEmpty()) {
            // The coordinator keeps only the absolute paths, and the same list is passed to the
            // upload.
            val segmentPaths = videoBlobs.map { it.absolutePath }
            coordinator.setVideoSegments(segmentPaths)

            // This is sent before the upload is launched. Its failures are caught inside it, so
            // the upload still starts.
            sendFaceCapturedEvent(bitmap, videoBlobs, isAuto)

            // The upload runs in the screen's scope, and its progress reaches the UI through the
            // upload manager's state.
            scope.launch {
                uploadCapturedPhoto(coordinator, bitmap, segmentPaths, isAuto)
            }
        } else {
            EventService.cameraErrorLog(
                "NO_VIDEO_BLOBS",
                SessionEventStep.FACE_PASSIVE_LIVENESS,
                SessionEventComponent.FACE_CAMERA,
                additionalDetails =
                    mapOf(
                        "is_auto" to isAuto,
                        "hasVideoBlobs" to false,
                        "videoBlobsLength" to 0,
                        "recovery_action" to "restart_camera",
                    ),
                errorDetails = "FACE_PASSIVE_LIVENESS capture method requires video blobs but none were provided",
            )
            // The same manager is reused and the preview is rebound through restartCamera, so the
            // user can capture again.
            restartCameraAndDetection(
                setIsCapturing = setCaptured,
                setShowManualButton = setShowManualButton,
                cameraManager = cameraManager,
                videoRecorder = videoRecorder,
                detectionManager = faceDetectionManager,
                coordinator = coordinator,
                scope = scope,
                context = context,
                restartCamera = restartCamera,
            )
        }
    }
}

/**
 * Puts capture back into its ready state on the existing camera manager. The manual button is
 * shown at once rather than after the timer. The coordinator data and detector are reset, the
 * frame handler is reinstalled, processing is enabled and the preview is rebound. The recorder
 * starts after one second, and the detector is reinitialized with auto-capture wired again.
 */
private fun restartCameraAndDetection(
    setIsCapturing: (Boolean) -> Unit,
    setShowManualButton: (Boolean) -> Unit,
    cameraManager: CameraManager,
    videoRecorder: VideoSegmentRecorder,
    detectionManager: FaceDetectionManager,
    coordinator: FaceCoordinator,
    scope: CoroutineScope,
    context: Context,
    restartCamera: () -> Unit,
) {
    setIsCapturing(false)
    setShowManualButton(true)
    coordinator.clearCapturedData()
    detectionManager.reset()
    cameraManager.frameHandler = { bitmap, timestamp, scaleX, scaleY, rotation ->
        videoRecorder.processFrame(bitmap)
        detectionManager.processFrame(bitmap, timestamp, scaleX, scaleY, rotation)
    }
    cameraManager.isFrameProcessingEnabled = true
    restartCamera()
    // This matches the one-second delay used in the screen's first setup.
    scope.launch {
        delay(1000)
        videoRecorder.start()
    }
    // Initialization runs in its own coroutine, so the recorder's delayed start does not wait for
    // it.
    scope.launch {
        detectionManager.initialize(context)
        if (detectionManager.isAutoDetectionEnabled.value) {
            detectionManager.onAutoCapture = {
                scope.launch {
                    capturePhoto(
                        isAuto = true,
                        captured = false,
                        setCaptured = setIsCapturing,
                        setShowManualButton = setShowManualButton,
                        cameraManager = cameraManager,
                        videoRecorder = videoRecorder,
                        faceDetectionManager = detectionManager,
                        coordinator = coordinator,
                        scope = scope,
                        context = context,
                        restartCamera = restartCamera,
                    )
                }
            }
        }
    }
}

/**
 * Sends the FILE_UPLOADED analytics event for the captured still. The bitmap is compressed to JPEG
 * at quality 80 and its SHA-256 hash is sent along with the bytes. Each video segment is described
 * only by its type and size. Any exception is caught and logged only when logging is enabled, so a
 * failure never reaches the capture flow.
 */
private fun sendFaceCapturedEvent(imageBitmap: Bitmap, videoBlobs: List<File>, isAuto: Boolean) {
    try {
        val stream = ByteArrayOutputStream()
        // The hash and the uploaded file both come from these exact JPEG bytes, not from the raw
        // bitmap.
        imageBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream)
        val jpegBytes = stream.toByteArray()

        val imageHash = EventService.sha256Hash(jpegBytes)

        // For example, two segments of 120000 and 80000 bytes become two maps with sizes 120000
        // and 80000, and len_video_blobs is 2.
        val videoSegments = videoBlobs.map { file ->
            mapOf(
                "type" to "video/mp4",
                "size" to file.length(),
            )
        }

        // is_submit is false because this event reports the capture, not the final submission.
        EventService.sendEvent(
            eventType = SessionEventType.FILE_UPLOADED,
            component = SessionEventComponent.FACE_CAMERA,
            step = SessionEventStep.FACE_PASSIVE_LIVENESS,
            details = mapOf(
                "file_hash" to imageHash,
                "is_auto" to isAuto,
                "capture_photo_method" to "imageCapture",
                "len_video_blobs" to videoBlobs.size,
                "video_segments" to videoSegments,
                "is_submit" to false,
                "file_type" to "image/jpeg",
            ),
            file = jpegBytes,
        )
    } catch (e: Exception) {
        // This logs at verbose level only.
        if (SdkLogger.isEnabled()) { Log.v("DiditSDK", "[PassiveFaceCaptureScreen] Failed to send face captured event: ${e.message}") }
    }
}
