package me.didit.sdk

// ─── Errors ──────────────────────────────────────────────────────────────────

/**
 * Errors that can occur during verification.
 */
sealed class VerificationError : Exception() {
    /** Session has expired. */
    object SessionExpired : VerificationError() {
        /**
         * The base Exception() is built without a message, so each case overrides message; without
         * this the message would be null.
         */
        override val message = "Session has expired"
    }

    /** Maximum retry attempts reached. */
    object RetryBlocked : VerificationError() {
        override val message = "Maximum verification attempts reached"
    }

    /** Network connectivity issue. */
    object NetworkError : VerificationError() {
        override val message = "Network error"
    }

    /** Camera access was denied. */
    object CameraAccessDenied : VerificationError() {
        override val message = "Camera access denied"
    }

    /** The API returned an error response. */
    data class ApiError(val statusCode: Int, val errorMessage: String) : VerificationError() {
        /**
         * Includes the status code, e.g. statusCode 401 with errorMessage "Unauthorized" gives
         * "API error (401): Unauthorized".
         */
        override val message = "API error ($statusCode): $errorMessage"
    }

    /** SDK not initialized. */
    object NotInitialized : VerificationError() {
        override val message = "SDK not initialized. Call DiditSdk.initialize() first."
    }

    /** Unknown error. */
    data class Unknown(override val message: String) : VerificationError()
}
