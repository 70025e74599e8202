/*
 * Holds every argument of one r2.b call, plus its two flag words and defaults, and replays that
 * call when invoked as a (Composer, Int) function.
 */
package app.sign.di

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier

class InputFieldLambda(
    val text: String,
    val onValueChange: (String) -> Unit,
    val modifier: Modifier,
    val enabled: Boolean,
    val textStyle: L1.n0_2,
    val placeholder: Function2<*, *, *>,
    val leadingIcon: Function2<*, *, *>,
    val trailingIcon: Function2<*, *, *>,
    val visualTransformation: Q1.P_2,
    val colors: E0.A0_2,
    val interactionSource: E0.z0_2,
    val singleLine: Boolean,
    val maxLines: Int,
    val minLines: Int,
    val shape: x0.k_2,
    val border: i1.Y_2,
    val keyboardOptions: K3_2,
    val changedFlags: Int,
    val changedFlags2: Int,
    val defaults: Int,
) : (Composer, Int) -> Unit {

    /**
     * The incoming Int is ignored. Bit 0 is set on the first flag word only; the second goes
     * through updateChangedFlags as stored, and defaults is forwarded untouched.
     */
    override fun invoke(p1: Composer, p2: Int) {
        val flags = updateChangedFlags(changedFlags or 1)
        val flags2 = updateChangedFlags(changedFlags2)
        val defaults = this.defaults
        r2.b(
            text,
            onValueChange,
            modifier,
            enabled,
            textStyle,
            placeholder,
            leadingIcon,
            trailingIcon,
            visualTransformation,
            colors,
            interactionSource,
            singleLine,
            maxLines,
            minLines,
            shape,
            border,
            keyboardOptions,
            p1,
            flags,
            flags2,
            defaults,
        )
    }
}
