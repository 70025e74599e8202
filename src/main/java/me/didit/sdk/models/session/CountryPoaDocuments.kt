package me.didit.sdk.models.session

/**
 * Per-country Proof of Address document configuration.
 */
data class CountryPoaDocuments(
    val utilityBill: PoaDocumentDetails?,
    val bankStatement: PoaDocumentDetails?,
    val governmentDocument: PoaDocumentDetails?,
    val otherPoaDocument: PoaDocumentDetails?,
    /** Per-subtype overrides, keyed by subtype. */
    val subtypesConfig: Map<String, PoaSubtypeConfig>,
) {
    /** Returns [PoaDocumentDetails] for the given [POADocumentType], or null if not configured. */
    private fun details(type: POADocumentType): PoaDocumentDetails? = when (type) {
        // The when has no else branch, so adding a POADocumentType entry fails to compile until it
        // is mapped to a field here.
        POADocumentType.UTILITY_BILL -> utilityBill
        POADocumentType.BANK_STATEMENT -> bankStatement
        POADocumentType.GOVERNMENT_ISSUED_DOCUMENT -> governmentDocument
        POADocumentType.OTHER_POA_DOCUMENT -> otherPoaDocument
    }

    /** Returns the age in months for the given [POADocumentType], or null if not configured. */
    fun ageMonths(type: POADocumentType): Int? = details(type)?.ageMonths

    /** Document types with `enabled == true` for this country, in the order of [POADocumentType.entries]. */
    fun enabledDocumentTypes(): List<POADocumentType> = POADocumentType.entries.filter { isEnabled(it) }

    /** Returns whether the given [POADocumentType] is enabled for this country. */
    fun isEnabled(type: POADocumentType): Boolean = details(type)?.enabled == true

    companion object {
        /**
         * A missing document_subtypes_config becomes an empty map, so subtypesConfig is never
         * null. Each subtype keeps its key and is rebuilt from only enabled and maxAgeMonths.
         */
        fun from(raw: CountryPoaDocumentsRaw): CountryPoaDocuments = CountryPoaDocuments(
            utilityBill = PoaDocumentDetails.from(raw.utilityBill),
            bankStatement = PoaDocumentDetails.from(raw.bankStatement),
            governmentDocument = PoaDocumentDetails.from(raw.governmentDocument),
            otherPoaDocument = PoaDocumentDetails.from(raw.otherPoaDocument),
            subtypesConfig = (raw.documentSubtypesConfig ?: emptyMap())
                .mapValues { (_, v) -> PoaSubtypeConfig(v.enabled, v.maxAgeMonths) },
        )
    }
}
