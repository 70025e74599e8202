/*
 * Flow error handler that shows the error's localized message, logs the throwable, and then emits
 * an ErrorResult wrapping it to the collector.
 */
package app.wallet.ui

import app.state.ErrorResult
import kotlinx.coroutines.flow.FlowCollector

class ErrorFlowSuspend(val viewModel: AccountState) : suspend (FlowCollector<Any?>, Throwable) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Any?>, error: Throwable) {
        val localizedMessage = error.localizedMessage
        viewModel.showError(localizedMessage)
        viewModel.logger.error(error)
        collector.emit(ErrorResult(error))
    }
}
