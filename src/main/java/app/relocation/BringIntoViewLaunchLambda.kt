/*
 * Launches two coroutines in the given scope: one queues a relocation request for the block's
 * bounds, the other asks an ancestor responder to bring the node into view. Only the second job is
 * returned.
 */
package app.relocation

import geometry.Bounds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import nodes.LayoutCoordinator

internal class BringIntoViewLaunchLambda(
    val scope: CoroutineScope,
    val requestBringer: BringIntoViewResponderNode,
    val coordinates: LayoutCoordinator,
    val block: () -> Bounds?,
    val responder: BringIntoViewThunk,
) {

    fun run() :Job{

        scope.launch {
            with(scope){
                this.run {BringIntoViewRequestLambda(requestBringer, coordinates, block).invoke() }
            }
        }
        return scope.launch {
            BringIntoViewResponderLambda(requestBringer, responder).invoke()
        }
    }
}
