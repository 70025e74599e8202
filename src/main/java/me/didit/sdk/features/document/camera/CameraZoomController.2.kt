package me.didit.sdk.features.document.camera

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

private const val LEGACY_SNAPSHOT_BLUR_RADIUS = 25f
private const val ZOOM_RANGE_TOLERANCE = 0.001
private const val SNAPSHOT_MAX_WIDTH_PX = 640
private const val SNAPSHOT_MIN_HOLD_MS = 320L

const val SNAPSHOT_FADE_MS = 200
const val MIN_SELECTABLE_ZOOM_LEVELS = 2

private val ZOOM_MULTIPLIER_CANDIDATES = listOf(0.5, 1.0, 2.0)

/**
 * Compose entry point for the zoom controller. Remembers a [CameraZoomController]
 * bound to [cameraManager] and keeps it in sync with the camera once the first
 * frame arrives and whenever the lifecycle resumes.
 */
@Composable
internal fun rememberCameraZoomController(
    cameraManager: CameraManager,
): CameraZoomController {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on cameraManager, so a new manager gets a new controller. The scope is tied to this
    // composition and is cancelled when it leaves.
    val controller = remember(cameraManager) {
        // The application context is passed so the controller never holds the Activity.
        CameraZoomController(
            appContext = context.applicationContext,
            cameraManager = cameraManager,
            scope = scope,
        )
    }

    val firstFrameReceived by cameraManager.isFirstFrameReceived.collectAsState()

    // Keyed on firstFrameReceived, so this runs once before the first frame and again when it
    // flips to true. The second run suspends until zoomState is non-null, so the sync never reads
    // an empty zoom state.
    LaunchedEffect(controller, firstFrameReceived) {
        if (firstFrameReceived) {
            // Wait for the camera to report a zoom state before syncing.
            cameraManager.zoomState.filterNotNull().first()
        }
        controller.syncFromCamera()
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // The observer is removed on dispose and added again for a new owner, so repeated resumes
    // never stack duplicate syncs.
    DisposableEffect(lifecycleOwner, controller) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                controller.syncFromCamera()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    return controller
}
