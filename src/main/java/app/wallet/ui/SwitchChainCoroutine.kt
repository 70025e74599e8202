/*
 * Coroutine body that switches to a chain. If the account's chains lack it, navigation goes to the
 * chain-switch redirect route carrying the chain. Otherwise it sends a SWITCH_NETWORK trace event
 * with the chain id, saves that id as the selected chain and pops the back stack.
 */
package app.wallet.ui

import app.chains.Chain
import app.navigation.NavRoute
import com.valtatix.android.pulse.model.properties.Properties
import com.valtatix.android.pulse.model.properties.Props
import kotlinx.coroutines.CoroutineScope

class SwitchChainCoroutine(val viewModel: AccountState, val chain: Chain) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val accountData = viewModel.accountData
        if (!accountData.chains.contains(chain)) {
            // Example: id 1 and name Main give CHAIN_SWITCH_REDIRECT's path followed by /1&Main.
            viewModel.navigateTo(NavRoute.CHAIN_SWITCH_REDIRECT.path + "/" + chain.id + "&" + chain.name)
        } else {
            viewModel.eventSender.send(
                Props(
                    "TRACE", "SWITCH_NETWORK",
                    Properties(null, null, null, null, chain.id, null, null, null, null, null, null, null)
                )
            )
            viewModel.selectedChainStore.save(chain.id)
            viewModel.popBackStack()
        }
    }
}
