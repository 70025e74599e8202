/*
 * Wraps CameraX so that a lifecycle owner gets a preview, a full-quality still capture and an RGBA
 * analysis stream bound together, with flash, initialization, first-frame and zoom state exposed
 * as StateFlows. setupAndStartSession must run first: it fills, on the main thread, the use-case
 * and camera fields that capturePhoto, setZoomRatio, toggleTorch and capturePreviewBitmap read,
 * and before that those calls return null, complete at once or do nothing. Analysis frames are
 * handled on one background executor, copied into a bitmap, rotated, possibly mirrored and passed
 * to frameHandler. stopSession unbinds and resets the flows, and cleanup also shuts down that
 * executor, so it belongs at the very end. The companion object lists the device cameras as
 * CameraOption entries and checks the camera permission.
 */
package me.didit.sdk.features.document.camera

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.hardware.camera2.CameraCharacteristics
import android.os.Build
import android.os.SystemClock
import android.util.Log

import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.core.Camera
import androidx.camera.core.CameraFilter
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.core.ZoomState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine

import me.didit.sdk.core.utils.SdkLogger

import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.coroutines.resume

/**
 * Manages camera initialization and lifecycle.
 *
 * Supports optional physical camera selection on multi-camera devices.
 */
class CameraManager(
    private val context: Context,
    private val cameraSelector: CameraSelector = CameraSelector.DEFAULT_BACK_CAMERA,
    val isFrontCamera: Boolean = cameraSelector == CameraSelector.DEFAULT_FRONT_CAMERA,
    private val physicalCameraId: String? = null,
    private val unmirrorFrontPreview: Boolean = false
) {
    /**
     * One worker thread serves both the analyzer and takePicture callbacks, so frames and captures
     * are handled one at a time, in the order they arrive.
     */
    private val cameraExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * These stay null until the provider listener in setupAndStartSession has run on the main
     * executor and bound the use cases.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    private var preview: Preview? = null
    private var imageAnalysis: ImageAnalysis? = null
    private var imageCapture: ImageCapture? = null
    private var camera: Camera? = null
    private var attachedPreviewView: PreviewView? = null

    private val _isFlashEnabled = MutableStateFlow(false)
    val isFlashEnabled: StateFlow<Boolean> = _isFlashEnabled.asStateFlow()

    private val _hasFlashUnit = MutableStateFlow(false)
    val hasFlashUnit: StateFlow<Boolean> = _hasFlashUnit.asStateFlow()

    private val _isInitialized = MutableStateFlow(false)
    val isInitialized: StateFlow<Boolean> = _isInitialized.asStateFlow()

    /** True once the PreviewView has rendered its first frame. */
    private val _isFirstFrameReceived = MutableStateFlow(false)
    val isFirstFrameReceived: StateFlow<Boolean> = _isFirstFrameReceived.asStateFlow()

    /** Current camera zoom state. Null until the camera is bound. */
    private val _zoomState = MutableStateFlow<ZoomState?>(null)
    val zoomState: StateFlow<ZoomState?> = _zoomState.asStateFlow()

    /**
     * Called on the camera executor thread, not the main thread, with the upright frame, its
     * uptime in milliseconds, its width and height after rotation, and a final Int that
     * analyzeFrame always passes as 0.
     */
    var frameHandler: ((Bitmap, Long, Float, Float, Int) -> Unit)? = null
    /**
     * While false, analysis keeps running, but each frame is closed without being converted.
     */
    var isFrameProcessingEnabled: Boolean = false

    /**
     * Generic because the three builder types are matched one by one. Any other type is ignored,
     * and nothing is set without an id or below API 28, where the physical-camera option is not
     * applied.
     */
    private fun <T> applyPhysicalCameraId(builder: T) {
        val cameraId = physicalCameraId
        if (cameraId == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        when (builder) {
            is Preview.Builder -> {
                Camera2Interop.Extender(builder).setPhysicalCameraId(cameraId)
            }
            is ImageCapture.Builder -> {
                Camera2Interop.Extender(builder).setPhysicalCameraId(cameraId)
            }
            is ImageAnalysis.Builder -> {
                Camera2Interop.Extender(builder).setPhysicalCameraId(cameraId)
            }
        }
    }

    /**
     * Decodes plane 0 as a whole encoded image, as ImageCapture delivers it, and then rotates it
     * upright by rotationDegrees. Any failure in decoding or rotating, including a null decode,
     * returns null instead.
     */
    internal fun imageProxyToBitmap(image: ImageProxy): Bitmap? {
        return try {
            val buffer = image.planes[0].buffer
            val bytes = ByteArray(buffer.remaining())
            buffer.get(bytes)
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            val rotationDegrees = image.imageInfo.rotationDegrees
            val matrix = Matrix().apply {
                if (rotationDegrees != 0) postRotate(rotationDegrees.toFloat())
            }
            if (!matrix.isIdentity) {
                Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            } else bitmap
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[CameraManager] Failed to convert image: ${e.message}")
            }
            null
        }
    }

    /**
     * Maps a crop rectangle from the unrotated buffer into the coordinates of the rotated bitmap.
     * For a 4000x3000 buffer at 90 degrees, (100,200,500,600) maps to (-600,100,-200,500), the
     * bounds map to (-3000,0,0,4000), and the offset below gives (2400,100,2800,500) inside the
     * 3000x4000 image.
     */
    internal fun rotateCropRect(
        cropRect: Rect,
        rotationDegrees: Int,
        width: Int,
        height: Int
    ): Rect? {
        // An empty crop or a non-positive size gives null, which capturePhoto passes on as it is.
        if (cropRect.isEmpty || width <= 0 || height <= 0) return null
        val matrix = Matrix().apply { postRotate(rotationDegrees.toFloat()) }
        val originalBounds = RectF(0f, 0f, width.toFloat(), height.toFloat())
        matrix.mapRect(originalBounds)
        val rotated = RectF(cropRect)
        matrix.mapRect(rotated)
        // Rotation about the origin pushes coordinates negative, so everything is shifted until
        // the rotated bounds start at zero.
        rotated.offset(-originalBounds.left, -originalBounds.top)
        // Edges are rounded to the nearest whole pixel.
        return Rect().also { rotated.round(it) }
    }

    /**
     * The proxy is closed at the end on every path, whether processing is disabled or conversion
     * throws. With STRATEGY_KEEP_ONLY_LATEST, an image left open would stop new frames from being
     * delivered.
     */
    private fun analyzeFrame(imageProxy: ImageProxy) {
        if (isFrameProcessingEnabled && frameHandler != null) {
            try {
                val bitmap = Bitmap.createBitmap(
                    imageProxy.width, imageProxy.height, Bitmap.Config.ARGB_8888
                )
                // Copy the RGBA frame into a bitmap of its own before the proxy is closed.
                imageProxy.use {
                    val plane = it.planes[0]
                    val src = plane.buffer
                    // Bytes of real pixel data per row. For example, a width of 640 at 4 bytes per
                    // pixel gives 2560, so a rowStride of 2688 means 128 padding bytes per row
                    // must be skipped.
                    val rowBytes = it.width * plane.pixelStride
                    // The bitmap reads pixels contiguously, so rows padded past the frame's width
                    // are packed first; unpadded frames are copied as they are.
                    val pixels = if (plane.rowStride == rowBytes) src else {
                        val packed = ByteBuffer.allocate(rowBytes * it.height)
                        val rowData = ByteArray(rowBytes)
                        for (row in 0 until it.height) {
                            // Each row is read from its own stride offset, so src.get takes only
                            // rowBytes and leaves the padding behind.
                            src.position(row * plane.rowStride)
                            src.get(rowData)
                            packed.put(rowData)
                        }
                        // Rewound so copyPixelsFromBuffer starts from the first packed byte.
                        packed.rewind()
                    }
                    bitmap.copyPixelsFromBuffer(pixels)
                }

                val rotationDegrees = imageProxy.imageInfo.rotationDegrees
                val matrix = Matrix().apply {
                    if (rotationDegrees != 0) postRotate(rotationDegrees.toFloat())
                    // Rotation comes first, so the horizontal flip acts on the upright frame.
                    // Front frames are flipped exactly when the preview is left at scaleX 1, and
                    // are left unflipped when setupAndStartSession flips the view instead.
                    if (isFrontCamera && !unmirrorFrontPreview) postScale(-1f, 1f)
                }
                val frame = if (!matrix.isIdentity) {
                    Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
                } else bitmap
                // These are the dimensions after rotation, so a 640x480 buffer at 90 degrees
                // reports 480 by 640.
                val w = frame.width.toFloat()
                val h = frame.height.toFloat()
                // This is the uptime when the frame was converted, not the sensor timestamp.
                val timestamp = SystemClock.uptimeMillis()
                frameHandler?.invoke(frame, timestamp, w, h, 0)
            } catch (e: Exception) {
                // A frame that cannot be converted is skipped.
            }
        }
        imageProxy.close()
    }

    /**
     * When a capture was attempted, onCaptured runs on the main thread. Without ImageCapture it
     * runs at once on the caller's thread with two nulls. The rect is in the rotated bitmap's
     * coordinates, or null.
     */
    fun capturePhoto(onCaptured: (Bitmap?, Rect?) -> Unit) {
        val capture = imageCapture
        if (capture == null) {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[CameraManager] ImageCapture not initialized")
            }
            onCaptured(null, null)
            return
        }

        capture.takePicture(
            cameraExecutor,
            object : ImageCapture.OnImageCapturedCallback() {
                override fun onCaptureSuccess(image: ImageProxy) {
                    val bitmap = imageProxyToBitmap(image)
                    val cropRect = rotateCropRect(
                        image.cropRect,
                        image.imageInfo.rotationDegrees,
                        image.width,
                        image.height
                    )
                    // Closed only after both the bitmap and the crop have been read from the
                    // proxy's buffer and metadata.
                    image.close()
                    ContextCompat.getMainExecutor(context).execute {
                        onCaptured(bitmap, cropRect)
                    }
                }

                override fun onError(exception: ImageCaptureException) {
                    if (SdkLogger.isEnabled) {
                        Log.e("DiditSDK", "[CameraManager] Photo capture failed: ${exception.message}")
                    }
                    ContextCompat.getMainExecutor(context).execute {
                        onCaptured(null, null)
                    }
                }
            }
        )
    }

    /**
     * Applies a zoom ratio to the bound camera. [onComplete] runs on the main thread once the
     * request has finished, also when it failed; without a bound camera it runs at once.
     */
    fun setZoomRatio(ratio: Float, onComplete: () -> Unit) {
        val cam = camera
        if (cam == null) {
            onComplete()
            return
        }
        val future = cam.cameraControl.setZoomRatio(ratio)
        future.addListener(
            { awaitZoomRatio(future, onComplete) },
            ContextCompat.getMainExecutor(context)
        )
    }

    /**
     * This runs as the future's listener, so get() returns at once without blocking the main
     * thread. A failed or cancelled request is logged, and completion still runs.
     */
    private fun awaitZoomRatio(future: com.google.common.util.concurrent.ListenableFuture<*>, onComplete: () -> Unit) {
        try {
            future.get()
        } catch (e: Exception) {
            // A failed zoom request is only logged; completion still runs.
            if (SdkLogger.isEnabled) {
                Log.w("DiditSDK", "[CameraManager] failed to apply zoom ratio: ${e.message}")
            }
        }
        onComplete()
    }

    /**
     * Returns null before a session attaches a view, after stopSession, or while the view has no
     * bitmap. When the view is flipped through a negative scaleX, the bitmap is flipped as well,
     * to match what is on screen.
     */
    fun capturePreviewBitmap(): Bitmap? {
        val preview = attachedPreviewView ?: return null
        val bitmap = preview.bitmap ?: return null
        if (preview.scaleX >= 0f) return bitmap
        val matrix = Matrix().apply { postScale(-1f, 1f) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
    }

    /**
     * Works asynchronously: the body runs on the main executor once the provider is ready.
     * unbindAll runs before binding, so a second call replaces the earlier session. Note that each
     * call adds new LiveData observers.
     */
    fun setupAndStartSession(
        lifecycleOwner: LifecycleOwner,
        previewView: PreviewView,
        onError: (Exception) -> Unit = {}
    ) {
        val providerFuture = ProcessCameraProvider.getInstance(context)

        providerFuture.addListener({
            try {
                cameraProvider = providerFuture.get()

                val previewUseCase = Preview.Builder().apply {
                    applyPhysicalCameraId(this)
                }.build().also {
                    it.setSurfaceProvider(previewView.surfaceProvider)
                }
                preview = previewUseCase

                // Favours image quality over capture latency.
                val imageCaptureUseCase = ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                    .apply { applyPhysicalCameraId(this) }
                    .build()
                imageCapture = imageCaptureUseCase

                // Drops frames while the analyzer is still busy. RGBA_8888 gives a single plane of
                // 4-byte pixels, which analyzeFrame copies straight into an ARGB_8888 bitmap.
                val analysisUseCase = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                    .apply { applyPhysicalCameraId(this) }
                    .build().also {
                        it.setAnalyzer(cameraExecutor) { imageProxy -> analyzeFrame(imageProxy) }
                    }
                imageAnalysis = analysisUseCase

                cameraProvider?.unbindAll()

                val viewPort = previewView.viewPort
                // With a viewport, the three use cases share the crop of the visible preview,
                // which is what gives image.cropRect meaning in capturePhoto. Without one, they
                // are bound with no shared crop.
                camera = if (viewPort != null) {
                    val useCaseGroup = UseCaseGroup.Builder().run {
                        setViewPort(viewPort)
                        addUseCase(previewUseCase)
                        addUseCase(imageCaptureUseCase)
                        addUseCase(analysisUseCase)
                        build()
                    }
                    cameraProvider?.bindToLifecycle(
                        lifecycleOwner,
                        cameraSelector,
                        useCaseGroup
                    )
                } else {
                    cameraProvider?.bindToLifecycle(
                        lifecycleOwner,
                        cameraSelector,
                        previewUseCase,
                        imageCaptureUseCase,
                        analysisUseCase
                    )
                }

                // Read from the camera that was just bound, and false if binding returned no
                // camera.
                _hasFlashUnit.value = camera?.cameraInfo?.hasFlashUnit() == true
                _isInitialized.value = true

                // Reset to 1 in every other case, so a reused view never keeps an earlier flip.
                previewView.scaleX = if (isFrontCamera && unmirrorFrontPreview) -1f else 1f
                attachedPreviewView = previewView

                camera?.cameraInfo?.zoomState?.observe(lifecycleOwner) { state ->
                    _zoomState.value = state
                }

                // Set at most once per session. stopSession clears it, so the next STREAMING state
                // sets it again.
                previewView.previewStreamState.observe(lifecycleOwner) { state ->
                    if (state == PreviewView.StreamState.STREAMING && !_isFirstFrameReceived.value) {
                        _isFirstFrameReceived.value = true
                        if (SdkLogger.isEnabled) {
                            Log.d("DiditSDK", "[CameraManager] First preview frame received")
                        }
                    }
                }

                if (SdkLogger.isEnabled) {
                    Log.i("DiditSDK", "[CameraManager] Camera initialized successfully")
                }
            } catch (e: Exception) {
                if (SdkLogger.isEnabled) {
                    Log.e("DiditSDK", "[CameraManager] Failed to initialize camera: ${e.message}")
                }
                // Runs on the main thread. Fields assigned before the failure keep their values.
                onError(e)
            }
        }, ContextCompat.getMainExecutor(context))
    }

    /**
     * Use cases are unbound and the flows go back to their defaults. Dropping the view makes
     * capturePreviewBitmap return null until the next setup.
     */
    fun stopSession() {
        try {
            cameraProvider?.unbindAll()
            _isInitialized.value = false
            _isFirstFrameReceived.value = false
            _isFlashEnabled.value = false
            _zoomState.value = null
            attachedPreviewView = null
            if (SdkLogger.isEnabled) {
                Log.i("DiditSDK", "[CameraManager] Camera session stopped")
            }
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[CameraManager] Error stopping camera: ${e.message}")
            }
        }
    }

    /**
     * stopSession runs first, while the executor still exists, and then the executor is shut down.
     */
    fun cleanup() {
        stopSession()
        cameraExecutor.shutdown()
    }

    /**
     * The new state comes from the flow's own value, and the flow is updated immediately, without
     * waiting for enableTorch to finish. Without a camera or a flash unit, nothing happens.
     */
    fun toggleTorch() {
        val cam = camera ?: return
        if (cam.cameraInfo.hasFlashUnit()) {
            val newState = !_isFlashEnabled.value
            cam.cameraControl.enableTorch(newState)
            _isFlashEnabled.value = newState
            if (SdkLogger.isEnabled) {
                Log.d("DiditSDK", "[CameraManager] Torch ${if (newState) "enabled" else "disabled"}")
            }
        }
    }

    companion object {
        /**
         * Walks every camera2 id in list order and keeps only ids that also appear among the
         * CameraX infos. Labels are numbered per facing, and counters rise only for kept ids: ids
         * 0 back, 1 front and 2 back become Back camera 1, Front camera 1 and Back camera 2. Any
         * facing other than front is labelled back, and an id that throws is skipped.
         */
        internal fun buildCameraOptions(
            context: Context,
            cameraInfos: List<CameraInfo>
        ): List<CameraOption> {
            val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as android.hardware.camera2.CameraManager
            var backIndex = 0
            var frontIndex = 0

            return cameraManager.cameraIdList.mapNotNull { id ->
                try {
                    val characteristics = cameraManager.getCameraCharacteristics(id)
                    val isFront = characteristics.get(CameraCharacteristics.LENS_FACING) ==
                        CameraCharacteristics.LENS_FACING_FRONT

                    // The filter narrows CameraX to exactly this camera2 id.
                    val selector = CameraSelector.Builder()
                        .addCameraFilter(object : CameraFilter {
                            override fun filter(cameraInfos: List<CameraInfo>): List<CameraInfo> =
                                cameraInfos.filter { info ->
                                    Camera2CameraInfo.from(info).cameraId == id
                                }
                        })
                        .build()

                    val isAvailable = cameraInfos.any { info ->
                        Camera2CameraInfo.from(info).cameraId == id
                    }
                    if (!isAvailable) return@mapNotNull null

                    val label = if (isFront) "Front camera ${++frontIndex}"
                    else "Back camera ${++backIndex}"

                    CameraOption(id, label, selector, isFront)
                } catch (e: Exception) {
                    if (SdkLogger.isEnabled) {
                        Log.e("DiditSDK", "[CameraManager] Failed to build camera option: ${e.message}")
                    }
                    null
                }
            }
        }

        /**
         * Suspends until the provider is ready and then resumes on the main thread. An enumeration
         * failure is logged and gives an empty list.
         */
        suspend fun availableCameraOptions(context: Context): List<CameraOption> =
            suspendCancellableCoroutine { cont ->
                val future = ProcessCameraProvider.getInstance(context.applicationContext)
                future.addListener({
                    cont.resume(
                        try {
                            buildCameraOptions(context, future.get().availableCameraInfos)
                        } catch (e: Exception) {
                            if (SdkLogger.isEnabled) {
                                Log.e("DiditSDK", "[CameraManager] Failed to enumerate cameras: ${e.message}")
                            }
                            emptyList()
                        }
                    )
                }, ContextCompat.getMainExecutor(context))
            }

        /**
         * True only when the CAMERA runtime permission is currently granted.
         */
        fun isAuthorized(context: Context): Boolean {
            return ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        }
    }
}
