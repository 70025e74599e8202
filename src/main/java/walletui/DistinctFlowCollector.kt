/*
 * Suspends collecting the flow from B_2.x over a ListStateSelector, drops consecutive equal
 * values, and hands the rest to FilterFlowCollector mode 0, which forwards only true to a
 * CallbackCollector holding action.
 */
package walletui

import A0.V_2
import androidx.compose.runtime.B_2
import collectors.CallbackCollector
import kotlinx.coroutines.flow.distinctUntilChanged
import selectors.ListStateSelector

class DistinctFlowCollector(
    private val owner: V_2,
    private val action: Function0<Unit>
) {
    suspend fun collectChanges() =
        B_2.x(ListStateSelector(owner, 7)).distinctUntilChanged().collect(FilterFlowCollector(CallbackCollector(action), 0))
}
