/*
 * Holds a key person whose verification is pending, built from a raw record by from(). Every field
 * is copied as is except name, which falls back to fullName.
 */
package me.didit.sdk.models.kyb

data class KeyPeoplePending(
    val uuid: String,
    val entityType: String,
    val name: String,
    val role: String?,
    val position: String?,
    val nationality: String?,
    val ownershipPercent: Double?,
    val status: String,
    val subFlow: String,
    val verificationLink: String?,
    val emailSent: Boolean,
) {
    companion object {
        fun from(raw: KeyPeoplePendingRaw): KeyPeoplePending {
            return KeyPeoplePending(
                uuid = raw.uuid,
                entityType = raw.entityType,
                name = (raw.name as String?).orEmpty().ifBlank { raw.fullName },
                role = raw.role,
                position = raw.position,
                nationality = raw.nationality,
                ownershipPercent = raw.ownershipPercent,
                status = raw.status,
                subFlow = raw.subFlow,
                verificationLink = raw.verificationLink,
                emailSent = raw.emailSent,
            )
        }
    }
}
