/*
 * Writes every edit of the password field into shared state, which the confirm action reads and
 * which cancel or confirm clears.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.runtime.MutableState

internal class PasswordChangeHandler(
    private val passwordText: MutableState<String>
) : (String) -> Unit {

    override fun invoke(it: String) {
        passwordText.value = it
    }
}
