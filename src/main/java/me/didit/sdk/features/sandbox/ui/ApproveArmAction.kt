/*
 * Wraps the arm call as a no-argument function value that always arms with the fixed status
 * "approve", passing its scope, state holders and onArmed to armAndClose.
 */
package me.didit.sdk.features.sandbox.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ApproveArmAction(
    private val scope: CoroutineScope,
    private val pendingSlugState: MutableState<String?>,
    private val armErrorState: MutableState<Boolean>,
    private val isArmingState: MutableState<Boolean>,
    private val onArmed: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Only the status is fixed here; every other argument is passed through exactly as it was
        // given to the constructor.
        armAndClose(
            scope = scope,
            pendingSlugState = pendingSlugState,
            armErrorState = armErrorState,
            isArmingState = isArmingState,
            onArmed = onArmed,
            status = "approve",
        )
    }
}
