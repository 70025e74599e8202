/*
 * Renders a company search form for the KYB flow and hands the search to
 * `KybCoordinator.searchCompany`. The form has a country picker, a US state picker shown only for
 * the US, company name and registration number fields, and a search button. Saved search values
 * from the coordinator take precedence over the session's expected details when the fields are
 * first filled. The country is chosen once, through a chain of fallbacks. When expected details
 * are present and nothing was saved, the search starts by itself once the form matches those
 * details. Loading and error state come from the coordinator's flows, and `SearchTextField` draws
 * both text inputs.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import me.didit.sdk.R
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.core.utils.GeolocationManager
import me.didit.sdk.features.document.components.CountrySelectionModal
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.features.kyb.buildSearchCountryCode
import me.didit.sdk.features.kyb.components.UsStateSelectionModal
import me.didit.sdk.features.kyb.components.UsStateSelectorButton
import me.didit.sdk.features.kyb.isUSCountry
import me.didit.sdk.features.kyb.splitSearchCountryCode
import me.didit.sdk.models.Country
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager
import java.util.Locale

/**
 * Builds the whole search screen from the coordinator's state plus local remembered state. It also
 * shows the country and state modals over the screen while their flags are set. `currentStep` and
 * `totalSteps` only feed the header, and `onClose` is passed to the header unchanged.
 */
