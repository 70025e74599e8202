package me.didit.sdk.core.network

/**
 * Error types for API operations.
 */
sealed class ApiError : Exception() {
    /** HTTP error with status code. */
    data class HttpError(val statusCode: Int) : ApiError() {
        override val message: String = "HTTP error: $statusCode"
    }

    /** Network connectivity error. */
    data class NetworkError(override val cause: Throwable) : ApiError() {
        /**
         * localizedMessage can be null, which then appears in the text as "null".
         */
        override val message: String = "Network error: ${cause.localizedMessage}"
    }

    /** JSON parsing / decoding error. */
    data class DecodingError(override val cause: Throwable) : ApiError() {
        override val message: String = "Decoding error: ${cause.localizedMessage}"
    }

    /** Invalid URL construction. */
    object InvalidUrl : ApiError() {
        override val message: String = "Invalid URL"
    }

    /** Invalid server response. */
    object InvalidResponse : ApiError() {
        override val message: String = "Invalid response from server"
    }

    /** Error returned by backend in response body. */
    data class ServerError(
        val errorMessage: String,
        val statusCode: Int,
        val maxAgeMonths: Int? = null
    ) : ApiError() {
        /**
         * The backend text becomes the message, and the email and phone checks compare it ignoring
         * case.
         */
        override val message: String = errorMessage
    }

    /**
     * Whether this error indicates an email validation failure.
     */
    val isEmailValidationError: Boolean
        get() = this is ServerError && errorMessage.equals("Invalid email", ignoreCase = true)

    /**
     * Whether this error indicates a phone validation failure.
     */
    val isPhoneValidationError: Boolean
        get() = this is ServerError && errorMessage.equals("Invalid phone", ignoreCase = true)

    /**
     * Expiry is inferred only from HttpError 403; a ServerError carrying 403 does not count.
     */
    val isSessionExpired: Boolean
        get() = isForbidden

    val isForbidden: Boolean
        get() = this is HttpError && statusCode == 403

    val isRateLimited: Boolean
        get() = this is HttpError && statusCode == 429

    /**
     * Covers the whole 5xx range, but only for HttpError.
     */
    val isServerSideError: Boolean
        get() = this is HttpError && statusCode in 500..599

    companion object {
        /**
         * Create an ApiError from an HTTP status code and optional response body.
         */
        fun fromHttpStatus(statusCode: Int, responseBody: String? = null): ApiError {
            // Always returns HttpError, so the email and phone checks are false for its result.
            return HttpError(statusCode)
        }
    }
}
