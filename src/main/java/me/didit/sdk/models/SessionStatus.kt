/*
 * Maps session status strings to enum constants, both through Gson's SerializedName when
 * deserializing and through fromJsonValue for plain strings. Each constant then supplies its own
 * result title, description, color and state flags for the UI. jsonValue must match the server
 * text exactly, while displayText is what users see.
 */
package me.didit.sdk.models

import androidx.compose.ui.graphics.Color
import com.google.gson.annotations.SerializedName
import me.didit.sdk.ui.theme.DiditColors

/**
 * Status of a verification session.
 */
enum class SessionStatus(val jsonValue: String, val displayText: String) {
    @SerializedName("Not Started") NOT_STARTED("Not Started", "Not Started"),
    @SerializedName("In Progress") IN_PROGRESS("In Progress", "In Progress"),
    @SerializedName("Approved") APPROVED("Approved", "Approved"),
    @SerializedName("Declined") DECLINED("Declined", "Declined"),
    /**
     * The user-facing text differs from the JSON value here, so code must use jsonValue, not
     * displayText, for lookups.
     */
    @SerializedName("In Review") IN_REVIEW("In Review", "Pending Review"),
    @SerializedName("Pre-Review") PRE_REVIEW("Pre-Review", "Pre-Review"),
    @SerializedName("Expired") EXPIRED("Expired", "Expired"),
    @SerializedName("Abandoned") ABANDONED("Abandoned", "Abandoned"),
    /**
     * Shows the same "Expired" label as EXPIRED, so displayText cannot tell the two apart.
     */
    @SerializedName("Kyc Expired") KYC_EXPIRED("Kyc Expired", "Expired"),
    @SerializedName("Resubmitted") RESUBMITTED("Resubmitted", "Resubmitted"),
    @SerializedName("Awaiting User") AWAITING_USER("Awaiting User", "Awaiting User");
    
    val resultTitle: String
        get() = when (this) {
            APPROVED -> "You've been verified!"
            DECLINED -> "Your submission has been declined"
            EXPIRED, ABANDONED, KYC_EXPIRED -> "Session expired"
            else -> "Your submission is under review"
        }
    
    val resultDescription: String
        get() = when (this) {
            APPROVED -> "That's all, no further action needed"
            DECLINED -> "We couldn't verify your information this time. Please return to the application to start the process again."
            EXPIRED, ABANDONED, KYC_EXPIRED -> "Your verification has expired since it was started more than 7 days ago. Need help? Contact your application's support team."
            else -> "Your verification must be reviewed. You will receive a notification with the result."
        }
    
    val resultColor: Color
        get() = when (this) {
            APPROVED -> DiditColors.success
            DECLINED, EXPIRED, ABANDONED, KYC_EXPIRED -> DiditColors.error
            IN_REVIEW, PRE_REVIEW -> DiditColors.warning
            // This when has no else branch, so any new constant needs an entry here or compilation
            // fails.
            NOT_STARTED, IN_PROGRESS, RESUBMITTED, AWAITING_USER -> DiditColors.secondary
        }
    
    val canContinue: Boolean
        get() = this == NOT_STARTED || this == IN_PROGRESS || this == PRE_REVIEW || this == RESUBMITTED || this == AWAITING_USER
    
    val isFinal: Boolean
        get() = this == APPROVED || this == DECLINED || this == EXPIRED || this == ABANDONED || this == KYC_EXPIRED
    
    val isExpired: Boolean
        get() = this == EXPIRED || this == KYC_EXPIRED || this == ABANDONED
    
    companion object {
        fun fromJsonValue(value: String): SessionStatus? {
            // Matching is exact and case-sensitive; only the "KYC Expired" spelling gets a
            // fallback, and any other unknown string returns null.
            return entries.find { it.jsonValue == value } ?: when (value) {
                "KYC Expired" -> KYC_EXPIRED
                else -> null
            }
        }
        
        fun fromJsonValue(value: String, default: SessionStatus): SessionStatus {
            // For example, fromJsonValue("Pending", IN_PROGRESS) finds no match and returns
            // IN_PROGRESS.
            return fromJsonValue(value) ?: default
        }
    }
}
