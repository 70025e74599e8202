/*
 * Replays one w1_2.l call with its eight stored arguments when invoked as a (Composer, Int)
 * function, ignoring the incoming Int and setting bit 0 of the saved flags.
 */
package app.sign.di

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier

class TextFieldLambda(
    val modifier: Modifier,
    val enabled: Boolean,
    val readOnly: Boolean,
    val onClick: () -> Unit,
    val isError: Boolean,
    val label: String,
    val state: l0_2,
    val content: X0.i_2,
    val changedFlags: Int,
) : (Composer, Int) -> Unit {

    override fun invoke(p1: Composer, p2: Int) {
        val flags = updateChangedFlags(changedFlags or 1)
        w1_2.l(modifier, enabled, readOnly, onClick, isError, label, state, content, p1, flags)
    }
}
