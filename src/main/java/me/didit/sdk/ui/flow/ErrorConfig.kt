/*
 * Holds fixed error-screen texts as shared presets, each pairing a title and description with a
 * flag saying whether the user may retry. Of the five presets, only DEFAULT and NETWORK_ERROR
 * allow a retry.
 */
package me.didit.sdk.ui.flow

/**
 * Configuration for error screen content.
 * Defines title, description, and retryable state for each error type.
 */
internal data class ErrorConfig(
    val title: String,
    val description: String,
    val isRetryable: Boolean
) {
    /**
     * Each preset is a single shared instance, and because the class is a data class, copy can
     * vary one field of a preset while keeping the others.
     */
    companion object {
        val DEFAULT = ErrorConfig(
            title = "Something went wrong",
            description = "Please try again later.",
            isRetryable = true
        )

        val SESSION_EXPIRED = ErrorConfig(
            title = "Session Expired",
            description = "Your verification session has expired. Please start a new session.",
            isRetryable = false
        )

        val NETWORK_ERROR = ErrorConfig(
            title = "Connection Error",
            description = "Please check your internet connection and try again.",
            isRetryable = true
        )

        val RETRY_BLOCKED = ErrorConfig(
            title = "Verification Attempts Exceeded",
            description = "You have reached the maximum number of verification attempts. Please try again later.",
            isRetryable = false
        )

        val INVALID_TOKEN = ErrorConfig(
            title = "Invalid Session",
            description = "The verification session is invalid. Please start a new session.",
            isRetryable = false
        )
    }
}
