/*
 * For kind 0, tests whether a view's id equals viewId; for any other kind, reads the number and
 * returns viewId.
 */
package app.dispatch

import android.view.View
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

class ViewIdPredicate(val viewId: Int, val kind: Int) : Lambda<Any?>(1), Function1<Any?, Any?> {
    override fun invoke(value: Any?): Any? =
        when (kind) {
    0 -> (value as View).id == viewId
    else -> {
        (value as Number).toInt()
        viewId
    }
        }
}
