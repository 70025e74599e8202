/*
 * Chooses a CONTROL_CAPTURE_INTENT override for a capture request, using device quirks read once
 * at construction. Capture type 3 gets PREVIEW when a preview-intent quirk allows it, and type 4
 * gets STILL_CAPTURE when the video-snapshot quirk is present.
 */
package app.camera.capture

import app.camera.core.CancelFrameCallback
import app.camera.pipe.ClickableHelper
import android.hardware.camera2.CaptureRequest
import androidx.camera.camera2.compat.quirk.CaptureIntentPreviewQuirk
import androidx.camera.camera2.compat.quirk.ImageCaptureFailedForVideoSnapshotQuirk

class CaptureIntentConfig(quirks: CancelFrameCallback) : CaptureRequestOverridesProvider {
    /**
     * True when at least one registered preview-intent quirk answers true from a(); false when
     * none are registered.
     */
    val previewIntentSupported = quirks.getQuirks(CaptureIntentPreviewQuirk::class.java).any { it.a() }
    val imageCaptureFailsForVideoSnapshot = quirks.containsQuirk(ImageCaptureFailedForVideoSnapshotQuirk::class.java)

    override fun getCaptureRequestOverrides(clickable: ClickableHelper?): Map<CaptureRequest.Key<*>, Any> {
        return when {
            clickable?.captureType == 3 && previewIntentSupported -> {
                mapOf(CaptureRequest.CONTROL_CAPTURE_INTENT to CaptureRequest.CONTROL_CAPTURE_INTENT_PREVIEW)
            }
            clickable?.captureType == 4 &&
                imageCaptureFailsForVideoSnapshot -> {
                    mapOf(CaptureRequest.CONTROL_CAPTURE_INTENT to CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE)
                }
            else -> {
                // A null helper, any other capture type, or a missing quirk leaves the request
                // unchanged.
                emptyMap()
            }
        }
    }
}
