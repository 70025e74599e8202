/*
 * Fetches a connected account's balance on a chain through the view model's balance repository,
 * passing the chain's token and RPC URL and the account's address. A null account returns null
 * without any request.
 */
package app.wallet.ui

import app.accounts.ConnectedAccount
import app.chains.Chain

class AccountLoadSuspend(val viewModel: AccountState) : suspend (ConnectedAccount?, Chain) -> Any? {
    override suspend fun invoke(account: ConnectedAccount?, chain: Chain): Any? {
        if (account == null) return null
        val rpcUrl = chain.rpcUrl
        val balanceUseCase = viewModel.balanceUseCase
        val token = chain.token
        val address = account.address()
        return balanceUseCase.repository.getBalance(token, rpcUrl, address)
    }
}