@Composable
public fun CompanySearchScreen(
    coordinator: KybCoordinator, currentStep: Int, totalSteps: Int, onClose: (() -> Unit)? = null
) {
    // Both searches are launched in this scope rather than inside an effect, so they keep running
    // when the effects relaunch.
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // The same flag swaps the form for a spinner, relabels the button, disables it and holds back
    // the automatic search.
    val isLoading by coordinator.isLoading.collectAsState()
    val errorMessage by coordinator.errorMessage.collectAsState()
    // Remembered without a key, so the accepted list is read from the coordinator only once while
    // this screen stays in composition.
    val acceptedCountries = remember { coordinator.getAcceptedCountries() }

    // Country state
    // Use acceptedCountries if provided, otherwise use full list
    val allCountries = remember(acceptedCountries) {
        // An empty accepted list means there is no restriction, so the picker offers every ISO
        // country that maps to an alpha-3 code and a `Country`. Codes that fail either step are
        // dropped by `mapNotNull`.
        if (acceptedCountries.isEmpty()) {
            // Get alpha-2 codes from Locale and convert to alpha-3 and Country objects
            Locale.getISOCountries().mapNotNull { alpha2 ->
                CountryUtils.alpha2ToAlpha3(alpha2)?.let { alpha3 ->
                    Country.from(alpha3)
                }
            }.sortedBy { it.name }
        } else {
            // Entries that `Country.fromAny` can't resolve are dropped silently. The list is
            // sorted by display name, as in the other branch.
            acceptedCountries.mapNotNull { Country.fromAny(it) }.sortedBy { it.name }
        }
    }

    // Expected details of the session step (registry country, company name, registration number)
    val expectedDetails = remember { coordinator.getSessionStepData()?.kybExpectedDetails }
    // Splits the expected registry country into a country part and a state part. These decide the
    // field locks, the preselected state and whether the search runs by itself.
    val (parsedCountryAlpha2, parsedStateCode) = splitSearchCountryCode(expectedDetails?.registryCountry)
    val expectedCompanyName = remember { expectedDetails?.companyName ?: "" }
    val expectedRegistrationNumber = remember { expectedDetails?.registrationNumber ?: "" }
    val savedCompanyName = remember { coordinator.searchCompanyName.value }
    val savedRegistrationNumber = remember { coordinator.searchRegistrationNumber.value }
    // Previous combined search_country code (country + state); decomposed below.
    val restoredSearchCountry = remember { coordinator.searchCountry.value ?: "" }
    val (restoredCountryCode, restoredStateCode) = splitSearchCountryCode(restoredSearchCountry)

    // A saved value of any kind means the user searched before. All saved values then win, even
    // blank ones. For example, a saved name "Acme" with no saved number starts the number field
    // empty even if the expected details carry one.
    val hasRestoredCompanyOption =
        restoredSearchCountry.isNotEmpty() || savedCompanyName.isNotBlank() || savedRegistrationNumber.isNotBlank()
    var companyName by remember {
        mutableStateOf(if (hasRestoredCompanyOption) savedCompanyName else expectedCompanyName)
    }
    var registrationNumber by remember {
        mutableStateOf(if (hasRestoredCompanyOption) savedRegistrationNumber else expectedRegistrationNumber)
    }
    // Stays null until the first effect below picks a country. Until then `canSearch` and the text
    // fields are disabled.
    var selectedCountry by remember { mutableStateOf<Country?>(null) }

    // Modals
    var showCountryPicker by remember { mutableStateOf(false) }
    var showStatePicker by remember { mutableStateOf(false) }
    // A state from a previous search wins over the expected state. Both may be empty, which leaves
    // no state selected.
    var selectedUsState by remember {
        mutableStateOf(restoredStateCode.ifEmpty { parsedStateCode })
    }

    val requiresUsState = selectedCountry?.let { isUSCountry(it.alpha2Code) } ?: false
    // Only the selected country is uppercased before comparing. The lock holds only while the
    // chosen country is the expected registry country.
    val isCountryLockedByExpectedDetails =
        parsedCountryAlpha2.isNotEmpty() &&
                selectedCountry?.alpha2Code?.uppercase() == parsedCountryAlpha2
    // The state picker is locked only when the country is locked and the expected details also
    // name a state.
    val isRegionLockedByExpectedDetails = isCountryLockedByExpectedDetails && parsedStateCode.isNotEmpty()
    // Guards the fallback chain so it runs at most once while this state is remembered.
    var hasInitialized by remember { mutableStateOf(false) }

    // Initialize default country
    LaunchedEffect(Unit) {
        if (hasInitialized) {
            return@LaunchedEffect
        }
        hasInitialized = true

        // Each step returns as soon as it finds a match. Every candidate must be in
        // `allCountries`, so a country outside the accepted list is never preselected.
        if (selectedCountry == null && allCountries.isNotEmpty()) {
            // 1. Restore previously searched country
            if (restoredCountryCode.isNotEmpty()) {
                // The restored country part is tried as alpha-2 first, then through
                // `Country.from`. The match is made by `code`, so the instance taken from the list
                // is what gets selected.
                val country = Country.fromAlpha2(restoredCountryCode) ?: Country.from(restoredCountryCode)
                val match = country?.let { c -> allCountries.find { it.code == c.code } }
                if (match != null) {
                    selectedCountry = match
                    return@LaunchedEffect
                }
            }
            // 2. Try expected registry country, then the session's expected country
            val expectedCode = parsedCountryAlpha2.ifEmpty { null } ?: coordinator.getSessionStepData()?.countryExpected
            if (expectedCode != null) {
                // Here the lookup order is reversed: `Country.from` is tried before the alpha-2
                // lookup.
                val country = Country.from(expectedCode) ?: Country.fromAlpha2(expectedCode)
                val match = country?.let { c -> allCountries.find { it.code == c.code } }
                if (match != null) {
                    selectedCountry = match; return@LaunchedEffect
                }
            }

            // 3. Try detected country
            val detected = GeolocationManager.detectedCountry.value
            if (detected != null) {
                val country = Country.fromAlpha2(detected)
                val match = country?.let { c -> allCountries.find { it.code == c.code } }
                if (match != null) {
                    selectedCountry = match; return@LaunchedEffect
                }
            }

            // 4. Try default locale country
            val defaultAlpha2 = Locale.getDefault().country.uppercase()
            val match = allCountries.find { it.alpha2Code.uppercase() == defaultAlpha2 }
            if (match != null) {
                selectedCountry = match
            }
        }
    }

    // Starts country detection only when it hasn't been attempted yet.
    LaunchedEffect(Unit) {
        if (!GeolocationManager.detectionAttempted.value) {
            GeolocationManager.detectCountry()
        }
    }

    // Search needs a country, then either a non-blank registration number or a trimmed name of at
    // least 3 characters, plus a state when the country is the US. For example, " Ac " trims to 2
    // characters and fails unless a number is entered.
    val canSearch =
        selectedCountry != null &&
                (registrationNumber.isNotBlank() || companyName.trim().length >= 3) &&
                (!requiresUsState || selectedUsState.isNotBlank())

    // Auto-run the search once when the form is still prefilled from the expected details.
    val shouldAutoRunSearchFromExpectedDetails =
        parsedCountryAlpha2.isNotEmpty() &&
                (expectedCompanyName.isNotEmpty() || expectedRegistrationNumber.isNotEmpty()) &&
                !hasRestoredCompanyOption
    // Remembered so the automatic search fires at most once while this screen stays composed.
    var hasAutoRunSearch by remember { mutableStateOf(false) }

    // Keyed on the form values and loading, so the effect reruns as they change. It waits for the
    // first effect to set the country and for any load to finish.
    LaunchedEffect(selectedCountry, selectedUsState, companyName, registrationNumber, isLoading) {
        if (!shouldAutoRunSearchFromExpectedDetails || hasAutoRunSearch || isLoading) return@LaunchedEffect
        // The form must still equal the expected values exactly, with the country locked. Any edit
        // by the user stops the automatic search for good.
        if (!isCountryLockedByExpectedDetails ||
            selectedUsState != parsedStateCode ||
            companyName != expectedCompanyName ||
            registrationNumber != expectedRegistrationNumber ||
            !canSearch
        ) return@LaunchedEffect
        // Set before launching, so the relaunch caused by the loading change can't start a second
        // search.
        hasAutoRunSearch = true
        val country = selectedCountry ?: return@LaunchedEffect

        // Joins the country's alpha-2 code and the chosen state into the single code the
        // coordinator takes. The state may be empty for countries other than the US.
        val fullCountryCode = buildSearchCountryCode(country.alpha2Code, selectedUsState)
        // Launched in the screen's scope, as the button does: the isLoading change relaunches this
        // effect, which would cancel a search running inside it and leave it loading.
        scope.launch {
            coordinator.searchCompany(
                countryCode = fullCountryCode,
                companyName = companyName.trim(),
                registrationNumber = registrationNumber.trim()
            )
        }
    }

    // A tap anywhere outside the fields clears focus and hides the soft keyboard.
    ScreenContainer(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                detectTapGestures(onTap = {
                    focusManager.clearFocus()
                    keyboardController?.hide()
                })
            }
            .padding(
                horizontal = DiditDimensions.spacingXL, vertical = 0.dp
            )
    ) {
        FeatureStepsHeader(
            currentStep = currentStep,
            totalSteps = totalSteps,
            onClose = onClose
        )
        Spacer(modifier = Modifier.height(DiditDimensions.spacingLG))
        Text(
            stringResource(R.string.kyb_search_title),
            style = DiditTypography.title,
            color = ThemeManager.primary
        )
        Spacer(Modifier.height(DiditDimensions.spacingXL))
        Text(
            stringResource(R.string.kyb_search_description),
            style = DiditTypography.body,
            color = ThemeManager.secondary
        )

        // While loading, the form is replaced by a spinner. The typed values stay in remembered
        // state and come back when loading ends.
        if (isLoading) {
            Column(
                modifier = Modifier.fillMaxWidth().weight(1f),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(40.dp),
                    color = ThemeManager.panel,
                    strokeWidth = 2.5.dp
                )
                Spacer(Modifier.height(DiditDimensions.spacingLG))
                Text(
                    stringResource(R.string.kyb_search_searching),
                    style = DiditTypography.body,
                    color = ThemeManager.surface1
                )
            }
        } else {
            Column(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
            ) {
                Spacer(Modifier.height(24.dp))
                Text(
                    text = stringResource(R.string.kyb_search_country_label).uppercase(),
                    style = DiditTypography.smallCaption.copy(fontWeight = FontWeight.Bold),
                    color = ThemeManager.surface1,
                    modifier = Modifier.padding(start = 8.dp, bottom = 8.dp)
                )

                // Country Selector
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(ThemeManager.radiusButton))
                        .background(ThemeManager.surface2)
                        .clickable(enabled = !isCountryLockedByExpectedDetails) {
                            // Clears focus first so the keyboard doesn't stay open over the modal.
                            focusManager.clearFocus()
                            showCountryPicker = true
                        }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(
                        modifier = Modifier.weight(1f),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        selectedCountry?.let {
                            RemoteFlagView(countryCode = it.alpha2Code.lowercase(), size = 20.dp)
                        }

                        Text(
                            selectedCountry?.name ?: stringResource(R.string.kyb_search_select_country),
                            color = if (selectedCountry != null) ThemeManager.pillText else ThemeManager.secondary,
                            style = DiditTypography.body.copy(fontWeight = FontWeight.Bold),
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }

                    // The dropdown arrow is hidden when the country is locked, matching the
                    // disabled click.
                    if (!isCountryLockedByExpectedDetails) {
                        Icon(
                            Icons.Filled.KeyboardArrowDown,
                            contentDescription = null,
                            modifier = Modifier
                                .padding(start = 12.dp)
                                .size(20.dp),
                            tint = ThemeManager.pillText
                        )
                    }
                }

                // The state section appears only when the selected country counts as the US.
                if (requiresUsState) {
                    Spacer(Modifier.height(24.dp))
                    Text(
                        text = stringResource(R.string.kyb_search_us_state_label).uppercase(),
                        style = DiditTypography.smallCaption.copy(fontWeight = FontWeight.Bold),
                        color = ThemeManager.surface1,
                        modifier = Modifier.padding(start = 8.dp, bottom = 8.dp)
                    )
                    // Disabled when the expected details fix both the country and the state.
                    UsStateSelectorButton(
                        selectedStateCode = selectedUsState,
                        onClick = {
                            focusManager.clearFocus()
                            showStatePicker = true
                        },
                        enabled = !isRegionLockedByExpectedDetails
                    )
                }

                // Company Name
                Spacer(Modifier.height(24.dp))
                Text(
                    text = stringResource(R.string.kyb_editor_company_name).uppercase(),
                    style = DiditTypography.smallCaption.copy(fontWeight = FontWeight.Bold),
                    color = ThemeManager.surface1,
                    modifier = Modifier.padding(start = 8.dp, bottom = 8.dp)
                )
                // Fields are editable once a country (and a US state where required) is chosen
                val fieldsEnabled =
                    selectedCountry != null && (!requiresUsState || selectedUsState.isNotBlank())
                // Updates `companyName`, which the `canSearch` check and the automatic search
                // comparison both read.
                SearchTextField(
                    value = companyName,
                    onValueChange = { companyName = it },
                    placeholder = stringResource(R.string.kyb_field_company_name_placeholder),
                    enabled = fieldsEnabled,
                    onDone = {
                        keyboardController?.hide()
                        focusManager.clearFocus()
                    }
                )

                // Registration Number
                Spacer(Modifier.height(24.dp))
                Text(
                    text = stringResource(R.string.kyb_field_registration_number).uppercase(),
                    style = DiditTypography.smallCaption.copy(fontWeight = FontWeight.Bold),
                    color = ThemeManager.surface1,
                    modifier = Modifier.padding(start = 8.dp, bottom = 8.dp)
                )
                SearchTextField(
                    value = registrationNumber,
                    onValueChange = { registrationNumber = it },
                    placeholder = stringResource(R.string.kyb_field_registration_number_placeholder),
                    enabled = fieldsEnabled,
                    onDone = {
                        keyboardController?.hide()
                        focusManager.clearFocus()
                    }
                )

                // Shows the coordinator's last error under the fields. It is visible only when the
                // form is shown, not during loading.
                errorMessage?.let {
                    Spacer(Modifier.height(DiditDimensions.spacingSM))
                    Text(
                        it,
                        color = Color(0xFFE53E3E),
                        style = DiditTypography.smallCaption
                    )
                }
            }
        }
        Spacer(Modifier.height(DiditDimensions.spacingXL))
        // The label switches to the searching text while loading, and the button is enabled only
        // when `canSearch` passes and nothing is loading.
        PrimaryButton(
            text = stringResource(if (isLoading) R.string.kyb_search_searching else R.string.kyb_search_button),
            onClick = {
                keyboardController?.hide()
                focusManager.clearFocus()
                scope.launch {
                    // A guard for the case where the country is cleared before the coroutine runs.
                    // The button's `enabled` state already requires a country.
                    val country = selectedCountry ?: return@launch

                    // The state is read at launch time. It is included even when empty, and
                    // `buildSearchCountryCode` decides how to combine the two parts.
                    val fullCountryCode = buildSearchCountryCode(country.alpha2Code, selectedUsState)

                    // Trimmed values are sent while the fields keep their untrimmed text, so the
                    // length rule and the request both ignore outer spaces.
                    coordinator.searchCompany(
                        countryCode = fullCountryCode,
                        companyName = companyName.trim(),
                        registrationNumber = registrationNumber.trim()
                    )
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = canSearch && !isLoading
        )

        Spacer(Modifier.height(DiditDimensions.spacingMD))
        PoweredByView(modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(DiditDimensions.spacingXL))
    }

    // Country Modal
    if (showCountryPicker) {
        // Arguments are positional here. The list is the same set the first effect searched, so a
        // pick always comes from the allowed countries.
        CountrySelectionModal(
            allCountries,
            selectedCountry,
            selectedCountry,
            { country ->
                selectedCountry = country
                // Reset state when country changes
                if (!isUSCountry(country.alpha2Code)) {
                    // The state is cleared only when the new country isn't the US, so switching
                    // between US entries keeps the chosen state.
                    selectedUsState = ""
                }
                showCountryPicker = false
            },
            { showCountryPicker = false })
    }

    if (showStatePicker) {
        // A selection stores only the state code. The picker is closed only by its `onDismiss`
        // callback.
        UsStateSelectionModal(
            selectedStateCode = selectedUsState,
            onStateSelected = { selectedUsState = it.code },
            onDismiss = { showStatePicker = false }
        )
    }

}

