/*
 * Deferred update that returns a copy of the captured form state with notes replaced by it.
 */
package me.didit.sdk.features.kyb.components

internal class NotesUpdate(
    private val state: CompanyFormState,
    private val it: String
): () -> CompanyFormState {
    override fun invoke(): CompanyFormState {
        return state.copy(notes = it)
    }
}
