package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

/**
 * Document AI rejection details: retry state, reasons and missing fields.
 */
data class DocumentAiRejection(
  @SerializedName(value = "can_retry") val canRetry: Boolean,
  @SerializedName(value = "retries_left") val retriesLeft: Int,
  @SerializedName(value = "attempts_used") val attemptsUsed: Int,
  @SerializedName(value = "max_attempts") val maxAttempts: Int,
  @SerializedName(value = "reasons") val reasons: List<String>,
  @SerializedName(value = "missing_fields") val missingFields: List<String>,
)
