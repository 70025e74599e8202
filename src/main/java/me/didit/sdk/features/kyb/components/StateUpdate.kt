/*
 * Deferred update that stores the code of the chosen UsState, not the UsState value itself, in the
 * form's state field.
 */
package me.didit.sdk.features.kyb.components

import me.didit.sdk.features.kyb.UsState

internal class StateUpdate(
    private val state: CompanyFormState,
    private val it: UsState
): () -> CompanyFormState {
    override fun invoke(): CompanyFormState {
        return state.copy(state = it.code)
    }
}
