/*
 * Renders the KYB search-results step from state flows exposed by a KybCoordinator, shows the
 * returned companies as selectable cards and hands the chosen one back to the coordinator. While
 * the collected response is missing or not marked resolved, a coroutine polls the coordinator
 * every three seconds and shows an in-progress row. Once resolved, the list area shows either the
 * cards or an empty-state box. The current selection lives only in this composable's remembered
 * state, and every network-facing action goes through coordinator calls launched in the
 * composition scope.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import me.didit.sdk.R
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.features.kyb.KybScreen
import me.didit.sdk.features.kyb.components.CompanyCard
import me.didit.sdk.models.kyb.KybCompanySearchResult
import me.didit.sdk.ui.components.DiditFlowRow
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Draws one results step; currentStep, totalSteps and onClose are only passed on to the header,
 * and a null onClose is passed as null.
 */
@Composable
fun SearchResultsScreen(
    coordinator: KybCoordinator,
    currentStep: Int,
    totalSteps: Int,
    onClose: (() -> Unit)? = null
) {
    // Click handlers launch the coordinator's suspend calls in this scope, so those jobs are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val searchResponse by coordinator.searchResponse.collectAsState()
    val isLoading by coordinator.isLoading.collectAsState()
    val errorMessage by coordinator.errorMessage.collectAsState()
    val searchCountry by coordinator.searchCountry.collectAsState()
    val searchCompanyName by coordinator.searchCompanyName.collectAsState()
    val searchRegistrationNumber by coordinator.searchRegistrationNumber.collectAsState()

    // Builds the identifiers shown in the description from the trimmed inputs, dropping blank
    // ones; for example, " Acme " with number "123" gives "Acme · 123", and "Acme" with a blank
    // number gives just "Acme".
    val searchedIdentifiersDisplay = listOf(
        searchCompanyName.trim(),
        searchRegistrationNumber.trim()
    ).filter { it.isNotEmpty() }.joinToString(" \u00b7 ")

    // Holds the tapped card only until the user presses the check button; it is not written to the
    // coordinator before then.
    var selectedCompany by remember { mutableStateOf<KybCompanySearchResult?>(null) }

    // A null response counts as no companies and unresolved, so the in-progress row shows and
    // polling runs before the first response arrives.
    val companies = searchResponse?.companies ?: emptyList()
    val searchResolved = searchResponse?.searchResolved ?: false

    // Auto-poll for updated search results while the search is not yet resolved
    LaunchedEffect(searchResolved) {
        // The effect is keyed on searchResolved, so when the flag flips to true the running loop
        // is cancelled and the relaunched effect returns here at once.
        if (searchResolved) return@LaunchedEffect
        while (true) {
            // The delay comes before each poll, so the first poll happens three seconds after the
            // screen shows an unresolved response.
            delay(3000L)
            val polled = coordinator.pollSearchStatus()
            // A null poll result does not end the loop; only a returned response marked resolved
            // does, or cancellation of the effect.
            if (polled != null && polled.searchResolved) break
        }
    }

    ScreenContainer(
        modifier = Modifier.fillMaxSize().padding(horizontal = DiditDimensions.spacingXL)
    ) {
        FeatureStepsHeader(
            currentStep = currentStep,
            totalSteps = totalSteps,
            onBack = { coordinator.goBackToSearch() },
            onClose = onClose
        )

        Spacer(Modifier.height(DiditDimensions.spacingXL))

        Text(
            text = stringResource(R.string.kyb_results_title),
            style = DiditTypography.title,
            color = ThemeManager.primary
        )

        Spacer(Modifier.height(DiditDimensions.spacingXL))

        // Description
        Text(
            text = stringResource(R.string.kyb_results_description, searchedIdentifiersDisplay),
            style = DiditTypography.body,
            color = ThemeManager.secondary
        )

        // The fallback link needs both a search the response reports as by registration number and
        // a trimmed number of at least three characters; "12" hides it.
        val showRegNumberFallback = searchResponse?.searchedBy == "registration_number"
                && searchRegistrationNumber.trim().length >= 3

        // Offer to search the registration number as a company name instead
        if (showRegNumberFallback) {
            Spacer(Modifier.height(DiditDimensions.spacingXL))

            Text(
                text = stringResource(R.string.kyb_results_searched_by_registration_number),
                style = DiditTypography.smallCaption,
                color = ThemeManager.surface1
            )

            Text(
                text = stringResource(R.string.kyb_results_search_as_company_name),
                style = DiditTypography.smallCaption.copy(
                    textDecoration = TextDecoration.Underline
                ),
                color = ThemeManager.button1,
                modifier = Modifier.clickable(enabled = !isLoading) {
                    // Disabled while isLoading, so the repeat search cannot be started again while
                    // a coordinator request is running.
                    scope.launch { coordinator.searchSavedRegistrationNumberAsCompanyName() }
                }
            )
        }

        // Still-searching indicator, shown while the search is not yet resolved
        if (!searchResolved) {
            // The in-progress row is shown only while the response is missing or unresolved, above
            // whatever companies have already arrived.
            Spacer(Modifier.height(DiditDimensions.spacingSM))
            Row(
                modifier = Modifier.alpha(0.8f),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                CircularProgressIndicator(
                    strokeWidth = 1.5.dp,
                    modifier = Modifier.size(12.dp),
                    color = ThemeManager.surface1
                )
                Text(
                    text = stringResource(R.string.kyb_results_still_searching),
                    fontSize = 11.sp,
                    color = ThemeManager.surface1
                )
            }
        }

        Spacer(Modifier.height(DiditDimensions.spacingLG))

        // Results list
        if (companies.isEmpty() && searchResolved) {
            Spacer(Modifier.height(DiditDimensions.spacingSM))
            Column(
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(ThemeManager.radiusButton))
                    .background(ThemeManager.surface2)
                    .padding(DiditDimensions.spacingLG),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = stringResource(R.string.kyb_results_empty),
                    style = DiditTypography.headline,
                    color = ThemeManager.primary,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(DiditDimensions.spacingXL))
                Text(
                    text = stringResource(R.string.kyb_results_empty_description),
                    style = DiditTypography.body,
                    color = ThemeManager.secondary,
                    textAlign = TextAlign.Center
                )
            }
            // This weighted spacer takes the room the LazyColumn takes in the other branch,
            // keeping the footer and button at the bottom in both cases.
            Spacer(Modifier.weight(1f))
        } else {
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM)
            ) {
                items(companies) { company ->
                    val isSelected = selectedCompany?.kybResponseId == company.kybResponseId
                    CompanyCard(
                        company = company,
                        isSelected = isSelected,
                        onClick = { selectedCompany = company },
                        searchCountryCode = searchCountry
                    )
                }
            }
        }

        // Error message
        errorMessage?.let {
            // The coordinator's error is shown under the list whether or not any companies were
            // found.
            Spacer(Modifier.height(DiditDimensions.spacingSM))
            Text(
                text = it,
                style = DiditTypography.smallCaption,
                color = Color(0xFFE53E3E)
            )
        }

        // The manual-entry link below navigates straight to MANUAL_ENTRY and, unlike the fallback
        // link, is not disabled while loading.
        DiditFlowRow(
            Modifier.fillMaxWidth(),
            centerRows = true
        ) {
            Text(
                text = stringResource(R.string.kyb_results_didnt_find) + " ",
                fontSize = 14.sp,
                color = ThemeManager.surface1
            )
            Text(
                text = stringResource(R.string.kyb_results_manual_entry),
                fontSize = 14.sp,
                color = ThemeManager.button1,
                fontWeight = FontWeight.Medium,
                textDecoration = TextDecoration.Underline,
                modifier = Modifier.clickable { coordinator.navigateTo(KybScreen.MANUAL_ENTRY) }
            )
        }

        Spacer(Modifier.height(DiditDimensions.spacingMD))

        // The button is enabled only with a selection and no request in flight; the null check in
        // onClick also makes a press with no selection do nothing.
        PrimaryButton(
            text = stringResource(R.string.kyb_results_check_button),
            onClick = {
                selectedCompany?.let { company ->
                    scope.launch { coordinator.selectCompany(company) }
                }
            },
            enabled = selectedCompany != null && !isLoading,
            loading = isLoading,
            modifier = Modifier.fillMaxWidth()
        )

        // The powered-by footer and the trailing spacer stay at the bottom because the list or the
        // empty-state spacer above takes all remaining height.
        Spacer(Modifier.height(DiditDimensions.spacingMD))

        PoweredByView(modifier = Modifier.fillMaxWidth())

        Spacer(Modifier.height(DiditDimensions.spacingXL))
    }
}
