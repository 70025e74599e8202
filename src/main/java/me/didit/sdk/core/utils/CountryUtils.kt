/*
 * Builds its lookup tables once, when the object is first used. Alpha-2 to alpha-3 comes from the
 * JDK's Locale data, the calling codes come from a fixed ordered map, and both have reverse maps.
 * Public lookups uppercase their input, and the calling-code lookup also strips a leading "+".
 * Alpha-3 input goes through toAlpha2 before a name or flag is produced. Country names depend on
 * DiditSdk.sdkLocale, so the same code can give different text as the SDK language changes.
 */
package me.didit.sdk.core.utils

import java.util.Locale
import java.util.MissingResourceException
import me.didit.sdk.DiditSdk

/**
 * ISO 3166-1 country codes (alpha-2, alpha-3), display names, flags and ITU calling codes.
 */
object CountryUtils {

    /**
     * Only countries whose three-letter code is non-empty and readable are kept, so this map can
     * hold fewer entries than Locale.getISOCountries returns.
     */
    private val alpha2ToAlpha3Map: Map<String, String> = Locale.getISOCountries().mapNotNull { alpha2 ->
        try {
            // Locale.isO3Country throws MissingResourceException when no three-letter code is
            // available; that case is caught below and the country is dropped.
            Locale("", alpha2).isO3Country.takeIf { it.isNotEmpty() }?.let { alpha2 to it.uppercase() }
        } catch (_: MissingResourceException) {
            // Returning null drops the country, since mapNotNull skips nulls.
            null
        }
    }.toMap()

    /**
     * The inverse of the map above; if two alpha-2 codes shared one alpha-3, associate would keep
     * the later one.
     */
    private val alpha3ToAlpha2Map: Map<String, String> = alpha2ToAlpha3Map.entries.associate { (a2, a3) -> a3 to a2 }

    /**
     * ITU-T E.164 country calling codes (without "+") by alpha-2 code, in calling-code order.
     * Where countries share a code, the first listed is the one [callingCodeToAlpha2] returns.
     */
    private val callingCodes: Map<String, String> = linkedMapOf(
        "US" to "1", "CA" to "1", "AG" to "1", "AI" to "1", "AS" to "1", "BB" to "1", "BM" to "1",
        "BS" to "1", "DM" to "1", "DO" to "1", "GD" to "1", "GU" to "1", "JM" to "1", "KN" to "1",
        "KY" to "1", "LC" to "1", "MP" to "1", "MS" to "1", "PR" to "1", "SX" to "1", "TC" to "1",
        "TT" to "1", "VC" to "1", "VG" to "1", "VI" to "1",
        "RU" to "7", "KZ" to "7",
        "EG" to "20", "ZA" to "27", "GR" to "30", "NL" to "31", "BE" to "32", "FR" to "33", "ES" to "34",
        "HU" to "36", "IT" to "39", "VA" to "39", "RO" to "40", "CH" to "41", "AT" to "43",
        "GB" to "44", "GG" to "44", "IM" to "44", "JE" to "44", "DK" to "45", "SE" to "46",
        "NO" to "47", "SJ" to "47", "PL" to "48", "DE" to "49",
        "PE" to "51", "MX" to "52", "CU" to "53", "AR" to "54", "BR" to "55", "CL" to "56", "CO" to "57",
        "VE" to "58", "MY" to "60", "AU" to "61", "CX" to "61", "CC" to "61", "ID" to "62", "PH" to "63",
        "NZ" to "64", "PN" to "64", "SG" to "65", "TH" to "66",
        "JP" to "81", "KR" to "82", "VN" to "84", "CN" to "86", "TR" to "90", "IN" to "91", "PK" to "92",
        "AF" to "93", "LK" to "94", "MM" to "95", "IR" to "98",
        "SS" to "211", "MA" to "212", "EH" to "212", "DZ" to "213", "TN" to "216", "LY" to "218",
        "GM" to "220", "SN" to "221", "MR" to "222", "ML" to "223", "GN" to "224", "CI" to "225",
        "BF" to "226", "NE" to "227", "TG" to "228", "BJ" to "229", "MU" to "230", "LR" to "231",
        "SL" to "232", "GH" to "233", "NG" to "234", "TD" to "235", "CF" to "236", "CM" to "237",
        "CV" to "238", "ST" to "239", "GQ" to "240", "GA" to "241", "CG" to "242", "CD" to "243",
        "AO" to "244", "GW" to "245", "IO" to "246", "SC" to "248", "SD" to "249", "RW" to "250",
        "ET" to "251", "SO" to "252", "DJ" to "253", "KE" to "254", "TZ" to "255", "UG" to "256",
        "BI" to "257", "MZ" to "258", "ZM" to "260", "MG" to "261", "RE" to "262", "YT" to "262",
        "TF" to "262", "ZW" to "263", "NA" to "264", "MW" to "265", "LS" to "266", "BW" to "267",
        "SZ" to "268", "KM" to "269", "SH" to "290", "ER" to "291", "AW" to "297", "FO" to "298",
        "GL" to "299",
        "GI" to "350", "PT" to "351", "LU" to "352", "IE" to "353", "IS" to "354", "AL" to "355",
        "MT" to "356", "CY" to "357", "FI" to "358", "AX" to "358", "BG" to "359", "LT" to "370",
        "LV" to "371", "EE" to "372", "MD" to "373", "AM" to "374", "BY" to "375", "AD" to "376",
        "MC" to "377", "SM" to "378", "UA" to "380", "RS" to "381", "ME" to "382", "HR" to "385",
        "SI" to "386", "BA" to "387", "MK" to "389", "CZ" to "420", "SK" to "421", "LI" to "423",
        "FK" to "500", "GS" to "500", "BZ" to "501", "GT" to "502", "SV" to "503", "HN" to "504",
        "NI" to "505", "CR" to "506", "PA" to "507", "PM" to "508", "HT" to "509", "GP" to "590",
        "BL" to "590", "MF" to "590", "BO" to "591", "GY" to "592", "EC" to "593", "GF" to "594",
        "PY" to "595", "MQ" to "596", "SR" to "597", "UY" to "598", "CW" to "599", "BQ" to "599",
        "TL" to "670", "NF" to "672", "AQ" to "672", "BN" to "673", "NR" to "674", "PG" to "675",
        "TO" to "676", "SB" to "677", "VU" to "678", "FJ" to "679", "PW" to "680", "WF" to "681",
        "CK" to "682", "NU" to "683", "WS" to "685", "KI" to "686", "NC" to "687", "TV" to "688",
        "PF" to "689", "TK" to "690", "FM" to "691", "MH" to "692",
        "KP" to "850", "HK" to "852", "MO" to "853", "KH" to "855", "LA" to "856", "BD" to "880",
        "TW" to "886",
        "MV" to "960", "LB" to "961", "JO" to "962", "SY" to "963", "IQ" to "964", "KW" to "965",
        "SA" to "966", "YE" to "967", "OM" to "968", "PS" to "970", "AE" to "971", "IL" to "972",
        "BH" to "973", "QA" to "974", "BT" to "975", "MN" to "976", "NP" to "977",
        "TJ" to "992", "TM" to "993", "AZ" to "994", "GE" to "995", "KG" to "996", "UZ" to "998",
    )

