/*
 * Holds one country's optional details for seven document kinds and answers lookups by
 * DocumentType. Instances are built from the parsed CountryDocumentsRaw through the companion
 * from, which converts each field with DocumentDetails.from. enabledDocumentTypes takes the
 * display order from DocumentTypeOrder.forCountry and keeps only the types that isEnabled accepts.
 */
package me.didit.sdk.models.session

import me.didit.sdk.models.DocumentType

data class CountryDocuments(
    val passport: DocumentDetails?,
    val driversLicense: DocumentDetails?,
    val idCard: DocumentDetails?,
    val residencePermit: DocumentDetails?,
    val healthInsuranceCard: DocumentDetails?,
    val taxCard: DocumentDetails?,
    val socialSecurityCard: DocumentDetails?
) {
    /**
     * The when has no else, so adding a DocumentType constant fails to compile until a branch is
     * added here and in isEnabled.
     */
    fun details(type: DocumentType): DocumentDetails? {
        return when (type) {
            DocumentType.PASSPORT -> passport
            DocumentType.DRIVERS_LICENSE -> driversLicense
            DocumentType.ID_CARD -> idCard
            DocumentType.RESIDENCE_PERMIT -> residencePermit
            DocumentType.HEALTH_INSURANCE_CARD -> healthInsuranceCard
            DocumentType.TAX_CARD -> taxCard
            DocumentType.SOCIAL_SECURITY_CARD -> socialSecurityCard
        }
    }

    /**
     * filter keeps the order returned by DocumentTypeOrder; for example, with order [ID_CARD,
     * PASSPORT] and only the passport enabled, the result is [PASSPORT].
     */
    fun enabledDocumentTypes(countryCode: String? = null): List<DocumentType> {
        return DocumentTypeOrder.forCountry(countryCode).filter { isEnabled(it) }
    }

    fun isEnabled(type: DocumentType): Boolean {
        return when (type) {
            // When the details are absent the safe call gives null, and comparing with true turns
            // that null into false.
            DocumentType.PASSPORT -> passport?.enabled == true
            DocumentType.DRIVERS_LICENSE -> driversLicense?.enabled == true
            DocumentType.ID_CARD -> idCard?.enabled == true
            DocumentType.RESIDENCE_PERMIT -> residencePermit?.enabled == true
            DocumentType.HEALTH_INSURANCE_CARD -> healthInsuranceCard?.enabled == true
            DocumentType.TAX_CARD -> taxCard?.enabled == true
            DocumentType.SOCIAL_SECURITY_CARD -> socialSecurityCard?.enabled == true
        }
    }

    companion object {
        /**
         * Each raw field is paired with the field of the same name, so a new document kind needs a
         * line here as well.
         */
        fun from(raw: CountryDocumentsRaw): CountryDocuments {
            return CountryDocuments(
                passport = DocumentDetails.from(raw.passport),
                driversLicense = DocumentDetails.from(raw.driversLicense),
                idCard = DocumentDetails.from(raw.idCard),
                residencePermit = DocumentDetails.from(raw.residencePermit),
                healthInsuranceCard = DocumentDetails.from(raw.healthInsuranceCard),
                taxCard = DocumentDetails.from(raw.taxCard),
                socialSecurityCard = DocumentDetails.from(raw.socialSecurityCard),
            )
        }
    }
}
