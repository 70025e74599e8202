/*
 * Same steps as the name field action: hide any keyboard controller, then call i_2.a.
 */
package me.didit.sdk.features.kyb.ui

import B1.Y1_2
import B1.t1_2
import g1.i_2

internal class CompanySearchScreen5_2_7(
    private val keyboardController: Y1_2?,
    private val focusManager: i_2
) : () -> Unit {
    override fun invoke() { keyboardController?.let { (it as t1_2).a() }; i_2.a(focusManager) }
}
