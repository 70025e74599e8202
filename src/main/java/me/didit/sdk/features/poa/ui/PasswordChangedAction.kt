/*
 * Copies each text-field edit into the shared password state, which SubmitPasswordAction later
 * reads and clears.
 */
package me.didit.sdk.features.poa.ui

import androidx.compose.runtime.MutableState

internal class PasswordChangedAction(
    public val passwordFieldValueDelegate: MutableState<String>
) : (String) -> Unit {
  public override operator fun invoke(it: String) {
    passwordFieldValueDelegate.value = it
  }
}
