/*
 * Captures every argument of a string-based text field call, including three caller masks, and
 * replays them to TextFieldCore.stringTextField when invoked with a composer. The mask passed to
 * invoke is only checked as a Number and is not forwarded.
 */
package app.compose.layout

import androidx.compose.runtime.B_2
import androidx.compose.runtime.m
import app.codec.TextStyleSpec
import app.function.TriFunction
import app.graphics.ColorFill
import app.input.VisualTransform
import events.EventBus
import app.modifier.UiModifier
import kotlin.jvm.internal.t_2

// 재구성 시 TextFieldCore.stringTextField(...) 를 같은 인자로 다시 호출한다.
class TextFieldWrapperLambda(@JvmField val text: String, @JvmField val onValueChange: Function1<*, *>, @JvmField val modifier: UiModifier, @JvmField val enabled: Boolean, @JvmField val textStyle: TextStyleSpec, @JvmField val keyboardActions: A0_2, @JvmField val keyboardOptions: z0_2, @JvmField val singleLine: Boolean, @JvmField val minLines: Int, @JvmField val maxLines: Int, @JvmField val visualTransformation: VisualTransform, @JvmField val onTextLayout: Function1<*, *>, @JvmField val interactionSource: EventBus?, @JvmField val cursorBrush: ColorFill, @JvmField val decorationBox: TriFunction?, @JvmField val changed: Int, @JvmField val changed1: Int, @JvmField val defaults: Int) : t_2<Any?>(2), Function2<Any?, Any?, Any?> {
    override operator fun invoke(composerArg: Any?, changedArg: Any?): Any? {
        val c = composerArg as m
        (changedArg as Number).toInt()
        // Only the first mask gets its low bit set. For example, changed = 6 becomes 7, while
        // changed1 goes through B_2.z as is.
        val flags = B_2.z(changed or 1)
        val flags1 = B_2.z(changed1)
        // Defaults are forwarded without change, so the replay uses the same default-argument
        // choices as the first call.
        val defaultFlags = defaults
        TextFieldCore.stringTextField(text, onValueChange, modifier, enabled, textStyle, keyboardActions, keyboardOptions, singleLine, minLines, maxLines, visualTransformation, onTextLayout, interactionSource, cursorBrush, decorationBox, c, flags, flags1, defaultFlags)
        return Unit
    }
}
