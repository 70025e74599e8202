/*
 * Each of the four callbacks swaps the shared AtomicReference to null before closing what it held,
 * so the CloseableList is closed at most once even when several callbacks fire or race on
 * different threads.
 */
package camera

import capture.AbortedRequest
import capture.CaptureCallback
import capture.RequestFailure
import capture.RequestMetadata
import resources.CloseableList
import results.CaptureResult
import java.util.concurrent.atomic.AtomicReference

/** Closes the pending resource on whichever of these capture callbacks fires first. */
internal class CaptureSessionCloser(
    private val pendingCloseable: AtomicReference<CloseableList?>,
) : CaptureCallback {
    override fun onCaptureStarted(
        requestMetadata: RequestMetadata,
        timestamp: Long,
        totalCaptureResult: CaptureResult,
    ) {
        // Later callbacks get null from getAndSet and skip close entirely.
        pendingCloseable.getAndSet(null)?.close()
    }

    override fun onCaptureSequenceAborted(request: AbortedRequest) {
        pendingCloseable.getAndSet(null)?.close()
    }

    override fun onCaptureProgressed(requestMetadata: RequestMetadata, timestamp: Long, result: CaptureResult) {
        pendingCloseable.getAndSet(null)?.close()
    }

    override fun onCaptureFailed(requestMetadata: RequestMetadata, timestamp: Long, requestFailure: RequestFailure) {
        pendingCloseable.getAndSet(null)?.close()
    }
}
