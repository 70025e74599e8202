/*
 * Callback that removes a representative by delegating to handleRemove on keyPeople, with the
 * person, the section, the shared removed-sections set, the invalid-party index state and two
 * enabled flags.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import me.didit.sdk.features.kyb.components.PartySection
import me.didit.sdk.models.kyb.KybKeyPersonInput

internal class RemoveRepresentativePerson(
    private val keyPeople: SnapshotStateList<KybKeyPersonInput>,
    private val removedPartySections: MutableSet<PartySection>,
    private val uboEnabled: Boolean,
    private val shareholderEnabled: Boolean,
    private val invalidPartyIndex: MutableState<Int>,
) : (KybKeyPersonInput) -> Unit {
    override fun invoke(person: KybKeyPersonInput) {
        keyPeople.handleRemove(
            removedPartySections = removedPartySections,
            uboEnabled = uboEnabled,
            shareholderEnabled = shareholderEnabled,
            invalidPartyIndex = invalidPartyIndex,
            person = person,
            section = PartySection.REPRESENTATIVE,
        )
    }
}
