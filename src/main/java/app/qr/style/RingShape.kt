/*
 * Builds a square ring path for a module of the given size, one seventh of the size thick. Both
 * the outer and inner squares round their corners at 45% of their own side, and neighbors never
 * change the result.
 */
package app.qr.style

import qrmodel.QrShape
import qrgrid.Neighbors

import android.graphics.Path
import android.graphics.RectF

/** Rounded square ring: the outer rounded square minus an inset rounded square. */
object RingShape : QrShape {
    override fun createPath(size: Float, neighbors: Neighbors): Path {
        // For size 70, ringSize is 10, so the inner square spans 10 to 60.
        val ringSize = size / 7f * 1f
        val outerCorner = size * 0.45f
        // The inner radius scales with the inner side: for size 70, it is 50 × 0.45 = 22.5,
        // against 31.5 outside.
        val innerCorner = (size - 2 * ringSize) * 0.45f

        val outer = Path().apply {
            addRoundRect(
                RectF(0f, 0f, size, size),
                floatArrayOf(
                    outerCorner, outerCorner,
                    outerCorner, outerCorner,
                    outerCorner, outerCorner,
                    outerCorner, outerCorner
                ),
                Path.Direction.CW
            )
        }

        val inner = Path().apply {
            addRoundRect(
                RectF(ringSize, ringSize, size - ringSize, size - ringSize),
                floatArrayOf(
                    innerCorner, innerCorner,
                    innerCorner, innerCorner,
                    innerCorner, innerCorner,
                    innerCorner, innerCorner
                ),
                Path.Direction.CCW
            )
        }

        // The outer path is copied, so the difference is written into a new path and outer itself
        // stays whole.
        val ring = Path(outer)
        ring.op(inner, Path.Op.DIFFERENCE)
        return ring
    }
}
