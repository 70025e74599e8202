package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/**
 * Structured company summary.
 */
data class KybCompanySummaryRaw(
    @SerializedName("company_name") val companyName: String,
    @SerializedName("registration_number") val registrationNumber: String? = null,
    @SerializedName("country_code") val countryCode: String,
    /**
     * Optional region of the company; null when absent.
     */
    @SerializedName("region") val region: String? = null,
    @SerializedName("is_from_registry") val isFromRegistry: Boolean = false,
    @SerializedName("status") val status: String? = null,
    @SerializedName("company_type") val companyType: String? = null,
    @SerializedName("incorporation_date") val incorporationDate: String? = null,
    @SerializedName("registered_address") val registeredAddress: String? = null,
    @SerializedName("tax_number") val taxNumber: String? = null,
    @SerializedName("risk_level") val riskLevel: String? = null,
    @SerializedName("alternative_names") val alternativeNames: String? = null,
    @SerializedName("nature_of_business") val natureOfBusiness: String? = null,
    @SerializedName("registered_capital") val registeredCapital: String? = null,
    @SerializedName("website") val website: String? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("phone") val phone: String? = null,
    @SerializedName("legal_entity_identifier") val legalEntityIdentifier: String? = null,
    @SerializedName("location_of_registration") val locationOfRegistration: String? = null,
)
