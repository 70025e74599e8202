/*
 * Stand-in for the device's H.264 video encoder fed through an input surface (MediaCodec's
 * createInputSurface and signalEndOfInputStream), which Robolectric's MediaCodec shadow lacks: it
 * has buffer-fed codecs only. A Robolectric shadow of MediaCodec that extends Robolectric's own.
 * Each frame drawn on the input surface (the bitmap drawn on its canvas, as the SDK's video
 * recorder draws it) comes out as one sample: that frame as a JPEG; the end of the input stream
 * comes out as the end-of-stream buffer. Robolectric's MediaMuxer writes the samples to the file.
 * testing.WithCamera applies it to a test class.
 */
package local.stub.device

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.media.MediaCodec
import android.media.MediaFormat
import android.view.Surface
import java.io.ByteArrayOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec

@Implements(MediaCodec::class)
class VideoEncoderStandIn : ShadowMediaCodec() {
    private var frames = 0L

    @Implementation
    override fun __constructor__(name: String, nameIsType: Boolean, encoder: Boolean) {
        // Frames are whole JPEGs, larger than the default fake codec's buffers.
        if (encoder && nameIsType && name == MediaFormat.MIMETYPE_VIDEO_AVC) {
            addEncoder(name, CodecConfig(BUFFER_SIZE, BUFFER_SIZE) { input, output -> output.put(input) })
        }
        super.__constructor__(name, nameIsType, encoder)
    }

    @Implementation
    fun createInputSurface(): Surface = InputSurface()

    @Implementation
    fun signalEndOfInputStream() {
        queue(ByteArray(0), MediaCodec.BUFFER_FLAG_END_OF_STREAM)
    }

    /** Queues [sample] as the next input buffer; a frame with no free buffer is dropped, as a busy encoder drops it. */
    private fun queue(sample: ByteArray, flags: Int) {
        val index = native_dequeueInputBuffer(0)
        if (index < 0) return
        getBuffer(true, index).apply { clear(); put(sample) }
        native_queueInputBuffer(index, 0, sample.size, frames++ * 1_000_000L / 15, flags)
    }

    private inner class InputSurface : Surface() {
        override fun lockCanvas(inOutDirty: Rect?): Canvas = FrameCanvas()

        override fun unlockCanvasAndPost(canvas: Canvas) {
            val frame = (canvas as? FrameCanvas)?.frame ?: return
            queue(ByteArrayOutputStream().also { frame.compress(Bitmap.CompressFormat.JPEG, 50, it) }.toByteArray(), 0)
        }
    }

    /** Keeps the bitmap drawn on it: the frame. */
    private class FrameCanvas : Canvas() {
        var frame: Bitmap? = null

        override fun drawBitmap(bitmap: Bitmap, src: Rect?, dst: Rect, paint: Paint?) {
            frame = bitmap
        }
    }

    private companion object {
        const val BUFFER_SIZE = 1 shl 20
    }
}
