/*
 * Acts as a composable callback that takes a Composer and a flags number, and draws one of three
 * contents chosen by kind: empty content for 0, default widget content for 1, and screen content
 * for any other kind. The flags number must be a Number, or the cast throws.
 */
package app.ui

import androidx.compose.runtime.B_2
import androidx.compose.runtime.Composer
import app.merge.SparseMerger
import app.screens.ScreenContent
import app.widgets.Widgets
import kotlin.jvm.internal.Lambda

class ScreenEffectLambda(i: Int, val kind: Int) : Lambda<Any?>(2), Function2<Any?, Any?, Any?> {

    override fun invoke(arg1: Any?, arg2: Any?): Any? {
        val runtime = arg1 as Composer
        (arg2 as Number).toInt()
        when (kind) {
            0 -> {
                SparseMerger.EmptyContent(runtime, B_2.z(1))
                return Unit
            }
            1 -> {
                Widgets.DefaultContent(runtime, B_2.z(1))
                return Unit
            }
            else -> {
                ScreenContent.Show(runtime, B_2.z(7))
                return Unit
            }
        }
    }
}
