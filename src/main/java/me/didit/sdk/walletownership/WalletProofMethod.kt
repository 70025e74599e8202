/*
 * Lists the four proof methods with their wire strings. fromRaw maps a raw value back, returning
 * null for unknown text or null input.
 */
package me.didit.sdk.walletownership

/** The verification methods a wallet-ownership session can expose. */
internal enum class WalletProofMethod(val raw: String) {
    MESSAGE_SIGNING("MESSAGE_SIGNING"),
    SATOSHI_TEST("SATOSHI_TEST"),
    SCREENSHOT("SCREENSHOT"),
    SELF_DECLARATION("SELF_DECLARATION");

    companion object {
        fun fromRaw(value: String?): WalletProofMethod? =
            entries.firstOrNull { it.raw == value }
    }
}
