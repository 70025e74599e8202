/*
 * Maps server status strings onto three verification states; fromRawValue matches any casing and
 * turns unknown strings into PENDING, so "approved" gives APPROVED and "Expired" gives PENDING.
 */
package me.didit.sdk

/**
 * Possible verification statuses.
 */
enum class VerificationStatus(val rawValue: String) {
    APPROVED("Approved"),
    PENDING("Pending"),
    DECLINED("Declined");

    val isApproved: Boolean get() = this == APPROVED
    val isPending: Boolean get() = this == PENDING
    val isDeclined: Boolean get() = this == DECLINED

    companion object {
        /** Matches case-insensitively; unknown values map to PENDING. */
        fun fromRawValue(value: String): VerificationStatus =
            entries.find { it.rawValue.equals(value, ignoreCase = true) } ?: PENDING
    }
}
