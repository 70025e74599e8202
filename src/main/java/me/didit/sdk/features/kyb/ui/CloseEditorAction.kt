package me.didit.sdk.features.kyb.ui

/** Closes the party editor sheet without persisting any changes. */
private class CloseEditorAction(
    private val showEditor: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    /**
     * Leaves keyPeople and editingIndex unchanged and only hides the sheet.
     */
    override fun invoke() { showEditor.value = false }
}
