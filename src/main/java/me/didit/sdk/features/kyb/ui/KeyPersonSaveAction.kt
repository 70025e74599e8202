/*
 * Stores a party returned by the editor in the shared list and hides the editor sheet.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.snapshots.SnapshotStateList

import me.didit.sdk.models.kyb.KybKeyPersonInput

/** Saves the edited/created party into [keyPeople] and closes the editor sheet. */
private class KeyPersonSaveAction(
    private val keyPeople: SnapshotStateList<KybKeyPersonInput>,
    private val editingIndex: androidx.compose.runtime.MutableState<Int>,
    private val showEditor: androidx.compose.runtime.MutableState<Boolean>,
) : (KybKeyPersonInput) -> Unit {
    override fun invoke(person: KybKeyPersonInput) {
        // An editingIndex of 0 or more replaces the party at that position. A negative value, such
        // as -1, marks a new party, which is appended to the end.
        if (editingIndex.value >= 0) {
            keyPeople[editingIndex.value] = person
        } else {
            keyPeople.add(person)
        }
        showEditor.value = false
    }
}
