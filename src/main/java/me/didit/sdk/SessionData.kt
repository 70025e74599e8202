package me.didit.sdk

/**
 * Data representing an active or completed verification session.
 */
data class SessionData(
    /** The unique session identifier. */
    val sessionId: String,

    /** The initial verification status. */
    val status: VerificationStatus,
)
