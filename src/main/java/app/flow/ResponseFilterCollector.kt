/*
 * Wraps a downstream FlowCollector and, per the mode fixed at construction, converts or filters
 * each value before passing it on. Mode 0 expects PackedBounds values, turns each non-empty one
 * into a TargetSize and drops empty ones. Any other mode expects WCResponse values and forwards
 * only those whose params is a ResponseParams. A value of the wrong type for the mode fails its
 * cast with a ClassCastException.
 */
package app.flow

import bounds.PackedBounds
import com.valtatix.android.internal.common.model.WCResponse
import kotlinx.coroutines.flow.FlowCollector
import params.ResponseParams
import sizing.Dimensions
import sizing.PixelDimension
import sizing.TargetSize

class ResponseFilterCollector(
  @JvmField val collector: FlowCollector<Any?>,
  @JvmField val mode: Int
) : FlowCollector<Any?> {

  override suspend fun emit(value: Any?) {
    when (mode) {
      // Turns packed bounds into a target size; empty bounds are skipped
      0 -> {
        val wrapperResult = value as PackedBounds
        val rawValue = wrapperResult.packed
        val responseResult: TargetSize? = if (PackedBounds.isEmpty(rawValue)) {
          null
        } else {
          // Each axis is checked on its own, so bounds that have only a height give
          // TargetSize(Dimensions.undefined, PixelDimension(height)).
          val width = if (PackedBounds.hasWidth(rawValue)) {
            PixelDimension(PackedBounds.width(rawValue))
          } else {
            Dimensions.undefined
          }
          val height = if (PackedBounds.hasHeight(rawValue)) {
            PixelDimension(PackedBounds.height(rawValue))
          } else {
            Dimensions.undefined
          }
          TargetSize(width, height)
        }
        // Empty bounds produce no emission, so downstream can receive fewer values than were
        // collected.
        if (responseResult != null) {
          collector.emit(responseResult)
        }
      }

      // Forwards only responses that carry the expected params type
      else -> {
        val wcResponse = value as WCResponse
        if (wcResponse.params is ResponseParams) {
          collector.emit(wcResponse)
        }
      }
    }
  }
}
