/*
 * A one-argument function object whose mode is fixed when it is built. Modes 0 and 1 both cast the
 * argument to IndexedNode and return its value at the stored index. Mode 2 is set by the
 * PrefetchOwner constructor and adds prefetch entries for index and index + 1 to the argument's
 * list.
 */
package app.dispatch

import kotlin.jvm.internal.Lambda
import nodes.IndexedNode
import prefetch.PrefetchOwner
import snapshots.SnapshotSupport

class ItemPrefetchLambda : Lambda<Any?>, Function1<Any?, Any?> {
  val mode: Int
  val index: Int

  constructor(index: Int, mode: Int) : super(1) { this.mode = mode; this.index = index }
  constructor(owner: PrefetchOwner?, index: Int) : super(1) { mode = 2; this.index = index }

  override fun invoke(p: Any?): Any? = when (mode) {
    0 -> (p as IndexedNode).valueAt(index)
    1 -> (p as IndexedNode).valueAt(index)
    // Queues prefetch requests for the item at index and the one after it.
    else -> {
      val p = p as androidx.compose.foundation.lazy.layout.U_2
      val snapshot = SnapshotSupport.current()
      val prev = snapshot?.observer()
      SnapshotSupport.restore(snapshot, SnapshotSupport.enterNonObservable(snapshot), prev)
      // Offset takes the values 0 and 1, so for index 4 entries are planned for items 4 and 5.
      // When the tracker is null, no entry is added for that offset.
      for (offset in 0 until 2) {
        val plannedIndex = index + offset
        val contentType = androidx.compose.foundation.lazy.layout.X_2.a
        val state = p.b
        val tracker = state.c
        if (tracker != null) {
          p.a.add(
              androidx.compose.foundation.lazy.layout.h0_2(
                  tracker, plannedIndex, contentType, state.b))
        }
      }
      Unit
    }
  }
}
