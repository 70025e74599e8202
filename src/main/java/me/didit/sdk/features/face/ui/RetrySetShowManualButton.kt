/*
 * Adapts a shared Compose boolean state into a one-argument callback that forwards each value to
 * setManualButtonShown.
 */
package me.didit.sdk.features.face.ui

import androidx.compose.runtime.MutableState

internal class RetrySetShowManualButton(
    private val showManualButtonState: MutableState<Boolean>,
) : Function1<Boolean, Unit> {

    override fun invoke(value: Boolean) {
        setManualButtonShown(showManualButtonState, value)
    }
}
