package me.didit.sdk.walletownership

/**
 * A wallet found by a [WalletSigning] connector.
 *
 * [sign] is the signing closure for this wallet.
 */
class DiscoveredWallet(
    val id: String,
    val name: String,
    val icon: Int,
    val sign: suspend (address: String, message: String) -> String,
)
