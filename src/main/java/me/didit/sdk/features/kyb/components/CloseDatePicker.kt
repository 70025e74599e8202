/*
 * Callback that hides the date picker by setting the shared showDatePicker flag to false.
 */
package me.didit.sdk.features.kyb.components

import androidx.compose.runtime.MutableState

internal class CloseDatePicker(
    private val showDatePicker: MutableState<Boolean>
): () -> Unit {
    override fun invoke() {
        showDatePicker.value = false
    }
}
