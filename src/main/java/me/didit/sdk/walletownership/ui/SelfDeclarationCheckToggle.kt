/*
 * Turns flipping a boolean state into a no-argument callback, inverting the value on each call.
 */
package me.didit.sdk.walletownership.ui

import androidx.compose.runtime.MutableState

internal class SelfDeclarationCheckToggle(
    private val checkedDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        checkedDelegate.value = !checkedDelegate.value
    }
}
