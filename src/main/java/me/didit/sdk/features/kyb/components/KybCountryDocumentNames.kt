package me.didit.sdk.features.kyb.components

import me.didit.sdk.R
import me.didit.sdk.core.utils.CountryUtils

/**
 * Names under which a country's registry knows a document subtype, where they differ from the
 * default subtype label.
 */
internal object KybCountryDocumentNames {
    private val NAMES_BY_COUNTRY = mapOf(
        // Companies House replaced the annual return with the confirmation statement.
        "GB" to mapOf("ANNUAL_RETURN" to R.string.kyb_subtype_confirmation_statement),
        // US state registries file the annual report as a statement of information.
        "US" to mapOf("ANNUAL_RETURN" to R.string.kyb_subtype_statement_of_information),
    )

    /** The country-specific name of [subtype] for an alpha-2 or alpha-3 [country], or null. */
    fun subtypeRes(subtype: String, country: String?): Int? {
        val code = country?.trim()?.uppercase() ?: return null
        val alpha2 = if (code.length == 3) CountryUtils.alpha3ToAlpha2(code) ?: code else code
        return NAMES_BY_COUNTRY[alpha2]?.get(subtype.uppercase())
    }
}
