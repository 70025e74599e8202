/*
 * Stores every argument of one value-based text field call and, when invoked with a composer and a
 * change mask, passes all of them unchanged to TextFieldCore.valueTextField. The constructor's
 * last parameter is not kept, and the mask given to invoke is not forwarded.
 */
package app.compose.layout

import androidx.compose.runtime.B_2
import androidx.compose.runtime.m
import app.codec.TextStyleSpec
import app.content.ComposableContent
import app.graphics.SolidColorFill
import app.input.FieldValue
import app.input.VisualTransform
import events.EventBus
import app.modifier.UiModifier
import kotlin.jvm.internal.t_2

// 재구성 시 TextFieldCore.valueTextField(...) 를 같은 인자로 다시 호출한다.
class BasicTextFieldLambda(@JvmField val value: FieldValue, @JvmField val onValueChange: Function1<*, *>, @JvmField val modifier: UiModifier, @JvmField val enabled: Boolean, @JvmField val textStyle: TextStyleSpec, @JvmField val keyboardActions: A0_2, @JvmField val keyboardOptions: z0_2, @JvmField val singleLine: Boolean, @JvmField val minLines: Int, @JvmField val maxLines: Int, @JvmField val visualTransformation: VisualTransform, @JvmField val onTextLayout: Function1<*, *>, @JvmField val interactionSource: EventBus, @JvmField val cursorBrush: SolidColorFill, @JvmField val decorationBox: ComposableContent?, changed: Int) : t_2<Any?>(2), Function2<Any?, Any?, Any?> {
    override operator fun invoke(composerArg: Any?, changedArg: Any?): Any? {
        val c = composerArg as m
        (changedArg as Number).toInt()
        // The flag value is always B_2.z(1), whatever mask the caller passed. A replay therefore
        // never depends on the caller's change bits.
        val flags = B_2.z(1)
        TextFieldCore.valueTextField(value, onValueChange, modifier, enabled, textStyle, keyboardActions, keyboardOptions, singleLine, minLines, maxLines, visualTransformation, onTextLayout, interactionSource, cursorBrush, decorationBox, c, flags)
        return Unit
    }
}
