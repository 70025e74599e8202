/*
 * Holds every company form field as plain text in one immutable value, so changing a field means
 * making a new instance with the data class copy function.
 */
package me.didit.sdk.features.kyb.components

/**
 * Every field is a String that defaults to empty, except the phone calling code "1" and alpha-2
 * code "US", so a default instance starts with a US phone prefix; dates and capital amounts stay
 * unparsed text.
 */
internal data class CompanyFormState(
    val companyName: String = "",
    val alternativeNames: String = "",
    val registrationNumber: String = "",
    val taxNumber: String = "",
    val countryCode: String = "",
    val region: String = "",
    val companyType: String = "",
    val incorporationDate: String = "",
    val legalEntityIdentifier: String = "",
    val locationOfRegistration: String = "",
    val legalAddress: String = "",
    val natureOfBusiness: String = "",
    val registeredCapitalAmount: String = "",
    val registeredCapitalCurrency: String = "",
    val website: String = "",
    val email: String = "",
    val phoneCountryCallingCode: String = "1",
    val phoneCountryAlpha2Code: String = "US",
    val phoneNationalNumber: String = "",
    val controlScheme: String = "",
)
