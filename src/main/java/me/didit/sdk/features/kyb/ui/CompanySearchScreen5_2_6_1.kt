/*
 * Writes each new registration number string into the shared registrationNumber state.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.MutableState

internal class CompanySearchScreen5_2_6_1(
    private val registrationNumber: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) { registrationNumber.value = it }
}
