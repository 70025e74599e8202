package me.didit.sdk.features.document.camera

import android.os.Build
import android.os.SystemClock
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.withFrameNanos
import kotlin.coroutines.resume
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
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
import me.didit.sdk.core.utils.SdkLogger

/**
 * Owns the zoom ladder exposed to the UI and the blurred freeze frame that is
 * shown while the camera changes its zoom ratio.
 */
class CameraZoomController(
    private val context: android.content.Context,
    private val cameraManager: CameraManager,
    private val scope: CoroutineScope
) {

    private val zoomLevelsState = mutableStateOf<List<Double>>(emptyList())
    private val activeZoomLevelState = mutableStateOf<Double?>(null)
    private val zoomSnapshotState = mutableStateOf<ZoomSnapshot?>(null)
    private var isZoomTransitionPending: Boolean = false

    val zoomLevels: List<Double> get() = zoomLevelsState.value

    val activeZoomLevel: Double? get() = activeZoomLevelState.value

    val zoomSnapshot: ZoomSnapshot? get() = zoomSnapshotState.value
    /**
     * Camera zoom ratio that corresponds to the 1× display level. Camera ratios
     * are computed as `level * baselineZoom`.
     */
    private var baselineZoom: Double = 1.0

    /** Time the freeze frame became visible — used to enforce minimum hold duration. */
    private var snapshotShownAtMs: Long = 0L

    /** Pending job to dismiss the freeze frame; cancelled if a new transition starts. */
    private var hideSnapshotJob: Job? = null

    /**
     * Re-reads the camera's zoom range and rebuilds the selectable zoom levels
     * and the level closest to the current zoom ratio.
     */
    fun syncFromCamera() {
        val state = cameraManager.zoomState.value
        if (state == null) {
            zoomLevelsState.value = emptyList()
            activeZoomLevelState.value = null
            return
        }
        val minRatio = state.minZoomRatio.toDouble()
        val maxRatio = state.maxZoomRatio.toDouble()
        // The 1× level never maps below ratio 1.0, but moves up to the camera minimum when that is
        // higher; with a minimum of 0.6, 0.5× gives 0.5 and is dropped.
        val baseline = max(minRatio, 1.0)
        val levels = ZOOM_MULTIPLIER_CANDIDATES
            .mapNotNull { multiplier ->
                val ratio = multiplier * baseline
                // The 0.001 tolerance keeps a level whose ratio sits exactly on a range edge
                // despite floating-point rounding.
                if (ratio >= minRatio - 0.001 && ratio <= maxRatio + 0.001) {
                    multiplier
                } else {
                    null
                }
            }
        // A single level offers no choice, so the picker is cleared and baselineZoom keeps its
        // previous value.
        if (levels.size < 2) {
            zoomLevelsState.value = emptyList()
            activeZoomLevelState.value = null
            return
        }
        baselineZoom = baseline
        zoomLevelsState.value = levels
        val current = state.zoomRatio.toDouble()
        // Picks the level nearest the current ratio; with levels 1 and 2 at baseline 1.0, a ratio
        // of 1.4 selects 1.
        activeZoomLevelState.value = levels.minByOrNull { abs(it * baseline - current) }
    }

    /**
     * Applies the requested zoom level: shows a blurred snapshot of the current
     * frame, changes the camera zoom ratio, then fades the snapshot out.
     */
    fun setZoomLevel(zoomLevel: Double) {
        // Taps during a running transition are dropped, not queued.
        if (!cameraManager.isInitialized.value || isZoomTransitionPending) return
        isZoomTransitionPending = true
        val targetRatio = (zoomLevel * baselineZoom).toFloat()
        scope.launch {
            try {
                showZoomSnapshot()
                applyZoomRatio(targetRatio)
                // Re-reads the camera so the active level reflects the ratio actually applied.
                syncFromCamera()
                hideZoomSnapshot()
            } finally {
                // Clears the flag even if the coroutine is cancelled or throws, so later zoom
                // requests are not blocked.
                isZoomTransitionPending = false
            }
        }
    }
    internal fun setZoomSnapshot(snapshot: ZoomSnapshot?) {
        zoomSnapshotState.value = snapshot
    }

    private fun setZoomLevels(levels: List<Double>) {
        zoomLevelsState.value = levels
    }

    private fun setActiveZoomLevel(level: Double?) {
        activeZoomLevelState.value = level
    }

    private suspend fun showZoomSnapshot() {
        val bitmap = captureTransitionSnapshot() ?: return
        // Stops an earlier fade-out from clearing this new snapshot.
        hideSnapshotJob?.cancel()
        snapshotShownAtMs = SystemClock.uptimeMillis()
        setZoomSnapshot(ZoomSnapshot(bitmap = bitmap, isVisible = false))
        // Wait one frame so the hidden snapshot is composed before it is faded in.
        withFrameNanos { }
        setZoomSnapshot(zoomSnapshot?.copy(isVisible = true))
        // The zoom ratio changes only after this 200 ms hold.
        delay(200)
    }

    private suspend fun applyZoomRatio(ratio: Float) {
        suspendCancellableCoroutine { continuation ->
            cameraManager.setZoomRatio(ratio) {
                // Guards against resuming after cancellation or resuming twice if the callback
                // fires again.
                if (continuation.isActive) continuation.resume(Unit)
            }
        }
    }

    /**
     * Captures the current preview, downscaled to at most 640 px wide, and blurs
     * it where the UI cannot blur it at render time.
     */
    private fun captureTransitionSnapshot(): android.graphics.Bitmap? {
        val source = cameraManager.capturePreviewBitmap() ?: return null
        val width = source.width
        val height = source.height
        if (width <= 0 || height <= 0) return null
        val maxDimension = 640f
        // Only the width is capped, keeping the aspect ratio; 1280x720 scales by 0.5 to 640x360,
        // and anything 640 px wide or narrower is kept as is.
        val ratio = min(1f, maxDimension / width)
        val scaled = if (ratio < 1f) {
            val targetWidth = (width * ratio).roundToInt()
            val targetHeight = (height * ratio).roundToInt()
            android.graphics.Bitmap.createScaledBitmap(source, targetWidth, targetHeight, true)
        } else {
            source
        }
        return preBlurWhereRenderEffectUnavailable(scaled)
    }

    /**
     * Pre-blurs the snapshot below API 31.
     * Uses RenderScript with ScriptIntrinsicBlur; returns the input unblurred if that fails.
     */
    @Suppress("DEPRECATION")
    private fun preBlurWhereRenderEffectUnavailable(bitmap: android.graphics.Bitmap): android.graphics.Bitmap {
        // From API 31 the snapshot is returned unblurred and is blurred at render time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return bitmap
        return try {
            val renderScript = android.renderscript.RenderScript.create(context)
            try {
                // The blur writes into a mutable copy, leaving the input bitmap unchanged.
                val output = bitmap.copy(android.graphics.Bitmap.Config.ARGB_8888, true)
                val input = android.renderscript.Allocation.createFromBitmap(renderScript, bitmap)
                val outputAllocation = android.renderscript.Allocation.createFromBitmap(renderScript, output)
                val script = android.renderscript.ScriptIntrinsicBlur.create(
                    renderScript,
                    android.renderscript.Element.U8_4(renderScript),
                )
                // 25 is the largest radius ScriptIntrinsicBlur accepts.
                script.setRadius(25f)
                script.setInput(input)
                script.forEach(outputAllocation)
                outputAllocation.copyTo(output)
                output
            } finally {
                renderScript.destroy()
            }
        } catch (e: Exception) {
            if (SdkLogger.isEnabled()) {
                android.util.Log.w("AcmeKit", "[CameraZoomController] legacy snapshot blur failed: ${e.message}")
            }
            // On failure the unblurred bitmap is still used as the freeze frame.
            bitmap
        }
    }

    private fun hideZoomSnapshot() {
        val elapsed = SystemClock.uptimeMillis() - snapshotShownAtMs
        // Keeps the frame visible at least 320 ms in total; after 250 ms it waits 70 more, after
        // 320 or more it waits none.
        val remainingHold = (320 - elapsed).coerceAtLeast(0)
        hideSnapshotJob = scope.launch {
            delay(remainingHold)
            setZoomSnapshot(zoomSnapshot?.copy(isVisible = false))
            // The frame is removed 200 ms after it is marked hidden.
            delay(200)
            setZoomSnapshot(null)
        }
    }

}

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
            context = context.applicationContext,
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
