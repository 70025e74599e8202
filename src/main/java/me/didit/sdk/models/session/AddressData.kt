/*
 * Mutable postal address whose completeness checks treat whitespace-only fields as missing.
 */
package me.didit.sdk.models.session

/**
 * Postal address fields; blank values count as missing.
 */
data class AddressData(
    var street: String = "",
    var streetExtraInfo: String = "",
    var city: String = "",
    var state: String = "",
    var postalCode: String = "",
    var country: String = ""
) {
    /**
     * Requires every field except streetExtraInfo; for example, all set but a blank state gives
     * false.
     */
    val isComplete: Boolean
        get() = street.isNotBlank() && city.isNotBlank() && state.isNotBlank() &&
            postalCode.isNotBlank() && country.isNotBlank()

    /**
     * True only when all six fields, including streetExtraInfo, are blank.
     */
    val isEmpty: Boolean
        get() = street.isBlank() && streetExtraInfo.isBlank() && city.isBlank() &&
            state.isBlank() && postalCode.isBlank() && country.isBlank()

    companion object {
        val EMPTY = AddressData()
    }
}
