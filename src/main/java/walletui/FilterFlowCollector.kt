/*
 * Forwards chosen emissions to a downstream collector, with mode picking the test: mode 0 passes
 * only true, and any other mode passes only values equal to ExpectedState.
 */
package walletui

import kotlinx.coroutines.flow.FlowCollector
import state.ExpectedState
import state.UiState

class FilterFlowCollector<T>(
    private val downstream: FlowCollector<T>,
    private val mode: Int
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        when (mode) {
            // A null or non-Boolean value throws here, and false is dropped.
            0 -> { val enabled = value as Boolean; if (enabled == true) downstream.emit(value as T) }
            else -> { val tab = value as UiState; if (tab == ExpectedState) downstream.emit(value as T) }
        }
    }
}
