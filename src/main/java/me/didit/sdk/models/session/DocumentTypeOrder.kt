package me.didit.sdk.models.session

import me.didit.sdk.models.DocumentType

/**
 * Static per-country document type rendering order.
 */
object DocumentTypeOrder {

    private val defaultOrder: List<DocumentType> = listOf(
        DocumentType.ID_CARD,
        DocumentType.PASSPORT,
        DocumentType.DRIVERS_LICENSE,
        DocumentType.RESIDENCE_PERMIT,
        DocumentType.HEALTH_INSURANCE_CARD,
        DocumentType.TAX_CARD,
        DocumentType.SOCIAL_SECURITY_CARD
    )

    private val countryOverrides: Map<String, List<DocumentType>> = mapOf(
        "AUS" to listOf(DocumentType.DRIVERS_LICENSE, DocumentType.PASSPORT, DocumentType.ID_CARD),
        "NZL" to listOf(DocumentType.DRIVERS_LICENSE, DocumentType.PASSPORT, DocumentType.ID_CARD)
    )

    /** Default order with a country's override types moved to the end, in the override's order. */
    fun forCountry(countryCode: String?): List<DocumentType> {
        // A null or unlisted code gets the default order. The lookup is uppercased, so override
        // keys must be uppercase.
        val override = countryCode?.uppercase()?.let { countryOverrides[it] } ?: return defaultOrder
        val tail = defaultOrder.filter { it !in override }
        // For "AUS": residence permit, health insurance, tax, social security, then driver's
        // license, passport, ID card.
        return tail + override
    }
}
