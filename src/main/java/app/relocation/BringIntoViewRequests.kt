/*
 * Holds requester nodes in a vector that starts with 16 slots, and passes one rect to each
 * registered node in index order. An empty vector returns at once.
 */
package app.relocation

import collection.ObjectVector
import geometry.Bounds
import scrolling.bringIntoView

class BringIntoViewRequests {

    val requests = ObjectVector(
        arrayOfNulls<BringIntoViewRequesterNode?>(16)
    )

    suspend fun bringIntoView(rect: Bounds) {
        val vector = requests
        val nodes = vector.content
        val count = vector.size
        if (count <= 0) return
        var i = 0
        do {
            (nodes[i] as BringIntoViewRequesterNode).bringIntoView(rect)
            i++
        } while (i < count)
    }
}
