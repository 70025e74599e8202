/*
 * Stand-in for the camera device, at the CameraX members the SDK calls (under Robolectric CameraX
 * reaches Robolectric's camera2 shadows and opens a capture session, but no frame or still ever
 * comes out of them, and its RGBA analysis output and preview need native code and a GPU).
 * Robolectric shadows of ProcessCameraProvider (getInstance, availableCameraInfos, bindToLifecycle,
 * unbindAll), ImageAnalysis.setAnalyzer, ImageCapture.takePicture and PreviewView's stream state.
 *
 * A bound camera looks at the picture a test put in front of its lens ([CameraStandIn.show]): its
 * analyzer gets that picture as RGBA frames at 15 fps (a frame at a time, as
 * STRATEGY_KEEP_ONLY_LATEST), its preview streams from the first frame on, and a still is that
 * picture as a JPEG, delivered [CameraStandIn.stillDelayMs] after the shutter. With no picture in
 * front of it the camera delivers nothing. testing.WithCamera applies the shadows to a test class
 * and takes the pictures away after each test.
 *
 * camera2 sees the front lens too ([CameraStandIn.addCamera2FrontLens], on Robolectric's
 * CameraManager, device and session shadows): a still captured into an ImageReader is a JPEG of
 * the picture in front of LENS_FACING_FRONT at the reader's size, or a dark frame, as from a
 * covered lens, when there is none.
 */
package local.stub.device

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.util.Size
import android.view.Surface
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.camera.core.UseCaseGroup
import androidx.camera.core.ZoomState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.common.util.concurrent.ListenableFuture
import java.io.ByteArrayOutputStream
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.ShadowViewGroup
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers

object CameraStandIn {
    /** How long a still takes from the shutter to the picture. */
    @Volatile
    var stillDelayMs = 300L

