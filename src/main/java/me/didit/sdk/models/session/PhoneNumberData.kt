/*
 * Holds an editable phone entry; only the number decides emptiness, so "  " counts as empty.
 */
package me.didit.sdk.models.session

/**
 * Mutable phone number entry
 */
data class PhoneNumberData(
    var countryCode: String = "",
    var callingCode: String = "",
    var number: String = "",
) {
    val isEmpty: Boolean get() = number.trim().isEmpty()

    val displayValue: String get() = "+$callingCode $number"
}
