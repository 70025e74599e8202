package me.didit.sdk.core.utils

/**
 * Phone number validation and formatting utilities.
 */
object PhoneValidator {

    /**
     * Expected national number lengths by calling code.
     * Maps calling code to Pair(min, max) of expected digit lengths.
     */
    private val countryRules: Map<String, Pair<Int, Int>> = mapOf(
        // NANP countries (1)
        "1" to Pair(10, 10),
        "7" to Pair(10, 10),    // Kazakhstan, Russia
        "20" to Pair(10, 10),   // Egypt
        "27" to Pair(9, 9),     // South Africa
        "30" to Pair(10, 10),   // Greece
        "31" to Pair(9, 9),     // Netherlands
        "32" to Pair(8, 9),     // Belgium
        "33" to Pair(9, 9),     // France
        "34" to Pair(9, 9),     // Spain
        "36" to Pair(8, 9),     // Hungary
        "39" to Pair(9, 11),    // Italy
        "40" to Pair(9, 9),     // Romania
        "41" to Pair(9, 9),     // Switzerland
        "43" to Pair(4, 13),    // Austria (variable)
        "44" to Pair(10, 10),   // United Kingdom
        "45" to Pair(8, 8),     // Denmark
        "46" to Pair(7, 13),    // Sweden (variable)
        "47" to Pair(8, 8),     // Norway
        "48" to Pair(9, 9),     // Poland
        "49" to Pair(6, 13),    // Germany (variable)
        "51" to Pair(9, 9),     // Peru
        "52" to Pair(10, 10),   // Mexico
        "53" to Pair(8, 8),     // Cuba
        "54" to Pair(10, 11),   // Argentina (10 or 11)
        "55" to Pair(10, 11),   // Brazil (10 or 11)
        "56" to Pair(9, 9),     // Chile
        "57" to Pair(10, 10),   // Colombia
        "58" to Pair(10, 10),   // Venezuela
        "60" to Pair(9, 10),    // Malaysia (variable)
        "61" to Pair(9, 9),     // Australia
        "62" to Pair(9, 12),    // Indonesia (variable)
        "63" to Pair(10, 10),   // Philippines
        "64" to Pair(8, 10),    // New Zealand (variable)
        "65" to Pair(8, 8),     // Singapore
        "66" to Pair(9, 9),     // Thailand
        "81" to Pair(10, 10),   // Japan
        "82" to Pair(9, 10),    // South Korea (variable)
        "84" to Pair(9, 10),    // Vietnam (variable)
        "86" to Pair(11, 11),   // China
        "90" to Pair(10, 10),   // Turkey
        "91" to Pair(10, 10),   // India
        "92" to Pair(10, 10),   // Pakistan
        "93" to Pair(9, 9),     // Afghanistan
        "94" to Pair(9, 9),     // Sri Lanka
        "95" to Pair(7, 10),    // Myanmar (variable)
        "98" to Pair(10, 10),   // Iran
        // Africa
        "212" to Pair(9, 9),    // Morocco
        "213" to Pair(9, 9),    // Algeria
        "216" to Pair(8, 8),    // Tunisia
        "218" to Pair(9, 9),    // Libya
        "220" to Pair(7, 7),    // Gambia
        "221" to Pair(9, 9),    // Senegal
        "223" to Pair(8, 8),    // Mali
        "224" to Pair(9, 9),    // Guinea
        "225" to Pair(10, 10),  // Ivory Coast
        "226" to Pair(8, 8),    // Burkina Faso
        "227" to Pair(8, 8),    // Niger
        "228" to Pair(8, 8),    // Togo
        "229" to Pair(8, 8),    // Benin
        "230" to Pair(7, 8),    // Mauritius
        "231" to Pair(7, 8),    // Liberia
        "232" to Pair(8, 8),    // Sierra Leone
        "233" to Pair(9, 9),    // Ghana
        "234" to Pair(10, 10),  // Nigeria
        "237" to Pair(9, 9),    // Cameroon
        "238" to Pair(7, 7),    // Cape Verde
        "239" to Pair(7, 7),    // Sao Tome
        "240" to Pair(9, 9),    // Equatorial Guinea
        "241" to Pair(7, 7),    // Gabon
        "242" to Pair(9, 9),    // Congo
        "243" to Pair(9, 9),    // DR Congo
        "244" to Pair(9, 9),    // Angola
        "245" to Pair(7, 7),    // Guinea-Bissau
        "248" to Pair(7, 7),    // Seychelles
        "249" to Pair(9, 9),    // Sudan
        "250" to Pair(9, 9),    // Rwanda
        "251" to Pair(9, 9),    // Ethiopia
        "252" to Pair(7, 8),    // Somalia
        "253" to Pair(6, 6),    // Djibouti
        "254" to Pair(9, 9),    // Kenya
        "255" to Pair(9, 9),    // Tanzania
        "256" to Pair(9, 9),    // Uganda
        "257" to Pair(8, 8),    // Burundi
        "258" to Pair(9, 9),    // Mozambique
        "260" to Pair(9, 9),    // Zambia
        "261" to Pair(9, 9),    // Madagascar
        "263" to Pair(9, 9),    // Zimbabwe
        "265" to Pair(7, 9),    // Malawi
        "266" to Pair(8, 8),    // Lesotho
        "267" to Pair(7, 8),    // Botswana
        "268" to Pair(7, 8),    // Eswatini
        "269" to Pair(7, 7),    // Comoros
        // Europe
        "351" to Pair(9, 9),    // Portugal
        "352" to Pair(8, 11),   // Luxembourg
        "353" to Pair(9, 9),    // Ireland
        "354" to Pair(7, 9),    // Iceland
        "355" to Pair(8, 9),    // Albania
        "356" to Pair(8, 8),    // Malta
        "357" to Pair(8, 8),    // Cyprus
        "358" to Pair(6, 11),   // Finland (variable)
        "359" to Pair(8, 9),    // Bulgaria
        "370" to Pair(8, 8),    // Lithuania
        "371" to Pair(8, 8),    // Latvia
        "372" to Pair(7, 8),    // Estonia
        "373" to Pair(8, 8),    // Moldova
        "374" to Pair(8, 8),    // Armenia
        "375" to Pair(9, 10),   // Belarus
        "376" to Pair(6, 6),    // Andorra
        "380" to Pair(9, 9),    // Ukraine
        "381" to Pair(8, 9),    // Serbia
        "382" to Pair(8, 8),    // Montenegro
        "385" to Pair(8, 9),    // Croatia (variable)
        "386" to Pair(8, 8),    // Slovenia
        "387" to Pair(8, 8),    // Bosnia
        "389" to Pair(8, 8),    // North Macedonia
        "420" to Pair(9, 9),    // Czech Republic
        "421" to Pair(9, 9),    // Slovakia
        // Americas
        "501" to Pair(7, 7),    // Belize
        "502" to Pair(8, 8),    // Guatemala
        "503" to Pair(8, 8),    // El Salvador
        "504" to Pair(8, 8),    // Honduras
        "505" to Pair(8, 8),    // Nicaragua
        "506" to Pair(8, 8),    // Costa Rica
        "507" to Pair(7, 8),    // Panama
        "509" to Pair(8, 8),    // Haiti
        "591" to Pair(8, 8),    // Bolivia
        "592" to Pair(7, 7),    // Guyana
        "593" to Pair(9, 9),    // Ecuador
        "595" to Pair(9, 9),    // Paraguay
        "597" to Pair(6, 7),    // Suriname
        "598" to Pair(8, 8),    // Uruguay
        "599" to Pair(7, 7),    // Curacao
        // Asia
        "852" to Pair(8, 8),    // Hong Kong
        "853" to Pair(8, 8),    // Macau
        "855" to Pair(8, 9),    // Cambodia
        "856" to Pair(8, 10),   // Laos
        "880" to Pair(10, 10),  // Bangladesh
        "886" to Pair(9, 9),    // Taiwan
        // Middle East and South Asia
        "960" to Pair(7, 7),    // Maldives
        "961" to Pair(7, 8),    // Lebanon
        "962" to Pair(8, 9),    // Jordan
        "963" to Pair(9, 9),    // Syria
        "964" to Pair(10, 10),  // Iraq
        "965" to Pair(8, 8),    // Kuwait
        "966" to Pair(9, 9),    // Saudi Arabia
        "967" to Pair(9, 9),    // Yemen
        "968" to Pair(8, 8),    // Oman
        "970" to Pair(9, 9),    // Palestine
        "971" to Pair(9, 9),    // UAE
        "972" to Pair(9, 9),    // Israel
        "973" to Pair(8, 8),    // Bahrain
        "974" to Pair(8, 8),    // Qatar
        "975" to Pair(8, 8),    // Bhutan
        "976" to Pair(8, 8),    // Mongolia
        "977" to Pair(10, 10),  // Nepal
        // Central Asia and Caucasus
        "992" to Pair(9, 9),    // Tajikistan
        "993" to Pair(8, 8),    // Turkmenistan
        "994" to Pair(9, 9),    // Azerbaijan
        "995" to Pair(9, 9),    // Georgia
        "996" to Pair(9, 9),    // Kyrgyzstan
        "998" to Pair(9, 9), // Uzbekistan
    )

