/*
 * Deferred update that returns a copy of the captured form state with addressLine2 replaced by it.
 */
package me.didit.sdk.features.kyb.components

internal class AddressLine2Update(
    private val state: CompanyFormState,
    private val it: String
): () -> CompanyFormState {
    override fun invoke(): CompanyFormState {
        return state.copy(addressLine2 = it)
    }
}
