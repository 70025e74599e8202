/*
 * Replays a TextDimens.provideStyle call with the stored color, text style, content and maxLines,
 * ignoring both the incoming Int and the constructor's changed value.
 */
package app.sign.di

import androidx.compose.runtime.B_2
import androidx.compose.runtime.Composer
import app.codec.TextStyle

class LabelLambda(
    val color: Long,
    val textStyle: TextStyle,
    val content: Function2<Composer, Int, Unit>,
    changed: Int,
    val maxLines: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        TextDimens.provideStyle(color, textStyle, content, p1, B_2.z(1), maxLines)
    }
}
