package me.didit.sdk.features.document.ui

import androidx.compose.runtime.MutableState

/** Updates the password text state on every keystroke in the password field. */
@Suppress("ktlint:standard:function-naming")
internal fun PasswordFieldChangeAction(passwordFieldValue: MutableState<String>): (String) -> Unit =
    { password: String ->
        passwordFieldValue.value = password
    }
