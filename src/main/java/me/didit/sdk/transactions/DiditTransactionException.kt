package me.didit.sdk.transactions

/**
 * Sealed, so a when over the subclasses can be exhaustive. Network reuses its cause's message, or
 * "Network error" when that message is null.
 */
sealed class DiditTransactionException(message: String, cause: Throwable? = null) : Exception(message, cause) {

    /** The supplied token is invalid. */
    class InvalidToken(message: String) : DiditTransactionException(message)

    /** The supplied token has expired. */
    class ExpiredToken(message: String) : DiditTransactionException(message)

    /** The payload failed validation. Inspect [fieldErrors] for per-field detail. */
    class Validation(
        val fieldErrors: Map<String, Any?>,
        message: String
    ) : DiditTransactionException(message)

    /** A transport-level failure. */
    class Network(cause: Throwable) : DiditTransactionException(cause.message ?: "Network error", cause)
}
