package me.didit.sdk.transactions

/**
 * Backend/UI configuration options for a transaction.
 *
 * [autoLaunchAction] and [useNativeWalletOwnership] default to `true`.
 */
class DiditTransactionOptions(
    /** Optional backend base URL. */
    val baseUrl: String? = null,
    /** Defaults to `true`. */
    val autoLaunchAction: Boolean = true,
    /** Defaults to `true`. */
    val useNativeWalletOwnership: Boolean = true,
    /** Called whenever a transaction result is available. */
    val onTransactionUpdated: ((DiditTransactionResult) -> Unit)? = null,
)
