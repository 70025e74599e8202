/*
 * Turns a parsed raw party record into a value type with the same fields, built through the
 * companion's from function, so downstream code reads one shape. Every field except roles is
 * carried over by name unchanged.
 */
package me.didit.sdk.models.kyb

/**
 * A KYB party (the entity itself or one of its officers). A normalised view
 * of [KybPrefilledPartyRaw]: missing roles become an empty list.
 */
data class KybPrefilledParty(
    val source: String,
    val entityType: String,
    val fullName: String,
    val firstName: String?,
    val lastName: String?,
    val email: String?,
    val companyName: String?,
    val registrationNumber: String?,
    val roles: List<String>,
    val role: String?,
    val position: String?,
    val ownershipMinShares: String?,
    val ownershipMaxShares: String?,
    val nationality: String?,
) {
    companion object {
        /**
         * Only roles is altered, so callers can iterate it without a null check. A raw null
         * becomes an empty list, while a non-null list, even an empty one, is passed through as
         * the same list.
         */
        fun from(raw: KybPrefilledPartyRaw): KybPrefilledParty =
            KybPrefilledParty(
                source = raw.source,
                entityType = raw.entityType,
                fullName = raw.fullName,
                firstName = raw.firstName,
                lastName = raw.lastName,
                email = raw.email,
                companyName = raw.companyName,
                registrationNumber = raw.registrationNumber,
                roles = raw.roles ?: emptyList(),
                role = raw.role,
                position = raw.position,
                ownershipMinShares = raw.ownershipMinShares,
                ownershipMaxShares = raw.ownershipMaxShares,
                nationality = raw.nationality,
            )
    }
}
