/*
 * Callback that appends whatever clonePartyForSection returns for the given person and the UBO
 * section to the end of the shared keyPeople list.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import me.didit.sdk.features.kyb.components.PartySection
import me.didit.sdk.models.kyb.KybKeyPersonInput

internal class CloneUboParty(
    private val keyPeople: SnapshotStateList<KybKeyPersonInput>,
) : (KybKeyPersonInput) -> Unit {
    override fun invoke(person: KybKeyPersonInput) {
        // Adding to a SnapshotStateList lets Compose readers of keyPeople see the new entry and
        // recompose.
        keyPeople.add(person.clonePartyForSection(PartySection.UBO))
    }
}
