package me.didit.sdk.features.document.ui

import androidx.compose.runtime.MutableState

/** Resets every piece of PDF-password-related state used by the modal. */
@Suppress("ktlint:standard:function-naming")
internal fun ClearPasswordStateAction(
    showPdfPasswordModal: MutableState<Boolean>,
    pendingPdfData: MutableState<ByteArray?>,
    pendingPdfPassword: MutableState<String?>,
    isApiPasswordError: MutableState<Boolean>,
    passwordFieldValue: MutableState<String>,
): () -> Unit = {
    showPdfPasswordModal.value = false
    pendingPdfData.value = null
    pendingPdfPassword.value = null
    isApiPasswordError.value = false
    passwordFieldValue.value = ""
}
