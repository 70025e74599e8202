/*
 * Shows a Compose screen where the user picks a country and a document type from the session's
 * allowed documents, then hands that choice to the coordinator. Session step data is read once and
 * turned into the list of allowed countries; the chosen country then gives the list of documents.
 * On first appearance a one-shot effect preselects a country: first the session's expected
 * country, then the geolocated one, then the only or first allowed country. A second effect starts
 * geolocation detection, and a third resets the chosen document whenever the country changes.
 * Continue logs a button event before calling the coordinator.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.network.EventService
import me.didit.sdk.core.utils.GeolocationManager
import me.didit.sdk.features.document.DocumentCoordinator
import me.didit.sdk.features.document.components.CountrySelectionModal
import me.didit.sdk.features.document.components.DocumentSelectorCard
import me.didit.sdk.features.document.components.SelectedCountryView
import me.didit.sdk.models.Country
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.models.session.ImageCaptureMethod
import me.didit.sdk.ui.components.ButtonSeparator
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.components.SectionLabel
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Document selection screen with country picker and document cards.
 *
 * All UI state is managed locally via [remember].
 *
 * The [coordinator] is used to dispatch the selected document/country via [DocumentCoordinator.didSelectDocument].
 */
@Composable
fun DocumentSelectionScreen(
    coordinator: DocumentCoordinator,
    totalFeatures: Int,
    currentFeatureIndex: Int,
    onClose: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Remembered without a key, so later changes to DiditSdk.sessionStepData are not picked up
    // while this screen stays in composition.
    val sessionStepData = remember { DiditSdk.sessionStepData }
    val documentsAllowed = sessionStepData?.documentsAllowed

    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    val hasInitialized = remember { mutableStateOf(false) }
    val preselectedCountry = remember { mutableStateOf<Country?>(null) }
    val selectedCountry = remember { mutableStateOf<Country?>(null) }
    val selectedDocument = remember { mutableStateOf<DocumentType?>(null) }
    val showCountrySelector = remember { mutableStateOf(false) }

    // Parse allowed country codes from documentsAllowed
    val enabledCountries = remember(documentsAllowed) {
        // A null documentsAllowed or a null code list gives an empty list, and the screen then
        // shows the configuration error view instead of the form.
        documentsAllowed?.allowedCountryCodes()?.let { Country.fromAllowedCodes(it) } ?: emptyList()
    }

    // The count of this list decides the mode: 0 shows the error view, 1 auto-selects and hides
    // the dropdown, and more than 1 enables the country picker.
    val availableCountries = enabledCountries
    // Keyed on the selected country, so the document list is rebuilt whenever the country changes;
    // while no country is selected it is empty.
    val availableDocuments = remember(selectedCountry.value, documentsAllowed) {
        selectedCountry.value?.code?.let { code ->
            documentsAllowed?.enabledDocuments(code) ?: emptyList()
        } ?: emptyList()
    }

    // Computed flags
    val needsCountrySelection = availableCountries.size > 1
    val isSingleCountry = availableCountries.size == 1
    val hasNoCountries = availableCountries.isEmpty()

    // Image capture button title based on allowed methods
    val imageCaptureMethodsAllowed = sessionStepData?.imageCaptureMethodsAllowed
        ?: listOf(ImageCaptureMethod.CAMERA_SCAN)
    // Compared by list equality, so the photo title is used only when the allowed methods are
    // exactly [CAMERA_SCAN], including the default when the session gives none. A list with any
    // other method, or with CAMERA_SCAN twice, gets the continue label.
    val buttonTitle = if (imageCaptureMethodsAllowed == listOf(ImageCaptureMethod.CAMERA_SCAN)) {
        stringResource(R.string.document_take_photo_front)
    } else {
        stringResource(R.string.common_continue)
    }

    // --- Initialization logic ---
    LaunchedEffect(Unit) {
        // The flag lives in remembered state, so it stops a second run only while this screen
        // stays in composition; a screen that re-enters composition runs the preselection again.
        if (hasInitialized.value) return@LaunchedEffect
        hasInitialized.value = true

        // 1. Try sessionData.country_expected / sessionData.country
        val expectedCountryCode = sessionStepData?.countryExpected ?: sessionStepData?.country
        // countryExpected takes precedence over country. The code is resolved with Country.from
        // and kept only if it is among the allowed countries; an expected country that is not
        // allowed falls through to geolocation.
        if (expectedCountryCode != null) {
            val country = Country.from(expectedCountryCode)
            if (country != null) {
                if (availableCountries.any { it.code == country.code }) {
                    preselectedCountry.value = country
                    selectedCountry.value = country
                }
            }
        }

        // 2. Try geolocated country code
        if (selectedCountry.value == null) {
            // Read once here, not observed: a detection that finishes after this effect has run
            // does not change the selection.
            val geoCode = GeolocationManager.detectedCountry.value
            if (geoCode != null) {
                // The geolocated value is resolved as an alpha-2 code, unlike the session code
                // above.
                val country = Country.fromAlpha2(geoCode)
                if (country != null) {
                    if (availableCountries.any { it.code == country.code }) {
                        preselectedCountry.value = country
                        selectedCountry.value = country
                    }
                }
            }
        }

        // 3. Auto-select if only one country is available
        if (selectedCountry.value == null && isSingleCountry) {
            // Unlike the other steps, this leaves preselectedCountry null; with a single country
            // the dropdown is hidden, so the modal that uses it never opens.
            selectedCountry.value = availableCountries.firstOrNull()
        }

        // 4. Fall back to the first available country
        if (selectedCountry.value == null && availableCountries.isNotEmpty()) {
            // Last fallback: whenever any country is allowed, the selection ends non-null after
            // this effect.
            val first = availableCountries.first()
            preselectedCountry.value = first
            selectedCountry.value = first
        }
    }

    // Trigger country detection on first appear
    LaunchedEffect(Unit) {
        // Detection state lives in GeolocationManager, so detection starts only if no earlier
        // attempt was recorded, not every time this screen appears.
        if (!GeolocationManager.detectionAttempted.value) {
            GeolocationManager.detectCountry()
        }
    }

    // Reset document when country changes
    LaunchedEffect(selectedCountry.value) {
        // Runs after each composition in which the country changed, when availableDocuments has
        // already been rebuilt for the new country. For example, switching countries drops the
        // user's earlier card choice and selects the first document of the new country.
        if (selectedCountry.value == null) {
            selectedDocument.value = null
        } else {
            selectedDocument.value = availableDocuments.firstOrNull()
        }
    }

    // --- Actions ---
    val onContinue: () -> Unit = {
        val doc = selectedDocument.value
        if (doc != null) {
            // The event is sent before the coordinator call. document_type is always included, and
            // country_code only when a country is selected. With no document chosen the click does
            // nothing, which matches the disabled button.
            EventService.buttonClicked(
                component = SessionEventComponent.PRIMARY_BUTTON,
                step = SessionEventStep.DOCUMENT_SELECT_DOCUMENT_AND_COUNTRY,
                buttonText = buttonTitle,
                additionalDetails = buildMap {
                    put("document_type", doc.apiString)
                    selectedCountry.value?.code?.let { put("country_code", it) }
                }
            )
            // The country code is passed as nullable even though the button is enabled only when a
            // country is set.
            coordinator.didSelectDocument(doc, selectedCountry.value?.code)
        }
    }

    // --- UI ---
    ScreenContainer {
        Column(modifier = modifier.fillMaxSize()) {
            // currentFeatureIndex is zero-based, so index 0 of 3 features shows step 1 of 3.
            FeatureStepsHeader(
                currentStep = currentFeatureIndex + 1,
                totalSteps = totalFeatures,
                onClose = onClose
            )

            // The error view replaces the whole body, button included, so the only way out is the
            // header's close action.
            if (hasNoCountries) {
                // Error state: no countries available
                NoCountriesErrorView(modifier = Modifier.weight(1f))
            } else {
                // weight(1f) gives the scrolling column the height left over, which keeps
                // BottomSection pinned below it.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(DiditDimensions.spacingLG),
                    verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXL)
                ) {
                    // Header title
                    TitleSection()

                    // Selected country
                    if (selectedCountry.value != null) {
                        // Tapping opens the picker only when more than one country is allowed;
                        // otherwise the tap is ignored and no dropdown indicator is drawn.
                        SelectedCountryView(
                            country = selectedCountry.value,
                            showDropdownIndicator = needsCountrySelection,
                            onClick = {
                                if (needsCountrySelection) showCountrySelector.value = true
                            }
                        )
                    }

                    // Documents section
                    if (availableDocuments.isNotEmpty()) {
                        DocumentCards(
                            documents = availableDocuments,
                            selectedDocument = selectedDocument.value,
                            countryCode = selectedCountry.value?.code,
                            onDocumentSelected = { selectedDocument.value = it }
                        )
                    } else if (selectedCountry.value != null) {
                        // Shown only when a country is selected but it has no enabled documents;
                        // with no country selected, nothing is drawn here.
                        NoDocumentsMessage()
                    }
                }

                // Country selection modal
                if (showCountrySelector.value) {
                    // Picking a country in the modal changes selectedCountry, which triggers the
                    // document reset effect; closing is left to onDismiss.
                    CountrySelectionModal(
                        countries = availableCountries,
                        selectedCountry = selectedCountry.value,
                        preselectedCountry = preselectedCountry.value,
                        onCountrySelected = { selectedCountry.value = it },
                        onDismiss = { showCountrySelector.value = false }
                    )
                }

                // Continue/Capture button
                BottomSection(
                    buttonTitle = buttonTitle,
                    isEnabled = selectedDocument.value != null && selectedCountry.value != null,
                    onContinue = onContinue
                )
            }
        }
    }
}

