/*
 * Holds a participant's payment method details; every field is optional and defaults to null.
 */
package me.didit.sdk.transactions

data class DiditTransactionPaymentMethod(
    val type: String? = null,
    val accountId: String? = null,
    val issuingCountry: String? = null,
)
