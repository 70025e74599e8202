/*
 * Adapts a shared Compose boolean state into a one-argument callback that forwards each value to
 * setCapturing.
 */
package me.didit.sdk.features.face.ui

import androidx.compose.runtime.MutableState

internal class RetrySetIsCapturing(
    private val isCapturingState: MutableState<Boolean>,
) : Function1<Boolean, Unit> {

    override fun invoke(value: Boolean) {
        setCapturing(isCapturingState, value)
    }
}
