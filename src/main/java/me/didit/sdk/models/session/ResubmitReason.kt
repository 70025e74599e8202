/*
 * Holds a feature and reason pair, copied field by field from its Gson-parsed raw form by from.
 */
package me.didit.sdk.models.session

data class ResubmitReason(
    val feature: String,
    val reason: String
) {
    companion object {
        fun from(raw: ResubmitReasonRaw): ResubmitReason = ResubmitReason(
            feature = raw.feature,
            reason = raw.reason
        )
    }
}
