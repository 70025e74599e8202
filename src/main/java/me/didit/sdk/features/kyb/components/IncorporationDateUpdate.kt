/*
 * Deferred update that stores an already formatted date string in incorporationDate;
 * DatePickerConfirm builds it after formatting.
 */
package me.didit.sdk.features.kyb.components

internal class IncorporationDateUpdate(
    private val state: CompanyFormState,
    private val formatted: String
): () -> CompanyFormState {
    override fun invoke(): CompanyFormState {
        return state.copy(incorporationDate = formatted)
    }
}
