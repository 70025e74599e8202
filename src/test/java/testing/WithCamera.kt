package testing

import local.stub.device.CameraStandIn
import local.stub.device.ShadowImageAnalysis
import local.stub.device.ShadowImageCapture
import local.stub.device.ShadowPreviewView
import local.stub.device.ShadowProcessCameraProvider
import local.stub.device.ShadowProcessCameraProviderCompanion
import local.stub.device.VideoEncoderStandIn
import org.junit.After
import org.robolectric.annotation.Config

/**
 * Base of test classes whose screens use the camera: applies the camera and video encoder
 * stand-ins of stubs/ (local.stub.device). A test puts its own picture in front of a lens with
 * CameraStandIn.show(CameraSelector.LENS_FACING_BACK or _FRONT, bitmap). Screens that animate forever
 * (the document guide frame) need ShadowChoreographer.setPaused(true) to let each pump end.
 */
@Config(
    shadows = [
        ShadowProcessCameraProviderCompanion::class, ShadowProcessCameraProvider::class, ShadowImageAnalysis::class,
        ShadowImageCapture::class, ShadowPreviewView::class, VideoEncoderStandIn::class,
    ],
    instrumentedPackages = [
        "androidx.camera.lifecycle.ProcessCameraProvider", "androidx.camera.core.ImageAnalysis",
        "androidx.camera.core.ImageCapture", "androidx.camera.view.PreviewView",
    ],
)
abstract class WithCamera {
    /** Cameras outlive a test in its sandbox: unbind them and take their pictures away. */
    @After
    fun resetCameras() = CameraStandIn.reset()
}