    private val pictures = ConcurrentHashMap<Int, Bitmap>()
    private val bound = CopyOnWriteArrayList<BoundCamera>()
    private val previews: MutableSet<MutableLiveData<PreviewView.StreamState>> = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))

    /** Puts [picture] in front of the lens facing [lensFacing] (CameraSelector.LENS_FACING_BACK or _FRONT); null takes it away. */
    @JvmStatic
    fun show(lensFacing: Int, picture: Bitmap?) {
        if (picture == null) pictures.remove(lensFacing) else pictures[lensFacing] = picture
    }

    /** The stills taken so far, oldest first, as JPEG bytes. */
    val stills: MutableList<ByteArray> = CopyOnWriteArrayList()

    @JvmStatic
    fun reset() {
        bound.forEach { it.stop() }
        bound.clear()
        pictures.clear()
        stills.clear()
        camera2Stills.clear()
        stillDelayMs = 300L
    }

    /** The ImageReader behind each reader's surface, and the JPEG a camera2 still last handed each reader. */
    internal val readers: MutableMap<Surface, ImageReader> = Collections.synchronizedMap(WeakHashMap())
    private val camera2Stills: MutableMap<ImageReader, ByteArray> = Collections.synchronizedMap(WeakHashMap())

    /** Lists the front lens to camera2 (Robolectric's CameraManager forgets its cameras after each test). */
    @JvmStatic
    fun addCamera2FrontLens(context: Context) {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
            // The map takes the HAL's formats: JPEG is a BLOB stream.
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(HAL_PIXEL_FORMAT_BLOB, Size(1920, 1440)).addOutputSize(HAL_PIXEL_FORMAT_BLOB, Size(640, 480)).build())
        }
        Shadow.extract<ShadowCameraManager>(context.getSystemService(Context.CAMERA_SERVICE)).addCamera("1", characteristics)
    }

    /** A camera2 still into the reader behind [surface]: the front picture at the reader's size, or a dark frame. */
    internal fun captureStill(surface: Surface) {
        val reader = readers[surface] ?: return
        val picture = pictures[CameraSelector.LENS_FACING_FRONT]
            ?.let { Bitmap.createScaledBitmap(it, reader.width, reader.height, true) }
            ?: Bitmap.createBitmap(reader.width, reader.height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
        camera2Stills[reader] = ByteArrayOutputStream().also { picture.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
        surface.unlockCanvasAndPost(surface.lockCanvas(null))
    }

    internal fun camera2Still(reader: ImageReader): ByteArray = camera2Stills[reader] ?: ByteArray(0)

    internal fun bind(owner: LifecycleOwner, selector: CameraSelector, useCases: List<UseCase>): Camera {
        val camera = BoundCamera(selector.lensFacing ?: CameraSelector.LENS_FACING_BACK, useCases)
        bound += camera
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_DESTROY) unbind(camera) })
        camera.start()
        return camera.camera
    }

    internal fun unbindAll() = bound.toList().forEach { unbind(it) }

    private fun unbind(camera: BoundCamera) {
        camera.stop()
        bound.remove(camera)
        if (bound.none { it.streaming }) previews.toList().forEach { it.postValue(PreviewView.StreamState.IDLE) }
    }

    internal fun lensInfo(lensFacing: Int): CameraInfo = answering(CameraInfo::class.java, mapOf(
        "hasFlashUnit" to { _ -> false },
        "getLensFacing" to { _ -> lensFacing },
        "getZoomState" to { _ -> MutableLiveData(answering(ZoomState::class.java, mapOf(
            "getZoomRatio" to { _ -> 1f }, "getMinZoomRatio" to { _ -> 1f }, "getMaxZoomRatio" to { _ -> 1f },
        ))) },
    ))

    internal fun cameraWith(useCase: UseCase): BoundCamera? = bound.lastOrNull { useCase in it.useCases }

    internal fun previewState(): MutableLiveData<PreviewView.StreamState> =
        MutableLiveData(if (bound.any { it.streaming }) PreviewView.StreamState.STREAMING else PreviewView.StreamState.IDLE).also { previews += it }

    internal class BoundCamera(private val lensFacing: Int, val useCases: List<UseCase>) {
        private val clock: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { Thread(it, "camera-stand-in").apply { isDaemon = true } }
        private val frameHeld = AtomicBoolean(false)
        @Volatile var streaming = false

        val camera: Camera = answering(Camera::class.java, mapOf(
            "getCameraInfo" to { _ -> info },
            "getCameraControl" to { _ -> control },
        ))
        /** No torch, and no zoom beyond 1x. */
        private val info: CameraInfo = lensInfo(lensFacing)
        private val control: CameraControl = answering(CameraControl::class.java, mapOf(
            "setZoomRatio" to { _ -> done() },
            "enableTorch" to { _ -> done() },
        ))

        fun start() {
            clock.scheduleWithFixedDelay({ deliverFrame() }, 0, 1000L / 15, TimeUnit.MILLISECONDS)
        }

        fun stop() {
            clock.shutdownNow()
            streaming = false
        }

        private fun deliverFrame() {
            val picture = pictures[lensFacing] ?: return
            val analysis = useCases.filterIsInstance<ImageAnalysis>().firstOrNull()
            if (!streaming) {
                streaming = true
                previews.toList().forEach { it.postValue(PreviewView.StreamState.STREAMING) }
            }
            val shadow = analysis?.let { Shadow.extract<ShadowImageAnalysis>(it) } ?: return
            val analyzer = shadow.analyzer ?: return
            if (!frameHeld.compareAndSet(false, true)) return
            val pixels = ByteBuffer.allocateDirect(picture.byteCount)
            picture.copyPixelsToBuffer(pixels)
            pixels.rewind()
            val frame = image(picture.width, picture.height, 4 * picture.width, 4, PixelFormatRgba, pixels) { frameHeld.set(false) }
            shadow.executor!!.execute { analyzer.analyze(frame) }
        }

        fun takePicture(executor: Executor, callback: ImageCapture.OnImageCapturedCallback) {
            val picture = pictures[lensFacing]
            clock.schedule({
                if (picture == null) {
                    executor.execute { callback.onError(ImageCaptureException(ImageCapture.ERROR_CAPTURE_FAILED, "Nothing in front of the camera", null)) }
                } else {
                    val jpeg = ByteArrayOutputStream().also { picture.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
                    stills += jpeg
                    executor.execute { callback.onCaptureSuccess(image(picture.width, picture.height, 0, 0, ImageFormat.JPEG, ByteBuffer.wrap(jpeg)) {}) }
                }
            }, stillDelayMs, TimeUnit.MILLISECONDS)
        }
    }

    private const val HAL_PIXEL_FORMAT_BLOB = 0x21

    /** RGBA_8888, as android.graphics.PixelFormat names it (ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888 output). */
    private const val PixelFormatRgba = 1

    private fun image(width: Int, height: Int, rowStride: Int, pixelStride: Int, format: Int, bytes: ByteBuffer, onClose: () -> Unit): ImageProxy {
        val plane = answering(ImageProxy.PlaneProxy::class.java, mapOf(
            "getBuffer" to { _ -> bytes }, "getRowStride" to { _ -> rowStride }, "getPixelStride" to { _ -> pixelStride },
        ))
        val info = answering(ImageInfo::class.java, mapOf(
            "getRotationDegrees" to { _ -> 0 }, "getTimestamp" to { _ -> System.nanoTime() },
        ))
        var crop = Rect(0, 0, width, height)
        return answering(ImageProxy::class.java, mapOf(
            "getWidth" to { _ -> width }, "getHeight" to { _ -> height }, "getFormat" to { _ -> format },
            "getPlanes" to { _ -> arrayOf(plane) }, "getImageInfo" to { _ -> info },
            "getCropRect" to { _ -> Rect(crop) }, "setCropRect" to { a -> crop = (a!![0] as Rect?) ?: Rect(0, 0, width, height); Unit },
            "close" to { _ -> onClose(); Unit },
        ))
    }

    private fun done(): ListenableFuture<Void?> = CallbackToFutureAdapter.getFuture { it.set(null); "camera stand-in" }

    /** An object of [type] answering the named members; others run their default body, or give null, false or zero. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> answering(type: Class<T>, answers: Map<String, (Array<Any?>?) -> Any?>): T =
        Proxy.newProxyInstance(type.classLoader, arrayOf(type), InvocationHandler { proxy, method, args ->
            val answer = answers[method.name]
            when {
                answer != null -> answer(args)
                method.name == "toString" -> "${type.simpleName} (camera stand-in)"
                method.name == "hashCode" -> System.identityHashCode(proxy)
                method.name == "equals" -> proxy === args?.get(0)
                method.isDefault -> InvocationHandler.invokeDefault(proxy, method, *(args ?: emptyArray()))
                method.returnType == Boolean::class.javaPrimitiveType -> false
                method.returnType == Int::class.javaPrimitiveType -> 0
                method.returnType == Long::class.javaPrimitiveType -> 0L
                method.returnType == Float::class.javaPrimitiveType -> 0f
                else -> null
            }
        }) as T
}

@Implements(className = "androidx.camera.lifecycle.ProcessCameraProvider\$Companion", isInAndroidSdk = false)
class ShadowProcessCameraProviderCompanion {
    @Implementation
    fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
        CallbackToFutureAdapter.getFuture { it.set(provider); "camera stand-in" }

    companion object {
        private val provider: ProcessCameraProvider by lazy {
            val impl = Class.forName("androidx.camera.lifecycle.LifecycleCameraProviderImpl")
            ProcessCameraProvider::class.java.getDeclaredConstructor(impl).apply { isAccessible = true }
                .newInstance(impl.getDeclaredConstructor().newInstance())
        }
    }
}

@Implements(value = ProcessCameraProvider::class, isInAndroidSdk = false)
class ShadowProcessCameraProvider {
    /** A back and a front lens. */
    @Implementation
    fun getAvailableCameraInfos(): List<CameraInfo> =
        listOf(CameraSelector.LENS_FACING_BACK, CameraSelector.LENS_FACING_FRONT).map { CameraStandIn.lensInfo(it) }

    @Implementation
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, group: UseCaseGroup): Camera =
        CameraStandIn.bind(owner, selector, group.useCases)

    @Implementation
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera =
        CameraStandIn.bind(owner, selector, useCases.toList())

    @Implementation
    fun unbindAll() = CameraStandIn.unbindAll()
}