// --- Subviews (private) ---

@Composable
private fun TitleSection() {
    // Shows the title above the subtitle, spaced apart, with no state of its own.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM)
    ) {
        Text(
            text = stringResource(R.string.document_select_title),
            style = DiditTypography.title,
            color = ThemeManager.primary
        )
        Text(
            text = stringResource(R.string.document_select_subtitle),
            style = DiditTypography.body,
            color = ThemeManager.secondary
        )
    }
}

/**
 * Draws one card per document and marks a card selected by equality with selectedDocument. Taps
 * are reported upward, so the parent owns the selection state.
 */
@Composable
private fun DocumentCards(
    documents: List<DocumentType>,
    selectedDocument: DocumentType?,
    countryCode: String?,
    onDocumentSelected: (DocumentType) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM)) {
        SectionLabel(text = stringResource(R.string.document_type_label))

        Column(verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD)) {
            documents.forEach { document ->
                val isSelected = selectedDocument == document
                DocumentSelectorCard(
                    documentType = document,
                    isSelected = isSelected,
                    countryCode = countryCode,
                    onClick = { onDocumentSelected(document) }
                )
            }
        }
    }
}

/**
 * Stacks a separator, a protection notice, the primary button and the footer. The button is shown
 * even when disabled, and isEnabled is passed straight through.
 */
