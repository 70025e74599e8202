package me.didit.sdk.features.kyb.ui

import me.didit.sdk.models.kyb.KybKeyPersonInput

/** Forwards the selected existing person to the host callback. */
private class AddExistingPersonAction(
    private val onAddExisting: (KybKeyPersonInput) -> Unit,
    private val person: KybKeyPersonInput,
) : () -> Unit {
    /**
     * Forwards the person captured at construction, not the current selection.
     */
    override fun invoke() { onAddExisting(person) }
}
