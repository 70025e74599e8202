package me.didit.sdk.models.session

/**
 * Mappa dei documenti POA ammessi, raggruppata per country code ISO (maiuscolo),
 * usata per scoprire quali tipi di documento accettare e con quale configurazione
 * (età massima, subtypes).
 *
 * Può essere consultata direttamente (`countries`, `allowedCountryCodes()`,
 * `isDocumentEnabled(…)`, `documents(…)`, `isSingleOption()`).
 */
data class PoaDocumentsAllowed(
    /** Map of country code -> to POA documents of that country. */
    val countries: Map<String, CountryPoaDocuments>
) {
    /**
     * Country code (uppercase ISO) allowed for POA.
     */
    fun allowedCountryCodes(): List<String> {
        // Countries with no enabled document types are left out, so this list can be shorter than
        // countries; order follows the map's own iteration order.
        return countries.filter { it.value.enabledDocumentTypes().isNotEmpty() }.keys.toList()
        
    }

    /**
     * Documents for a specific country code (case-insensitive).
     */
    fun documents(countryCode: String): CountryPoaDocuments? {
        // The argument is uppercased but keys are stored exactly as received by from(), so only
        // entries whose keys arrived uppercase can ever match.
        return countries[countryCode.uppercase()]
    }

    /**
     * Enabled documents for a specific country code (case-insensitive).
     */
    fun enabledDocuments(countryCode: String): List<POADocumentType> {
        val key = countryCode.uppercase()
        return countries[key]?.enabledDocumentTypes() ?: emptyList()
    }

    /**
     * Check if a document is enabled for a country (case-insensitive).
     */
    fun isDocumentEnabled(type: POADocumentType, countryCode: String): Boolean {
        return countries[countryCode.uppercase()]?.isEnabled(type) ?: false
    }

    /**
     * Max age in months for a document + country (case-insensitive).
     */
    fun ageMonths(type: POADocumentType, countryCode: String): Int? {
        return countries[countryCode.uppercase()]?.ageMonths(type)
    }

    // ── Subtypes ──

    /**
     * Per-country subtype configuration map (uppercase ISO country code).
     */
    fun subtypesConfig(countryCode: String): Map<String, PoaSubtypeConfig> {
        return documents(countryCode.uppercase())?.subtypesConfig ?: emptyMap()
    }

    // ── Convenience ──

    /** True when all allowed POA come from a single country. */
    val isSingleCountry: Boolean
        get() = countryCount == 1

    /** Number of countries allowed for POA. */
    val countryCount: Int
        get() = allowedCountryCodes().size

    /**
     * Single country code (uppercase ISO) if only one country is allowed.
     */
    val singleCountryCode: String?
        get() = allowedCountryCodes().singleOrNull()

    /**
     * True when the POA configuration exposes exactly one document type.
     */
    fun isSingleOption(): Boolean {
        val countries = allowedCountryCodes()
        // True only for exactly one country that has exactly one enabled type. Two countries with
        // one type each give false.
        if (countries.size != 1) return false
        val code = countries.singleOrNull() ?: return false
        return enabledDocuments(code).size == 1
    }

    /**
     * Single (country code, document) pair exposed by the single-option config, or null.
     */
    val singleOptionData: Pair<String, POADocumentType>?
        get() {
            if (!isSingleOption()) return null
            val code = singleCountryCode ?: return null
            val documentType = enabledDocuments(code).singleOrNull() ?: return null
            return code to documentType
        }

    companion object {
        /** Costruisce da `Map<String, CountryPoaDocumentsRaw>`; `null` se vuota o `null`. */
        fun from(raw: Map<String, CountryPoaDocumentsRaw>?): PoaDocumentsAllowed? {
            // An empty map yields null, not an empty config, so callers see no countries and no
            // config the same way.
            if (raw.isNullOrEmpty()) return null
            return PoaDocumentsAllowed(
                countries = raw.mapValues { CountryPoaDocuments.from(it.value) }
            )
        }
    }
}