@Composable
private fun BottomSection(
    buttonTitle: String,
    isEnabled: Boolean,
    onContinue: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(DiditDimensions.spacingLG),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        ButtonSeparator()
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // contentDescription is null, so accessibility services treat the icon as decorative
            // and read only the text next to it.
            Icon(
                painter = painterResource(R.drawable.security_safe),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = ThemeManager.surface1
            )
            Spacer(Modifier.width(DiditDimensions.spacingXS))
            Text(
                text = stringResource(R.string.document_info_protection),
                style = DiditTypography.caption,
                color = ThemeManager.surface1
            )
        }
        PrimaryButton(
            text = buttonTitle,
            onClick = onContinue,
            modifier = Modifier.fillMaxWidth(),
            enabled = isEnabled
        )
        PoweredByView()
    }
}

/**
 * The caller passes a weighted modifier, so this view fills the height the form would have used
 * and centers its text within it.
 */
@Composable
private fun NoCountriesErrorView(modifier: Modifier = Modifier) {
    // Error view when no countries are available
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(DiditDimensions.spacingXL),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = stringResource(R.string.document_configuration_error),
            style = DiditTypography.title,
            color = ThemeManager.primary
        )
        Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))
        Text(
            text = stringResource(R.string.document_no_countries),
            style = DiditTypography.body,
            color = ThemeManager.secondary
        )
    }
}

/**
 * Text only, with no action; the user can still change country from the selector above it.
 */
@Composable
private fun NoDocumentsMessage() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = DiditDimensions.spacingXL),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = stringResource(R.string.document_no_documents),
            style = DiditTypography.body,
            color = ThemeManager.secondary
        )
    }
}
