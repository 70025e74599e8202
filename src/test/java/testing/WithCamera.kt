package testing

import local.stub.device.ShadowImageAnalysis
import local.stub.device.ShadowImageCapture
import local.stub.device.ShadowPreviewView
import local.stub.device.ShadowProcessCameraProvider
import local.stub.device.ShadowProcessCameraProviderCompanion
import local.stub.device.VideoEncoderStandIn
import org.robolectric.annotation.Config

/**
 * Base of test classes whose screens use the camera: applies the camera and video encoder
 * stand-ins of stubs/ (local.stub.device). A test puts its own picture in front of a lens with
 * CameraStandIn.show(CameraSelector.LENS_FACING_BACK or _FRONT, bitmap).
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
abstract class WithCamera
