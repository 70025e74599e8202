package me.didit.sdk.walletownership

/**
 * Default connector. Returns an empty wallet list for every family.
 */
class NoopWalletSigner : WalletSigning {

    /**
     * Ignores family, so callers get no wallets to offer for any chain.
     */
    override fun wallets(family: WalletChainFamily): List<DiscoveredWallet> = emptyList()
}
