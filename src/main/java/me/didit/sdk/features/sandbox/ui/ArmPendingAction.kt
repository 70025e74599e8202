/*
 * Wraps the arm call as a no-argument function value whose status is the slug pending at the
 * moment of the call. The slug is read from pendingSlugState at each call, not captured at
 * construction.
 */
package me.didit.sdk.features.sandbox.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ArmPendingAction(
    private val pendingSlugState: MutableState<String?>,
    private val scope: CoroutineScope,
    private val armErrorState: MutableState<Boolean>,
    private val isArmingState: MutableState<Boolean>,
    private val onArmed: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // When no slug is pending the call does nothing. Otherwise the slug read here becomes the
        // status passed to armAndClose.
        pendingSlugState.value?.let {
            armAndClose(
                scope = scope,
                pendingSlugState = pendingSlugState,
                armErrorState = armErrorState,
                isArmingState = isArmingState,
                onArmed = onArmed,
                status = it,
            )
        }
    }
}
