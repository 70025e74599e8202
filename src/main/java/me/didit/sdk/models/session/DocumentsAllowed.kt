package me.didit.sdk.models.session

import me.didit.sdk.models.DocumentType

/**
 * Whitelist of allowed country + document type combinations for the session.
 */
data class DocumentsAllowed(
    val countries: Map<String, CountryDocuments>
) {

    /**
     * Country codes with at least one enabled document type.
     */
    fun allowedCountryCodes(): List<String> =
        countries.filter { (code, documents) ->
            documents.enabledDocumentTypes(code).isNotEmpty()
        }.keys.toList()

    /** Number of countries with at least one enabled document type. */
    val countryCount: Int
        get() = allowedCountryCodes().size

    /** True when the session whitelists exactly one country. */
    val isSingleCountry: Boolean
        get() = countryCount == 1

    /** The single country code when whitelisted; `null` otherwise. */
    val singleCountryCode: String?
        get() = allowedCountryCodes().singleOrNull()

    /** The `CountryDocuments` block for the given country. Case-insensitive. */
    fun documents(countryCode: String): CountryDocuments? =
        countries[countryCode.uppercase()]

    /** Document types enabled for the given country. Empty when the country isn't whitelisted. */
    fun enabledDocuments(countryCode: String): List<DocumentType> =
        documents(countryCode)?.enabledDocumentTypes(countryCode) ?: emptyList()

    /** True when the given document type is enabled for the given country. */
    fun isDocumentEnabled(type: DocumentType, countryCode: String): Boolean =
        documents(countryCode)?.isEnabled(type) == true

    companion object {
        fun from(raw: Map<String, CountryDocumentsRaw>?): DocumentsAllowed? {
            // Null or empty input yields null, not an empty whitelist. Countries with no enabled
            // type stay in the map but are left out of allowedCountryCodes.
            if (raw.isNullOrEmpty()) return null
            // Keys are stored as given. documents() uppercases its argument before lookup, so it
            // finds a key only if that key is already uppercase.
            val map = raw.entries.associate { (code, block) ->
                code to CountryDocuments.from(block)
            }
            return DocumentsAllowed(countries = map)
        }
    }
}
