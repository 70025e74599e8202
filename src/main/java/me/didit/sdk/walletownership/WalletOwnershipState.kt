package me.didit.sdk.walletownership

/** Internal navigation throughout the wallet-ownership flow. */
internal sealed class WalletOwnershipState {
    /** The screen is loading. */
    data object Loading : WalletOwnershipState()
    /** A failure with a message to show. */
    data class Failed(val message: String) : WalletOwnershipState()
    /** The method picker is shown. */
    data object Picker : WalletOwnershipState()
    /** A method flow is active. */
    data class Method(val method: WalletProofMethod) : WalletOwnershipState()
    /** The completion screen is shown. */
    data object Completion : WalletOwnershipState()
    /** The session has expired. */
    data object Expired : WalletOwnershipState()
    /** The session was not found. */
    data object NotFound : WalletOwnershipState()
}
