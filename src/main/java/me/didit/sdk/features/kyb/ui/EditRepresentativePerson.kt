/*
 * Callback that opens the editor on an existing representative: it resets the invalid-party index,
 * then passes the person's position from indexOfParty, the section and the shared editor states to
 * openEditEditor.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import me.didit.sdk.features.kyb.components.PartySection
import me.didit.sdk.models.kyb.KybKeyPersonInput

internal class EditRepresentativePerson(
    private val invalidPartyIndex: MutableState<Int>,
    private val keyPeople: SnapshotStateList<KybKeyPersonInput>,
    private val editingIndex: MutableState<Int>,
    private val editorSection: MutableState<PartySection?>,
    private val showEditor: MutableState<Boolean>,
) : (KybKeyPersonInput) -> Unit {
    override fun invoke(person: KybKeyPersonInput) {
        // The reset runs before the editor opens, so no earlier invalid-party index is still set
        // while this person is edited.
        invalidPartyIndex.value = -1
        editingIndex.openEditEditor(
            editorSection = editorSection,
            shouldShowEditor = showEditor,
            sourceIndex = keyPeople.indexOfParty(person),
            section = PartySection.REPRESENTATIVE,
        )
    }
}
