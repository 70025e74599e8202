/*
 * Sends a list of labelled actions for the item at index to channelScope through I1.m.w.a.
 */
package app.sign.di

import kotlinx.coroutines.CoroutineScope

class SuggestionLambda(
    val state: A0.V_2,
    val index: Int,
    val scope: CoroutineScope,
    val primaryLabel: String,
    val secondaryLabel: String,
) : (I1.O_2) -> Unit {

    override fun invoke(channelScope: I1.O_2) {
        val state = this.state
        val current = state.b.b()
        val target = index
        var action: List<I1.d_2>? = null
        // An empty list is sent only when index is not current and the first entry of state.g().h
        // is missing or has a different a. For example, with current 2, index 3 and a first entry
        // whose a is 3, both actions are still sent.
        if (current != target) {
            val item = state.g().h.firstOrNull() as A0.C_2?
            if (item == null || item.a != target) {
                action = emptyList()
            }
        }
        // Actions are only offered for the current item.
        if (action == null) {
            action = listOf(
                I1.d_2(primaryLabel, I0.f0_2(2, state, scope)),
                I1.d_2(secondaryLabel, B1.V_2(2, state, scope)),
            )
        }
        I1.m.w.a(channelScope, action)
    }
}