    /** Default range for countries not in the rule set. */
    private const val DEFAULT_MIN = 6
    /**
     * Applies to any code absent from the table, including malformed ones, so an unknown code
     * accepts 6 to 12 digits.
     */
    private const val DEFAULT_MAX = 12

    /**
     * Validate a local phone number against expected national number lengths.
     */
    fun validate(phoneNumber: String, callingCode: String): Boolean {
        // Separators such as spaces, dashes and parentheses are dropped before counting. isDigit
        // also accepts non-ASCII Unicode digits, so those count toward the length too. A leading
        // trunk zero is kept and counted, e.g. "07911 123456" under "44" gives 11 digits and fails
        // the 10..10 rule.
        val digits = phoneNumber.filter { it.isDigit() }
        // Lookup is by exact string, so the calling code must be bare digits: a "+1" or "001" key
        // misses the table and silently falls back to the 6..12 default rather than the ten-digit
        // NANP rule.
        val (min, max) = countryRules[callingCode] ?: Pair(DEFAULT_MIN, DEFAULT_MAX)
        // Both bounds are inclusive: under "32" (8..9), 8 and 9 digits pass, while 7 and 10 fail.
        // Empty or digit-free input gives length 0, which always fails because no minimum in the
        // table or default is below 4.
        return digits.length in min..max
    }

    /**
     * Format phone number for API submission.
     * Returns "+{callingCode}{nationalNumber}"
     *
     * Example: "+14155551234"
     */
    fun formatForAPI(phoneNumber: String, callingCode: String): String {
        // Uses the same digit filter as validate, so the submitted number carries exactly the
        // digits that were length-checked. Any non-ASCII digits pass through unchanged.
        val cleaned = phoneNumber.filter { it.isDigit() }
        // The calling code is inserted as given, with no cleaning. Example: "(415) 555-1234" with
        // "1" gives "+14155551234". An empty phone number yields just "+1".
        return "+$callingCode$cleaned"
    }

    /**
     * Format phone number for display purposes.
     *
     * Example: "(+1) 415-555-1234"
     */
    fun formatForDisplay(phoneNumber: String, callingCode: String): String {
        // Unlike formatForAPI, the phone number is shown exactly as typed, with no digit filtering
        // or validation. Example: "415-555-1234" with "1" gives "(+1) 415-555-1234".
        return "(+$callingCode) $phoneNumber"
    }
}
