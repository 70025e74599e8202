package me.didit.sdk.walletownership

/**
 * Process-wide registry for the active wallet signer. Defaults to a no-op signer.
 */
internal object WalletSignerRegistry {
    var provider: WalletSigning = NoopWalletSigner()

    fun wallets(chain: String): List<DiscoveredWallet> {
        // Chains that WalletChainFamily cannot resolve give no wallets, and the provider is not
        // asked.
        val family = WalletChainFamily.resolve(chain) ?: return emptyList()
        return provider.wallets(family)
    }
}
