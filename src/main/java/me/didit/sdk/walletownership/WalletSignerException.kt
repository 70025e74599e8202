package me.didit.sdk.walletownership

/**
 * Thrown by a [WalletSigning] implementation when a connect/sign request
 * cannot be completed.
 */
internal class WalletSignerException(val kind: Kind) : Exception(kind.name) {
    /**
     * The exception message is the kind's name, so renaming an entry changes that text.
     */
    internal enum class Kind {
        /** The signing account is not the expected one. */
        WRONG_ACCOUNT,
        /** The signer is unavailable. */
        UNAVAILABLE,
        /** Any other signing failure. */
        FAILED
    }
}
