package me.didit.sdk.transactions

/**
 * Only type is required. The other fields are nullable and default to null when not supplied.
 */
data class DiditTransactionActionRequired(
    val type: String,
    val url: String? = null,
    val sessionId: String? = null,
    val sessionToken: String? = null,
    val status: String? = null,
    val widgetSessionId: String? = null,
    val expiresAt: String? = null
) {
    /**
     * Known values for type.
     */
    companion object {
        /** Action type for a required verification session. */
        const val TYPE_VERIFICATION_SESSION = "verification_session"

        /** Action type for a required wallet ownership check. */
        const val TYPE_WALLET_OWNERSHIP = "wallet_ownership"
    }
}
