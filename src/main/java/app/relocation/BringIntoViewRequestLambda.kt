/*
 * Suspends until a scroll container deals with a requested rect, by queuing a RelocationRequest
 * that holds the bounds provider and the continuation. A request with no rect, or one already
 * fully visible, returns at once without queuing. A new request is placed just after the newest
 * queued request whose rect contains it, or at the front if there is none. The container's
 * animation is then started if it is idle.
 */
package app.relocation

import geometry.Bounds
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import nodes.LayoutCoordinator
import scroll.RelocationRequest

internal class BringIntoViewRequestLambda(
    val requestBringer: BringIntoViewResponderNode,
    val coordinates: LayoutCoordinator,
    val block: () -> Bounds?
) {

    suspend operator fun invoke() {

        val node = requestBringer
        val scrollContent = node.scrollContent
        val boundsProvider = RequestBoundsProvider(node, coordinates, block)

        // Nothing to do without a rect or when it is already fully visible.
        val currentRect = boundsProvider.invoke() as Bounds?
        if (currentRect == null || scrollContent.isFullyVisible(currentRect, scrollContent.viewportSize)) {
            return
        }

        // Suspends until the continuation is resumed or cancelled. The rect is read again here,
        // and a null result resumes at once without touching the queue.
        suspendCancellableCoroutine<Unit> { cont ->

            val request = RelocationRequest(boundsProvider, cont)
            val queue = scrollContent.requestQueue
            val requests = queue.a

            val requestRect = boundsProvider.invoke() as Bounds?
            if (requestRect == null) {
                cont.resume(Unit)
                return@suspendCancellableCoroutine
            }

            // Cancelling the caller drops its request, so the queue keeps no entries whose
            // continuation is already dead.
            cont.invokeOnCancellation { requests.remove(request) }

            // Walks the queue from the last entry down to index 0 and skips entries whose provider
            // now returns null. Example: with one queued rect (0,0,100,100) and a new rect
            // (10,10,20,20), the intersection equals the new rect, so the new request is inserted
            // at index 1, after the rect that contains it.
            var i = requests.size - 1
            var inserted = false

            if (i >= 0) {
                do {
                    val entry = requests.content[i]
                    val otherRect = (entry as RelocationRequest).currentBounds.invoke() as Bounds?

                    if (otherRect != null) {
                        val intersection = requestRect.intersect(otherRect)

                        // Queue right after a request whose rect contains this one.
                        if (intersection == requestRect) {
                            requests.add(i + 1, request)
                            inserted = true
                            break
                        }

                        if (intersection != otherRect) {
                            val cause = CancellationException(
                                "bringIntoView call interrupted by a newer, "
                                        + "non-overlapping call"
                            )
                            var last = requests.size - 1
                            if (last <= i) {
                                while (true) {
                                    (requests.content[i] as RelocationRequest).continuation.cancel(cause)
                                    if (last == i) {
                                        break
                                    }
                                    last++
                                }
                            }
                        }
                    }

                    if (i == 0) {
                        break
                    }
                    i--
                } while (true)
            }

            // No queued rect contains the new one, so it goes to the front of the queue.
            if (!inserted) {
                requests.add(0, request)
            }
            // A running animation is not restarted; only an idle container is started here.
            if (!scrollContent.isAnimationRunning) {
                scrollContent.launchAnimation()
            }
        }
    }
}
