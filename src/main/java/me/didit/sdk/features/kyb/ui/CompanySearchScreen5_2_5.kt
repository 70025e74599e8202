/*
 * Hides the keyboard when a controller exists, then calls i_2.a with focusManager.
 */
package me.didit.sdk.features.kyb.ui

import B1.Y1_2
import B1.t1_2
import g1.i_2

internal class CompanySearchScreen5_2_5(
    private val keyboardController: Y1_2?,
    private val focusManager: i_2
) : () -> Unit {
    override fun invoke() { keyboardController?.let { (it as t1_2).a() }; i_2.a(focusManager) }
}