    /**
     * associate keeps the last pair for a repeated key, so the entries are reversed first to make
     * the first listed country win. Example: "1" is listed first for US, so after reversing US is
     * the last pair for "1" and 1 maps to US; likewise 7 maps to RU and 44 to GB.
     */
    private val alpha2ByCallingCode: Map<String, String> =
        callingCodes.entries.reversed().associate { (alpha2, code) -> code to alpha2 }

    /** (alpha-2, calling code) pairs of every country with a calling code, sorted by alpha-2. */
    val allCountriesWithCallingCodes: List<Pair<String, String>> =
        callingCodes.entries.map { it.key to it.value }.sortedBy { it.first }

    /**
     * Case-insensitive but not trimmed: "de" gives DEU, while " de" finds nothing and returns
     * null.
     */
    fun alpha2ToAlpha3(alpha2: String): String? = alpha2ToAlpha3Map[alpha2.uppercase()]

    fun alpha3ToAlpha2(alpha3: String): String? = alpha3ToAlpha2Map[alpha3.uppercase()]

    /**
     * Returns null for countries missing from the calling-code table, even valid ISO ones.
     */
    fun alpha2ToCallingCode(alpha2: String): String? = callingCodes[alpha2.uppercase()]

    /**
     * Strips only one leading "+", so "+44" and "44" both give GB, while " +44" keeps its "+" and
     * returns null.
     */
    fun callingCodeToAlpha2(callingCode: String): String? = alpha2ByCallingCode[callingCode.removePrefix("+")]

    /** Alpha-2 code for an alpha-2 or alpha-3 [code], or null when unknown. */
    private fun toAlpha2(code: String): String? {
        // Trimming here makes name and flag lookups tolerant of spaces, unlike the public alpha-2,
        // alpha-3 and calling-code lookups above.
        val upper = code.trim().uppercase()
        return when (upper.length) {
            // A two-letter code counts if either table knows it, so a country listed only in
            // callingCodes is still accepted.
            2 -> upper.takeIf { it in alpha2ToAlpha3Map || it in callingCodes }
            // Example: " deu " becomes "DEU" and then "DE"; a length other than 2 or 3 gives null.
            3 -> alpha3ToAlpha2(upper)
            else -> null
        }
    }

    /** Country name, in the SDK language, for an alpha-2 or alpha-3 code; the code itself when unknown. */
    fun getCountryName(code: String): String {
        // An unknown code is returned exactly as passed, without trimming or changing its case.
        val alpha2 = toAlpha2(code) ?: return code
        // Falls back to the input code when the locale data has no display name for the country.
        return Locale("", alpha2).getDisplayCountry(DiditSdk.sdkLocale).ifBlank { code }
    }

    /** URL of the flag image for an alpha-2 or alpha-3 code. */
    fun getFlagUrl(code: String): String {
        // An unknown code still gives a URL, built from the trimmed, lowercased input. Example:
        // "DEU" gives "de", while an unknown "XYZ" gives "xyz".
        val alpha2 = (toAlpha2(code) ?: code.trim()).lowercase()
        return "https://flagcdn.com/w80/$alpha2.png"
    }
}
