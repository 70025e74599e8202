package me.didit.sdk.features.kyb.ui

import B1.Y1_2
import B1.t1_2
import g1.i_2
import h1.b_2

/**
 * Tapping anywhere outside the text fields drops focus from whichever field
 * is active and dismisses the keyboard.
 */
internal class CompanySearchScreen4_1(
    private val focusManager: i_2,
    private val keyboardController: Y1_2?
) : (b_2) -> Unit {
    override fun invoke(offset: b_2) {
        i_2.a(focusManager)
        // The controller may be null; in that case only focus is cleared.
        keyboardController?.let { (it as t1_2).a() }
    }
}
