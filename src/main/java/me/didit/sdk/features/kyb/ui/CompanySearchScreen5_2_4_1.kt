/*
 * Writes each new company name string into the shared companyName state.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.MutableState

internal class CompanySearchScreen5_2_4_1(
    private val companyName: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) { companyName.value = it }
}
