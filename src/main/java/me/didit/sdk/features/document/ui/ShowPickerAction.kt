package me.didit.sdk.features.document.ui

import androidx.compose.runtime.MutableState

/** Opens the picker dialog. */
@Suppress("ktlint:standard:function-naming")
internal fun ShowPickerAction(showPickerDialog: MutableState<Boolean>): () -> Unit =
    {
        showPickerDialog.value = true
    }
