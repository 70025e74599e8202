/*
 * Provides two orderings picked by kind. Kind 0 orders views by the left edge of their cached
 * bounds, then by the right edge, with both differences scaled by a shared direction sign. Any
 * other kind orders byte arrays by length first and then byte by byte.
 */
package app.dispatch

import android.graphics.Rect
import android.view.View
import java.util.Comparator

class SwitchComparator(val kind: Int) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return when (kind) {
    0 -> {
        val view1 = a as View
        val view2 = b as View
        when {
            view1 == view2 -> 0
            else -> {
                val comparator = ViewOrdering.viewBounds
                // Both views need an entry in viewBounds; a missing one throws at the !!.
                val rect1 = comparator.get(view1)!! as Rect
                val rect2 = comparator.get(view2)!! as Rect
                val toInt = rect1.left - rect2.left
                // For example, left edges 10 and 30 give -20, which is then multiplied by
                // directionSign; a sign of -1 reverses the order.
                if (toInt == 0) {
                    (rect1.right - rect2.right) * ViewOrdering.directionSign
                } else {
                    ViewOrdering.directionSign * toInt
                }
            }
        }
    }
    else -> {
        val byteArray = a as ByteArray
        val byteArray2 = b as ByteArray
        when {
            // Shorter arrays sort first whatever their contents. Equal lengths compare the first
            // differing byte as a signed value, so -1 sorts before 1.
            byteArray.size == byteArray2.size -> {
                for (i in byteArray.indices) {
                    val toInt = byteArray[i]
                    val i2 = byteArray2[i]
                    if (toInt != i2) {
                        return toInt - i2
                    }
                }
                0
            }
            else -> byteArray.size - byteArray2.size
        }
    }
        }
    }
}