/**
 * A single-line text field styled like the country selector. The Done key runs `onDone`, which the
 * screen uses to hide the keyboard and clear focus.
 */
@Composable
private fun SearchTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    enabled: Boolean,
    onDone: () -> Unit
) {
    // A disabled field is drawn at half opacity for its text and border. The background keeps full
    // opacity.
    val alpha = if (enabled) 1f else 0.5f
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        textStyle = DiditTypography.body.copy(color = ThemeManager.pillText.copy(alpha = alpha)),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        singleLine = true,
        cursorBrush = SolidColor(ThemeManager.button1),
        decorationBox = { innerTextField ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(
                        2.dp,
                        ThemeManager.surface2.copy(alpha = alpha),
                        RoundedCornerShape(ThemeManager.radiusButton)
                    )
                    .clip(RoundedCornerShape(ThemeManager.radiusButton))
                    .background(ThemeManager.surface2)
                    .padding(16.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                // The placeholder shows only for an empty value, at half the field's alpha: 0.5
                // when enabled and 0.25 when disabled.
                if (value.isEmpty()) {
                    Text(
                        text = placeholder,
                        style = DiditTypography.body.copy(
                            color = ThemeManager.pillText.copy(alpha = alpha * 0.5f)
                        )
                    )
                }
                // Drawn after the placeholder, so the cursor and any typed text sit on top inside
                // the same padded box.
                innerTextField()
            }
        })
}
