/*
 * Immutable bundle of display values for wallet ownership screens; only isEntry and title lack
 * defaults, so callers pass just what applies.
 */
package me.didit.sdk.walletownership.ui

data class WalletOwnershipChrome(
    val isEntry: Boolean,
    val progressCurrent: Int? = null,
    val progressTotal: Int? = null,
    val onBack: (() -> Unit)? = null,
    val onClose: (() -> Unit)? = null,
    val title: String,
    val subtitle: String? = null,
    val vaspLine: String? = null,
    val walletAddress: String? = null,
    val chain: String? = null,
    val addressLabel: String = "",
)
