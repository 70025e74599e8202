/*
 * Models a country by its alpha-3 and alpha-2 codes and derives display data from them. The name
 * and flag URL come from CountryUtils on every access, while the flag emoji is built locally from
 * the alpha-2 letters. The companion's factories map one code form to the other through
 * CountryUtils and return null when no mapping exists. search filters a list by name or code,
 * ignoring case and accents.
 */
package me.didit.sdk.models

import java.text.Normalizer
import java.util.Locale
import me.didit.sdk.core.utils.CountryUtils

/**
 * Country representation based on ISO 3166-1 standards.
 */
data class Country(
    /** ISO 3166-1 alpha-3 code (e.g., "USA", "GBR") */
    val code: String,
    /** ISO 3166-1 alpha-2 code (e.g., "US", "GB") */
    val alpha2Code: String
) {
    /**
     * Computed on each read and not stored. Because it is not a constructor property, it takes no
     * part in equals or hashCode.
     */
    val name: String
        get() = CountryUtils.getCountryName(code)

    val flagEmoji: String
        get() {
            // Each letter is shifted into the Unicode regional indicator range, and a pair of
            // these renders as a flag. For "US", 'U' (0x55) minus 'A' (0x41) is 0x14, giving
            // 0x1F1FA, and 'S' gives 0x1F1F8. Only A–Z land in that range.
            val chars = alpha2Code.uppercase().map {
                String(Character.toChars(it.code - 'A'.code + 0x1F1E6))
            }
            return chars.joinToString("")
        }

    val flagUrl: String
        get() = CountryUtils.getFlagUrl(code)

    companion object {
        val unitedStates = Country(code = "USA", alpha2Code = "US")
        val unitedKingdom = Country(code = "GBR", alpha2Code = "GB")
        val germany = Country(code = "DEU", alpha2Code = "DE")
        val france = Country(code = "FRA", alpha2Code = "FR")
        val spain = Country(code = "ESP", alpha2Code = "ES")

        // These entries are equal by value to the named constants above, but they are separate
        // instances.
        val sampleCountries = listOf(
            Country(code = "USA", alpha2Code = "US"),
            Country(code = "GBR", alpha2Code = "GB"),
            Country(code = "DEU", alpha2Code = "DE"),
            Country(code = "FRA", alpha2Code = "FR"),
            Country(code = "ESP", alpha2Code = "ES"),
            Country(code = "ITA", alpha2Code = "IT"),
            Country(code = "JPN", alpha2Code = "JP"),
            Country(code = "BRA", alpha2Code = "BR")
        )

        fun from(alpha3: String): Country? {
            val upper = alpha3.uppercase()
            // An unknown alpha-3 code yields null instead of an exception. The input is uppercased
            // first, so "usa" resolves like "USA".
            val alpha2 = CountryUtils.alpha3ToAlpha2(upper) ?: return null
            return Country(code = upper, alpha2Code = alpha2.uppercase())
        }

        fun fromAlpha2(alpha2: String): Country? {
            val upper = alpha2.uppercase()
            val alpha3 = CountryUtils.alpha2ToAlpha3(upper) ?: return null
            return Country(code = alpha3.uppercase(), alpha2Code = upper)
        }

        fun fromAny(code: String): Country? {
            // The alpha-3 lookup is tried first. The alpha-2 lookup runs only when that returns
            // null.
            return from(code) ?: fromAlpha2(code)
        }

        fun fromAllowedCodes(codes: List<String>): List<Country> {
            // Unresolvable codes are dropped silently. The result is sorted by lowercased name,
            // which calls CountryUtils each time the key is read.
            return codes.mapNotNull { from(it) }
                .sortedBy { it.name.lowercase() }
        }

        fun search(query: String, countries: List<Country>): List<Country> {
            // An empty query returns the given list itself, unfiltered.
            if (query.isEmpty()) return countries
            val normalizedQuery = normalize(query).lowercase()
            // Matching is by substring, so the query "us" matches both alpha-3 "USA" and alpha-2
            // "US". Diacritics are stripped only from the name, not from the codes.
            return countries.filter { country ->
                normalize(country.name).lowercase().contains(normalizedQuery) ||
                        country.code.lowercase().contains(normalizedQuery) ||
                        country.alpha2Code.lowercase().contains(normalizedQuery)
            }
        }

        // NFD splits an accented letter into its base letter and a combining mark, and the regex
        // then removes the mark, so "Côte" becomes "Cote".
        private fun normalize(text: String): String {
            return Normalizer.normalize(text, Normalizer.Form.NFD)
                .replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
        }
    }
}
