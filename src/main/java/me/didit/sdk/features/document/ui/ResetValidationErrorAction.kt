/*
 * Callable that hides a validation error by setting its shared Compose flag to false when invoked.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.runtime.MutableState

internal class ResetValidationErrorAction(
    private val showValidationError: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        showValidationError.value = false
    }
}
