package me.didit.sdk.walletownership

/**
 * The chain family a wallet belongs to. This enum is the bucket, not the exact chain.
 */
enum class WalletChainFamily {
    EVM, SOLANA, BITCOIN, TRON;

    /**
     * Input is trimmed and lowercased first, so " ETH " resolves to EVM; any slug not listed
     * returns null.
     */
    companion object {
        /** Maps a canonical chain slug to the family. Returns null when unknown. */
        fun resolve(chain: String): WalletChainFamily? =
            when (chain.trim().lowercase()) {
                "ethereum", "eth",
                "base",
                "polygon", "matic",
                "avalanche",
                "arbitrum",
                "optimism",
                "bnb", "binance-smart-chain", "bsc" -> EVM
                "solana", "sol" -> SOLANA
                "bitcoin", "btc" -> BITCOIN
                "tron", "trx" -> TRON
                else -> null
            }
    }
}
