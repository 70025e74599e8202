/*
 * Orders values by the strategy chosen with kind: sizes by pixel area, results of a shared
 * two-argument function, or class descriptors by the text of their names.
 */
package app.camera2

import android.util.Size
import app.compare.Comparisons
import app.desc.Descriptors
import app.order.OrderFunction
import app.ui.ClassDesc

class OrderComparator(@JvmField val kind: Int) : Comparator<Any?> {
    override fun compare(left: Any?, right: Any?): Int {
        return when (kind) {
            // Widening to Long keeps large areas from overflowing, e.g. 50000×50000 is 2.5
            // billion, above Int's maximum; 1920×1080 sorts before 3840×2160.
            0 -> Comparisons.compareValues(
                (left as Size).width.toLong() * left.height,
                (right as Size).width.toLong() * right.height
            )
            // The function's result must be a Number, and it is truncated to Int.
            1 -> (OrderFunction.INSTANCE.invoke(left, right) as Number).toInt()
            else -> Comparisons.compareValues(
                Descriptors.nameOf(left as ClassDesc).asText(),
                Descriptors.nameOf(right as ClassDesc).asText()
            )
        }
    }
}
