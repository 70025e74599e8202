/*
 * Orders views top to bottom by their cached bounds and breaks ties by the bottom edge; a view
 * compared with itself gives 0.
 */
package app.dispatch

import android.graphics.Rect
import android.view.View
import java.util.Comparator

class ViewTopComparator : Comparator<Any?> {
    override fun compare(first: Any?, second: Any?): Int {
        val view1 = first as View
        val view2 = second as View
        return when {
            view1 == view2 -> 0
            else -> {
                val comparator = ViewOrdering.viewBounds
                // Both views must be present in viewBounds, or the !! throws.
                val rect1 = comparator.get(view1)!! as Rect
                val rect2 = comparator.get(view2)!! as Rect
                val toInt = rect1.top - rect2.top
                if (toInt == 0) {
                    // For example, tops both 0 with bottoms 50 and 80 give -30, so the shorter
                    // view comes first.
                    rect1.bottom - rect2.bottom
                } else {
                    toInt
                }
            }
        }
    }
}
