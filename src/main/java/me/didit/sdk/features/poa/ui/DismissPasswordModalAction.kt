/*
 * Closes the PDF password modal and resets every piece of state it owns: the pending bytes, the
 * pending password, the API-error flag and the text field.
 */
package me.didit.sdk.features.poa.ui

import androidx.compose.runtime.MutableState

internal class DismissPasswordModalAction(
    private val showPdfPasswordModalDelegate: MutableState<Boolean>,
    private val pendingPdfDataDelegate: MutableState<ByteArray?>,
    private val pendingPdfPasswordDelegate: MutableState<String?>,
    private val isApiPasswordErrorDelegate: MutableState<Boolean>,
    private val passwordFieldValueDelegate: MutableState<String>
) : Function0<Unit> {
  public override operator fun invoke() {
    showPdfPasswordModalDelegate.value = false
    pendingPdfDataDelegate.value = null
    // Clearing the pending password here means a later UploadDocumentAction sends no password.
    pendingPdfPasswordDelegate.value = null
    isApiPasswordErrorDelegate.value = false
    // An emptied field means a reopened modal starts blank.
    passwordFieldValueDelegate.value = ""
  }
}
