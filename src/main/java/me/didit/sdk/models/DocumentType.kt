package me.didit.sdk.models

import android.content.Context
import android.util.Log
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import me.didit.sdk.R
import me.didit.sdk.core.utils.SdkLogger

/**
 * Supported document types for verification.
 */
enum class DocumentType(
    val displayName: String,
    /** Short internal code (e.g., "P", "ID") */
    val code: String,
    /** API parameter value (e.g., "PASSPORT", "ID_CARD") */
    val apiString: String
) {
    /** Passport */
    PASSPORT("Passport", "P", "PASSPORT"),

    /** Identity Card */
    ID_CARD("Identity Card", "ID", "ID_CARD"),

    /** Driver's License */
    DRIVERS_LICENSE("Driver's License", "DL", "DRIVERS_LICENSE"),

    /** Residence Permit */
    RESIDENCE_PERMIT("Residence Permit", "RP", "RESIDENCE_PERMIT"),

    /** Health Insurance Card */
    HEALTH_INSURANCE_CARD("Health Insurance Card", "HIC", "HEALTH_INSURANCE_CARD"),

    /** Tax Card/ID */
    TAX_CARD("Tax Card", "TC", "TAX_CARD"),

    /** Social Security Card */
    SOCIAL_SECURITY_CARD("Social Security Card", "SSC", "SOCIAL_SECURITY_CARD");

    /**
     * This `when` is exhaustive with no `else`, so a new constant fails to compile until it gets a
     * string resource.
     */
    @StringRes
    fun getStringResId(): Int = when (this) {
        // These strings are the localized generic names. `displayName(...)` does not use them and
        // falls back to the English `displayName` property.
        PASSPORT -> R.string.document_type_passport
        ID_CARD -> R.string.document_type_id_card
        DRIVERS_LICENSE -> R.string.document_type_drivers_license
        RESIDENCE_PERMIT -> R.string.document_type_residence_permit
        HEALTH_INSURANCE_CARD -> R.string.document_type_health_insurance_card
        TAX_CARD -> R.string.document_type_tax_card
        SOCIAL_SECURITY_CARD -> R.string.document_type_social_security_card
    }

    /**
     * This is exhaustive like the string mapping, so every new constant must be given an icon
     * here.
     */
    @DrawableRes
    fun getIconResId(): Int = when (this) {
        PASSPORT -> R.drawable.ic_document_passport
        ID_CARD -> R.drawable.ic_document_id_card
        DRIVERS_LICENSE -> R.drawable.ic_document_driving_license
        RESIDENCE_PERMIT -> R.drawable.ic_document_residence_permit
        HEALTH_INSURANCE_CARD -> R.drawable.ic_document_health_insurance
        TAX_CARD -> R.drawable.ic_document_tax_card
        SOCIAL_SECURITY_CARD -> R.drawable.ic_document_tax_card // Reuses the tax card icon
    }

    /**
     * Every type except PASSPORT needs a back scan, so a newly added constant needs one too unless
     * it is excluded here.
     */
    val requiresBackScan: Boolean
        get() = this != PASSPORT

    /**
     * Get the display name for this document type with support for country-specific names.
     *
     * Some countries have a specific local term for a document type.
     * This method returns the country-specific name when available, falling back to the generic name.
     *
     * @param countryCode ISO 3166-1 alpha-3 country code (e.g., "BRA", "MEX"). Can be null.
     * @param context Optional Android Context to resolve localized string resources. If null, returns English.
     * @return Country-specific or generic display name
     */
    fun displayName(countryCode: String?, context: Context? = null): String {
        // Handle null or empty country code - always return English
        if (countryCode.isNullOrEmpty()) {
            return displayName
        }

        // Look up country-specific override using string resource ID
        val overrideKey = "${countryCode.uppercase()}_${this.name}"
        // The key is the uppercased country code plus the enum constant's name, e.g. "bra" with
        // ID_CARD gives "BRA_ID_CARD". Only alpha-3 codes can match, so an alpha-2 code such as
        // "BR" always falls back to the generic name. An unknown country also falls back.
        val overrideStringResId = COUNTRY_OVERRIDES_RES_IDS[overrideKey]

        // Return localized string if available, otherwise fallback to enum's displayName
        return overrideStringResId?.let { context?.getString(it) } ?: displayName
    }

    /**
     * Map keys end in the enum `name`, not `apiString`. The two are identical today, but renaming
     * a constant without updating its keys silently drops those overrides.
     */
    companion object {
        /**
         * Look up a document type by display name, code, or API string.
         */
        fun fromApiString(value: String): DocumentType? =
            entries.find { it.displayName.equals(value, ignoreCase = true) }
                ?: entries.find { it.code.equals(value, ignoreCase = true) }
                ?: entries.find { it.apiString.equals(value, ignoreCase = true) }
                ?: run {
                    // Matching tries display name, then code, then API string, all ignoring case.
                    // For example, "id" resolves through the code to ID_CARD, and "identity card"
                    // resolves through the display name. The first entry matched in the earlier
                    // pass wins, so a new code equal to another entry's display name would change
                    // results.
                    if (SdkLogger.isEnabled) {
                        Log.w("DiditSDK", "Unknown document type: $value")
                    }
                    // An unrecognised value yields null, never an exception. The warning is
                    // written only when SDK logging is enabled.
                    null
                }

        /**
         * Look up a document type by its short code.
         */
        fun fromCode(code: String): DocumentType? =
            entries.find { it.code.equals(code, ignoreCase = true) }

        /**
         * This matches `apiString` only, and logs nothing on a miss. So "P" or "Passport" returns
         * null here, while `fromApiString` resolves both to PASSPORT.
         */
        fun fromApiStringStrict(apiString: String): DocumentType? =
            entries.find { it.apiString.equals(apiString, ignoreCase = true) }

        /**
         * Map of country-specific document type string resource IDs.
         * Key format: "COUNTRYCODE_DOCUMENTTYPE" (e.g., "BRA_ID_CARD").
         * Values are R.string.* resource IDs that can be localized per language.
         */
        private val COUNTRY_OVERRIDES_RES_IDS: Map<String, Int> = mapOf(
            // United Arab Emirates (ARE)
            "ARE_ID_CARD" to R.string.document_type_are_id_card,
            "ARE_RESIDENCE_PERMIT" to R.string.document_type_are_residence_permit,

            // Argentina (ARG)
            "ARG_ID_CARD" to R.string.document_type_arg_id_card,

            // Belize (BLZ)
            "BLZ_ID_CARD" to R.string.document_type_blz_id_card,

            // Bolivia (BOL)
            "BOL_ID_CARD" to R.string.document_type_bol_id_card,
            "BOL_RESIDENCE_PERMIT" to R.string.document_type_bol_residence_permit,

            // Brazil (BRA)
            "BRA_DRIVERS_LICENSE" to R.string.document_type_bra_drivers_license,
            "BRA_ID_CARD" to R.string.document_type_bra_id_card,
            "BRA_RESIDENCE_PERMIT" to R.string.document_type_bra_residence_permit,

            // Chile (CHL)
            "CHL_ID_CARD" to R.string.document_type_chl_id_card,
            "CHL_RESIDENCE_PERMIT" to R.string.document_type_chl_residence_permit,

            // Colombia (COL)
            "COL_ID_CARD" to R.string.document_type_col_id_card,
            "COL_RESIDENCE_PERMIT" to R.string.document_type_col_residence_permit,

            // Costa Rica (CRI)
            "CRI_ID_CARD" to R.string.document_type_cri_id_card,
            "CRI_RESIDENCE_PERMIT" to R.string.document_type_cri_residence_permit,

            // Cuba (CUB)
            "CUB_DRIVERS_LICENSE" to R.string.document_type_cub_drivers_license,
            "CUB_ID_CARD" to R.string.document_type_cub_id_card,
            "CUB_RESIDENCE_PERMIT" to R.string.document_type_cub_residence_permit,

            // Dominican Republic (DOM)
            "DOM_ID_CARD" to R.string.document_type_dom_id_card,
            "DOM_RESIDENCE_PERMIT" to R.string.document_type_dom_residence_permit,

            // Ecuador (ECU)
            "ECU_ID_CARD" to R.string.document_type_ecu_id_card,
            "ECU_RESIDENCE_PERMIT" to R.string.document_type_ecu_residence_permit,

            // Spain (ESP)
            "ESP_ID_CARD" to R.string.document_type_esp_id_card,

            // Guatemala (GTM)
            "GTM_ID_CARD" to R.string.document_type_gtm_id_card,
            "GTM_RESIDENCE_PERMIT" to R.string.document_type_gtm_residence_permit,

            // Honduras (HND)
            "HND_ID_CARD" to R.string.document_type_hnd_id_card,
            "HND_RESIDENCE_PERMIT" to R.string.document_type_hnd_residence_permit,

            // Haiti (HTI)
            "HTI_ID_CARD" to R.string.document_type_hti_id_card,

            // India (IND)
            "IND_ID_CARD" to R.string.document_type_ind_id_card,

            // Indonesia (IDN)
            "IDN_ID_CARD" to R.string.document_type_idn_id_card,

            // Italy (ITA)
            "ITA_ID_CARD" to R.string.document_type_ita_id_card,

            // Mexico (MEX)
            "MEX_DRIVERS_LICENSE" to R.string.document_type_mex_drivers_license,
            "MEX_ID_CARD" to R.string.document_type_mex_id_card,
            "MEX_RESIDENCE_PERMIT" to R.string.document_type_mex_residence_permit,

            // Nicaragua (NIC)
            "NIC_ID_CARD" to R.string.document_type_nic_id_card,
            "NIC_RESIDENCE_PERMIT" to R.string.document_type_nic_residence_permit,

            // Panama (PAN)
            "PAN_ID_CARD" to R.string.document_type_pan_id_card,
            "PAN_RESIDENCE_PERMIT" to R.string.document_type_pan_residence_permit,

            // Peru (PER)
            "PER_ID_CARD" to R.string.document_type_per_id_card,
            "PER_RESIDENCE_PERMIT" to R.string.document_type_per_residence_permit,

            // Philippines (PHL)
            "PHL_ID_CARD" to R.string.document_type_phl_id_card,

            // Poland (POL)
            "POL_ID_CARD" to R.string.document_type_pol_id_card,

            // Portugal (PRT)
            "PRT_ID_CARD" to R.string.document_type_prt_id_card,

            // Paraguay (PRY)
            "PRY_ID_CARD" to R.string.document_type_pry_id_card,
            "PRY_RESIDENCE_PERMIT" to R.string.document_type_pry_residence_permit,

            // Russia (RUS)
            "RUS_ID_CARD" to R.string.document_type_rus_id_card,
            "RUS_PASSPORT" to R.string.document_type_rus_passport,

            // Singapore (SGP)
            "SGP_ID_CARD" to R.string.document_type_sgp_id_card,

            // El Salvador (SLV)
            "SLV_ID_CARD" to R.string.document_type_slv_id_card,
            "SLV_RESIDENCE_PERMIT" to R.string.document_type_slv_residence_permit,

            // Turkey (TUR)
            "TUR_ID_CARD" to R.string.document_type_tur_id_card,

            // Uruguay (URY)
            "URY_ID_CARD" to R.string.document_type_ury_id_card,

            // Venezuela (VEN)
            "VEN_ID_CARD" to R.string.document_type_ven_id_card,
            "VEN_RESIDENCE_PERMIT" to R.string.document_type_ven_residence_permit,

            // Vietnam (VNM)
            "VNM_ID_CARD" to R.string.document_type_vnm_id_card
        )
    }
}
