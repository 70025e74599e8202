/*
 * Gson parses a country's document map into this class, each short JSON key filling one document
 * kind; every field defaults to null, so a missing key leaves that kind absent.
 */
package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

data class CountryDocumentsRaw(
    @SerializedName("P") val passport: DocumentDetailsRaw? = null,
    @SerializedName("DL") val driversLicense: DocumentDetailsRaw? = null,
    @SerializedName("ID") val idCard: DocumentDetailsRaw? = null,
    @SerializedName("RP") val residencePermit: DocumentDetailsRaw? = null,
    @SerializedName("HIC") val healthInsuranceCard: DocumentDetailsRaw? = null,
    @SerializedName("TC") val taxCard: DocumentDetailsRaw? = null,
    @SerializedName("SSC") val socialSecurityCard: DocumentDetailsRaw? = null,
)
