/*
 * Maps string codes reported by active liveness to enum values and marks which failures may be
 * retried.
 */
package me.didit.sdk.features.face.models

enum class ActiveLivenessErrorCode(val code: String) {
    INVALID_STEP("invalid_step"),
    INVALID_METHOD("invalid_method"),
    LIVENESS_FAILED("liveness_failed"),
    SESSION_EXPIRED("session_expired"),
    SESSION_NOT_FOUND("session_not_found"),
    CAMERA_ERROR("camera_error"),
    NETWORK_ERROR("network_error"),
    SERVER_ERROR("server_error"),
    UNKNOWN("unknown");

    val canRetry: Boolean
        get() = when (this) {
            LIVENESS_FAILED, CAMERA_ERROR, NETWORK_ERROR, SERVER_ERROR -> true
            else -> false
        }

    companion object {
        fun from(code: String): ActiveLivenessErrorCode {
            // A code that matches no entry, such as an empty string or a new server code, becomes
            // UNKNOWN, which cannot be retried.
            return entries.firstOrNull { it.code == code } ?: UNKNOWN
        }
    }
}
