/*
 * Runs the company search: with a country chosen, it hides the keyboard, calls i_2.a, clears the
 * coordinator's error, builds a search code from the country and optional US state, and then
 * launches searchCompany in the scope.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.MutableState
import B1.Y1_2
import B1.t1_2
import g1.i_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.features.kyb.buildSearchCountryCode
import me.didit.sdk.models.Country

internal class CompanySearchScreen5_3(
    private val keyboardController: Y1_2?,
    private val focusManager: i_2,
    private val coordinator: KybCoordinator,
    private val scope: CoroutineScope,
    private val selectedCountry: MutableState<Country?>,
    private val selectedUsState: MutableState<String?>,
    private val companyName: MutableState<String>,
    private val registrationNumber: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        val country = selectedCountry.value
        // With no country chosen, nothing happens, including no keyboard or focus change.
        if (country == null) return
        keyboardController?.let { (it as t1_2).a() }; i_2.a(focusManager)
        // Clear any error from a previous attempt before searching again.
        coordinator.clearError()
        val searchCode = buildSearchCountryCode(country.alpha2Code, selectedUsState.value)
        // The name and number are read and trimmed only when the coroutine runs, so invoke returns
        // before the search finishes.
        scope.launch {
            coordinator.searchCompany(
                searchCode,
                companyName.value.trim(),
                registrationNumber.value.trim()
            )
        }
    }
}
