/*
 * Coroutine body that builds a Coinbase session from the chain's id and the view model's account
 * address and hands it to connectCoinbase. If that call throws, the log line is never reached.
 */
package app.wallet.ui

import app.chains.Chain
import app.wallet.rpc.ValueResult
import com.valtatix.appkit.domain.model.Session.Coinbase
import kotlinx.coroutines.CoroutineScope

class CoinbaseSessionCoroutine(val viewModel: AccountState, val chain: Chain, val content: ValueResult) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val chainId = chain.id
        val address = viewModel.accountData.address
        // The address is read from the view model's account data when this runs, not taken from
        // the result.
        val session = Coinbase(chainId, address)
        viewModel.connectCoinbase(session)
        // The result's value is logged once the session is connected.
        viewModel.logger.log("Successful request: " + content.value)
    }
}
