package me.didit.sdk

/**
 * Result of the verification flow.
 */
sealed class VerificationResult {
    /** Verification completed with the resulting session. */
    data class Completed(val session: SessionData) : VerificationResult()

    /** Verification failed due to an error. */
    data class Failed(val error: VerificationError, val session: SessionData?) : VerificationResult()

    /** Verification was cancelled. */
    data class Cancelled(val session: SessionData?) : VerificationResult()
}
