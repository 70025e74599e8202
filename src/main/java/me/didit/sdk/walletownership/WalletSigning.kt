package me.didit.sdk.walletownership

/**
 * Extension point through which the SDK discovers the wallets a host app
 * exposes. An implementation is set on [WalletSignerRegistry].
 */
interface WalletSigning {
    /**
     * The wallets this host app exposes for [family].
     */
    fun wallets(family: WalletChainFamily): List<DiscoveredWallet>
}