@Implements(value = ImageAnalysis::class, isInAndroidSdk = false)
class ShadowImageAnalysis {
    @Volatile var executor: Executor? = null
    @Volatile var analyzer: ImageAnalysis.Analyzer? = null

    @Implementation
    fun setAnalyzer(executor: Executor, analyzer: ImageAnalysis.Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }
}

@Implements(value = ImageCapture::class, isInAndroidSdk = false)
class ShadowImageCapture {
    @RealObject
    private lateinit var real: ImageCapture

    @Implementation
    fun takePicture(executor: Executor, callback: ImageCapture.OnImageCapturedCallback) {
        val camera = CameraStandIn.cameraWith(real)
            ?: return executor.execute { callback.onError(ImageCaptureException(ImageCapture.ERROR_INVALID_CAMERA, "Not bound to a valid Camera", null)) }
        camera.takePicture(executor, callback)
    }
}

@Implements(value = PreviewView::class, isInAndroidSdk = false)
class ShadowPreviewView : ShadowViewGroup() {
    private val state by lazy { CameraStandIn.previewState() }

    @Implementation
    fun getPreviewStreamState(): LiveData<PreviewView.StreamState> = state
}

/** camera2's capture session: a still request hands each of its ImageReader targets the front lens's picture. */
@Implements(value = CameraCaptureSessionImpl::class, isInAndroidSdk = false)
class ShadowStillCaptureSession : ShadowCameraCaptureSessionImpl() {
    @Implementation
    override fun capture(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        request.targets.forEach { CameraStandIn.captureStill(it) }
        return super.capture(request, callback, handler)
    }
}

/** Robolectric's ImageReader, remembering which reader each surface belongs to. */
@Implements(ImageReader::class)
class ShadowStillImageReader : ShadowImageReader() {
    @RealObject
    private lateinit var reader: ImageReader

    @Implementation
    override fun nativeGetSurface(): Surface = super.nativeGetSurface().also { CameraStandIn.readers[it] = reader }
}

/** An image acquired from a reader: its one plane holds the JPEG of the reader's last still. */
@Implements(className = "android.media.ImageReader\$SurfaceImage")
class ShadowStillImage : ShadowImageReader.ShadowSurfaceImage() {
    @RealObject
    private lateinit var image: Image

    @Implementation
    fun getPlanes(): Array<Image.Plane> {
        val jpeg = ByteBuffer.wrap(CameraStandIn.camera2Still(ReflectionHelpers.getField(image, "this\$0")))
        return arrayOf(object : Image.Plane() {
            override fun getRowStride() = 0
            override fun getPixelStride() = 0
            override fun getBuffer(): ByteBuffer = jpeg
        })
    }
}
