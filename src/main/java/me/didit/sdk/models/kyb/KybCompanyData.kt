package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/**
 * Company data for KYB verification.
 *
 * @property companyName Full legal name of the company
 * @property registrationNumber Official registration number
 * @property countryCode Country code
 * @property region State/Province/Territory code
 * @property incorporationDate Date of incorporation
 * @property taxNumber Tax identification number
 * @property legalAddress Full legal address
 * @property companyType Type of company
 * @property alternativeNames Alternative names for the company
 * @property natureOfBusiness Nature/description of business activity
 * @property registeredCapitalAmount Registered capital amount
 * @property registeredCapitalCurrency Currency of the registered capital
 * @property website Company website URL
 * @property email Company email address
 * @property phone Company phone number
 * @property legalEntityIdentifier Legal Entity Identifier (LEI)
 * @property locationOfRegistration Location where company is registered
 * @property controlScheme Control scheme
 */
internal data class KybCompanyData(
    @SerializedName("company_name")
    val companyName: String,

    @SerializedName("registration_number")
    val registrationNumber: String? = null,

    @SerializedName("country_code")
    val countryCode: String,

    @SerializedName("region")
    val region: String? = null,

    @SerializedName("incorporation_date")
    val incorporationDate: String? = null,

    @SerializedName("tax_number")
    val taxNumber: String? = null,

    @SerializedName("legal_address")
    val legalAddress: String? = null,

    @SerializedName("company_type")
    val companyType: String? = null,

    @SerializedName("alternative_names")
    val alternativeNames: String? = null,

    @SerializedName("nature_of_business")
    val natureOfBusiness: String? = null,

    @SerializedName("registered_capital_amount")
    val registeredCapitalAmount: Double? = null,

    @SerializedName("registered_capital_currency")
    val registeredCapitalCurrency: String? = null,

    @SerializedName("website")
    val website: String? = null,

    @SerializedName("email")
    val email: String? = null,

    @SerializedName("phone")
    val phone: String? = null,

    @SerializedName("legal_entity_identifier")
    val legalEntityIdentifier: String? = null,

    @SerializedName("location_of_registration")
    val locationOfRegistration: String? = null,

    @SerializedName("control_scheme")
    val controlScheme: String? = null,
)
