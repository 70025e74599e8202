/*
 * Wraps the arm call as a one-argument function value, so the caller supplies the status. Scope,
 * state holders and onArmed go to armAndClose unchanged.
 */
package me.didit.sdk.features.sandbox.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ArmWithStatusAction(
    private val scope: CoroutineScope,
    private val pendingSlugState: MutableState<String?>,
    private val armErrorState: MutableState<Boolean>,
    private val isArmingState: MutableState<Boolean>,
    private val onArmed: (String) -> Unit,
) : (String) -> Unit {
    /**
     * No check is made on status, so an empty or unknown string is passed on as given.
     */
    override fun invoke(status: String) {
        armAndClose(
            scope = scope,
            pendingSlugState = pendingSlugState,
            armErrorState = armErrorState,
            isArmingState = isArmingState,
            onArmed = onArmed,
            status = status,
        )
    }
}
