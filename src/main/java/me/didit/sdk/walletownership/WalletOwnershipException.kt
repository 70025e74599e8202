package me.didit.sdk.walletownership

/** Exceptions thrown by the Wallet Ownership Verification flow. */
sealed class WalletOwnershipException(message: String) : Exception(message) {
    /**
     * Network keeps the caller's message; the other two use fixed text.
     */
    class NotFound : WalletOwnershipException("Verification not found.")
    class Expired : WalletOwnershipException("This verification link has expired.")
    class Network(message: String) : WalletOwnershipException(message)
}
