/*
 * Gson-mapped request body for submitting KYB company data, beneficiaries and locale; every field
 * may be omitted.
 */
package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

internal data class KybSubmitPayload(
    @SerializedName("company_data") val companyData: KybCompanyData? = null,
    @SerializedName("beneficiaries") val beneficiaries: List<KybBeneficiaryInput>? = null,
    @SerializedName("locale") val locale: String? = null
)
