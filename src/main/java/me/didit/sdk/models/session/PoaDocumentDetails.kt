package me.didit.sdk.models.session

/**
 * Configurazione disponibile per un singolo tipo di documento: se è abilitato e
 * l'età massima ammessa in mesi. La disponibilità si legge da
 * [PoaDocumentsAllowed.enabledDocuments]; questa struct ne trasporta solo i
 * parametri. Esempio: `PoaDocumentDetails(enabled = true, ageMonths = 3)`.
 */
data class PoaDocumentDetails(
    val enabled: Boolean,
    val ageMonths: Int?
) {
    companion object {
        /** Costruisce da [PoaDocumentDetailsRaw]; `null` se l'input è `null`. */
        fun from(raw: PoaDocumentDetailsRaw?): PoaDocumentDetails? {
            if (raw == null) return null
            // Only a wire value of exactly 1 counts as enabled; 0, a missing field (default 0) or
            // any other integer gives false.
            return PoaDocumentDetails(
                enabled = raw.enabled == 1,
                ageMonths = raw.ageMonths
            )
        }
    }
}
