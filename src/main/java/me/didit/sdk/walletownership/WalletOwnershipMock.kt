/*
 * Builds fixed wallet-ownership session data from a token string. `context` picks the chain,
 * address and offered methods by substring checks on the token. `initiate` returns the same proof
 * response whatever the context was. The two calls share no state.
 */
package me.didit.sdk.walletownership

/** Staging mock fixtures for wallet ownership. */
internal object WalletOwnershipMock {
    /** Builds a mock context; the token picks the chain and whether only one method is offered. */
    fun context(token: String): WalletOwnershipContext {
        // For example, "single-tron" gives TRON with only MESSAGE_SIGNING, while any token without
        // "single" offers all four methods.
        val single = token.contains("single")
        // Substring checks run in order, so a token containing both "btc" and "sol" yields BTC,
        // and a token matching none falls back to ETH.
        val (chain, address) = when {
            token.contains("btc") -> "BTC" to "bc1qcvj3533c05rsq82lek6r6hdwrq4p6yw3lh9a2q"
            token.contains("tron") -> "TRON" to "TAk1BenBXBWCe4W17J32aTV5YjqpfF3m1G"
            token.contains("sol") -> "SOL" to "obAzdyr7fmjGo6MVZqW397RHmjGserca4J3UNRvL1Ew"
            else -> "ETH" to "0x08DfD325539E9D2f112e8e4e67528d0E5A6e164F"
        }
        val methods = if (single) listOf("MESSAGE_SIGNING")
        else listOf("MESSAGE_SIGNING", "SATOSHI_TEST", "SCREENSHOT", "SELF_DECLARATION")
        return WalletOwnershipContext(
            vaspName = "Acme Staging Test CASP",
            chain = chain,
            walletAddress = address,
            allowedMethodsRaw = methods,
            customization = null,
            proofs = emptyList(),
            expiresAt = "2099-01-01T00:00:00Z",
            callbackUrl = null,
            completedAt = null,
        )
    }

    /**
     * Takes no arguments, so each call returns an equal response with the same proof id,
     * challenge, deposit address and amount.
     */
    fun initiate(): WalletProofInitiateResponse = WalletProofInitiateResponse(
        proofId = "mock-proof",
        challenge = "Acme wallet ownership verification\nWallet: 0x08DfD325539E9D2f112e8e4e67528d0E5A6e164F\nNonce: 8f3a92c1",
        depositAddress = "bc1qdepositmockaddress000000000000000000",
        expectedAmount = "0.00002153 BTC",
        expiresAt = "2099-01-01T00:00:00Z",
        status = "PENDING"
    )
}
