/*
 * Deferred update that returns a copy of the captured form state with addressLine1 replaced by it.
 */
package me.didit.sdk.features.kyb.components

internal class AddressLine1Update(
    private val state: CompanyFormState,
    private val it: String
): () -> CompanyFormState {
    override fun invoke(): CompanyFormState {
        return state.copy(addressLine1 = it)
    }
}
