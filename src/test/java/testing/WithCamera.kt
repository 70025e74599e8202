package testing

import local.stub.device.CameraStandIn
import local.stub.device.ShadowImageAnalysis
import local.stub.device.ShadowImageCapture
import local.stub.device.ShadowPreviewView
import local.stub.device.ShadowProcessCameraProvider
import local.stub.device.ShadowProcessCameraProviderCompanion
import local.stub.device.ShadowStillCaptureSession
import local.stub.device.ShadowStillImage
import local.stub.device.ShadowStillImageReader
import local.stub.device.VideoEncoderStandIn
import android.Manifest
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Base of test classes whose screens use the camera: applies the camera and video encoder
 * stand-ins of stubs/ (local.stub.device). A test puts its own picture in front of a lens with
 * CameraStandIn.show(CameraSelector.LENS_FACING_BACK or _FRONT, bitmap); camera2 lists the front
 * lens. The camera permission is granted, and frames follow the looper's clock (the capture screens
 * animate forever).
 */
@Config(
    shadows = [
        ShadowProcessCameraProviderCompanion::class, ShadowProcessCameraProvider::class, ShadowImageAnalysis::class,
        ShadowImageCapture::class, ShadowPreviewView::class, VideoEncoderStandIn::class,
        ShadowStillCaptureSession::class, ShadowStillImageReader::class, ShadowStillImage::class,
    ],
    instrumentedPackages = [
        "androidx.camera.lifecycle.ProcessCameraProvider", "androidx.camera.core.ImageAnalysis",
        "androidx.camera.core.ImageCapture", "androidx.camera.view.PreviewView",
    ],
)
abstract class WithCamera {
    @Before
    fun grantCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        CameraStandIn.addCamera2FrontLens(RuntimeEnvironment.getApplication())
        framesOnTheLooperClock()
    }

    /** Cameras outlive a test in its sandbox: unbind them and take their pictures away. */
    @After
    fun resetCameras() = CameraStandIn.reset()
}
