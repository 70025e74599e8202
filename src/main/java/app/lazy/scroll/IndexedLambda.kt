/*
 * Runs one of two actions chosen by kind: queueing prefetch requests for the indices offset and
 * offset + 1 of a GridScrollState, or binding a nullable string at a SQLite parameter position
 * derived from offset.
 */
package app.lazy.scroll

import androidx.compose.foundation.lazy.layout.U_2
import androidx.compose.foundation.lazy.layout.X_2
import androidx.compose.foundation.lazy.layout.h0_2
import kotlin.jvm.internal.Lambda
import snapshots.SnapshotHelpers
import sqlite.SqliteProgram

public class IndexedLambda(
  @JvmField val offset: Int,
  @JvmField val kind: Int,
  @JvmField val target: Any?,
) : Lambda<Any?>(1), Function1<Any?, Any?> {
  override fun invoke(p0: Any?): Any? {
    when (kind) {
      0 -> {
        val result = p0 as U_2
        val strategy = (target as GridScrollState).prefetchStrategy
        // Leave a non-observable snapshot scope immediately, restoring the previous read observer
        val snapshot = SnapshotHelpers.current()
        val readObserver = snapshot?.readObserver()
        SnapshotHelpers.restoreNonObservable(snapshot, SnapshotHelpers.enterNonObservable(snapshot), readObserver)
        // Covers the two indices offset and offset + 1. A request is added only when the handle
        // provider is non-null, so otherwise nothing is queued.
        for (index in this.offset..this.offset + 2 - 1) {
          val constraints = X_2.a
          val prefetchState = result.b
          val handleProvider = prefetchState.c
          if (handleProvider != null) {
            result.a.add(h0_2(handleProvider, index, constraints, prefetchState.b))
          }
        }
        return Unit
      }
      else -> {
        val it = p0 as SqliteProgram
        // SQLite parameter indices start at 1, so offset 0 binds parameter 1, and a null target
        // binds SQL NULL.
        val localOffset = this.offset + 1
        val currentString = this.target as String?
        if (currentString == null) {
          it.bindNull(localOffset)
        } else {
          it.bindString(localOffset, currentString)
        }
      }
    }
    return Unit
  }
}
