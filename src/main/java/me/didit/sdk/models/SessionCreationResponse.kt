/*
 * Holds the server's reply to a session-creation request. Gson fills it, mapping the snake_case
 * JSON keys through @SerializedName. The retry and step fields may be absent, so they default to
 * null. The two computed properties read the retry fields and count a missing count as zero.
 */
package me.didit.sdk.models

import com.google.gson.annotations.SerializedName
import me.didit.sdk.models.session.SessionStepRaw

data class SessionCreationResponse(
    @SerializedName("session_id") val sessionId: String,
    @SerializedName("session_token") val sessionToken: String,
    val url: String,
    val status: String,
    @SerializedName("workflow_id") val workflowId: String,
    @SerializedName("workflow_label") val workflowLabel: String,
    @SerializedName("requires_email") val requiresEmail: Boolean,
    @SerializedName("is_existing_session") val isExistingSession: Boolean,
    // Retry configuration (nullable)
    @SerializedName("can_retry") val canRetry: Boolean? = null,
    @SerializedName("retry_attempts_used") val retryAttemptsUsed: Int? = null,
    @SerializedName("max_retry_attempts") val maxRetryAttempts: Int? = null,
    @SerializedName("retry_window_days") val retryWindowDays: Int? = null,
    @SerializedName("retry_resets_at") val retryResetsAt: String? = null,
    // Session step data (optional)
    @SerializedName("session_step") val sessionStep: SessionStepRaw? = null
) {
    /**
     * Whether the session has retry attempts available.
     */
    val hasRetryAttempts: Boolean
        get() = canRetry == true && (maxRetryAttempts ?: 0) > (retryAttemptsUsed ?: 0)

    /**
     * Number of remaining retry attempts, never below zero.
     */
    val remainingRetryAttempts: Int
        get() {
            // Example: max 3 and used 5 give -2, which is returned as 0, while max 3 and used 1
            // give 2. Unlike hasRetryAttempts, this does not check canRetry.
            val remaining = (maxRetryAttempts ?: 0) - (retryAttemptsUsed ?: 0)
            return if (remaining < 0) 0 else remaining
        }
}
