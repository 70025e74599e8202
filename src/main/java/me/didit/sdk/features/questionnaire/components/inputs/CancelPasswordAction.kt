/*
 * Closes the password dialog and empties the typed password; the pending file fields stay as they
 * are until the next result overwrites them.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.runtime.MutableState

internal class CancelPasswordAction(
    private val showPasswordDialog: MutableState<Boolean>,
    private val passwordText: MutableState<String>
) : () -> Unit {

    override fun invoke() {
        showPasswordDialog.value = false
        passwordText.value = ""
    }
}
