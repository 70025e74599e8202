/*
 * Builds the Proof of Address step where the user picks an issuing country and a document type
 * before continuing. The allowed countries, documents, languages and validity rules come from the
 * session data held by DiditSdk; the screen keeps the selection in local Compose state. On first
 * composition the country is chosen, in order, from the session's expected country, then the
 * geolocation result, then the first allowed country. Each country change re-picks the document
 * from that country's list. Continue logs a button event and then hands the document and country
 * code to the coordinator, while the bottom sheets for countries, languages and subtypes open and
 * close through boolean state flags.
 */
package me.didit.sdk.features.poa.ui

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Info
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.Collator
import java.util.Locale
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.core.network.EventService
import me.didit.sdk.core.utils.GeolocationManager
import me.didit.sdk.features.document.components.CountrySelectionModal
import me.didit.sdk.features.document.components.SelectedCountryView
import me.didit.sdk.features.poa.PoaCoordinator
import me.didit.sdk.features.poa.PoaSubtypes
import me.didit.sdk.features.poa.components.PoaDocumentCard
import me.didit.sdk.models.Country
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.models.session.POADocumentType
import me.didit.sdk.models.session.PoaDocumentsAllowed
import me.didit.sdk.models.session.PoaSubtypeConfig
import me.didit.sdk.models.session.SessionStepData
import me.didit.sdk.ui.components.ButtonSeparator
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.components.SdkBottomSheet
import me.didit.sdk.ui.components.SectionLabel
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Proof of Address — document type and country selection screen. Lists the
 * documents allowed by the session, an optional languages link (which opens
 * [LanguagesModal]), a validity/subtypes note (which opens [PoaSubtypesModal])
 * and the country picker.
 */
@Composable
fun PoaSelectionScreen(
    coordinator: PoaCoordinator,
    currentStep: Int,
    totalSteps: Int,
    onClose: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Read once and remembered, so later changes to DiditSdk.sessionStepData during this
    // composition do not reach the screen.
    val sessionData: SessionStepData? = remember { DiditSdk.sessionStepData }
    val poaAllowed: PoaDocumentsAllowed? = sessionData?.poaDocumentsAllowed
    val languages = sessionData?.poaLanguagesAllowed

    // Both selections start empty and are filled by the initialisation effect below; Continue
    // stays disabled until both are non-null.
    var selectedDocument by remember { mutableStateOf<POADocumentType?>(null) }
    var selectedCountry by remember { mutableStateOf<Country?>(null) }
    // Kept apart from selectedCountry so the country picker can still mark the automatic choice
    // after the user picks another country.
    var preselectedCountry by remember { mutableStateOf<Country?>(null) }
    // Guards the one-time country preselection so it does not repeat if the effect is ever
    // relaunched.
    var hasInitialized by remember { mutableStateOf(false) }
    var showCountrySelector by remember { mutableStateOf(false) }
    var showLanguagesModal by remember { mutableStateOf(false) }
    var showSubtypesModal by remember { mutableStateOf(false) }

    // Countries reachable via POA.
    val availableCountries = remember(poaAllowed) {
        // With no POA config or no allowed codes this is an empty list, which makes the screen
        // show the no-countries error instead of the form.
        poaAllowed?.allowedCountryCodes()?.let { Country.fromAllowedCodes(it) } ?: emptyList()
    }

    // Documents enabled for the currently-selected country.
    val availableDocuments = remember(selectedCountry, poaAllowed) {
        // Recomputed whenever the country or the config changes; with no selected country it is
        // empty, which also hides the no-documents message.
        selectedCountry?.code?.let { poaAllowed?.enabledDocuments(it) } ?: emptyList()
    }

    // Two or more countries enable the dropdown and picker, exactly one shows the country without
    // a dropdown, and zero shows the error view.
    val needsCountrySelection = availableCountries.size > 1
    val isSingleCountry = availableCountries.size == 1
    val showNoCountriesError = availableCountries.isEmpty()

    // Runs once per entry into composition and uses the country list from the first composition,
    // so the order of the checks below sets the precedence.
    LaunchedEffect(Unit) {
        if (!hasInitialized) {
            // Any candidate is accepted only if its code is in availableCountries; for example, an
            // expected country outside the allowed list falls through to the geolocation step.
            hasInitialized = true
            // Priority 1: countryExpected (pre-selected via API).
            (sessionData?.countryExpected ?: sessionData?.country)?.let { expected ->
                Country.from(expected)?.let { expectedCountry ->
                    if (availableCountries.isNotEmpty() &&
                        availableCountries.any { it.code == expectedCountry.code }) {
                        preselectedCountry = expectedCountry
                        selectedCountry = expectedCountry
                    }
                }
            }
            // Priority 2: GeolocationManager-detected alpha-2.
            if (selectedCountry == null) {
                // Reads the current detection result once; a country detected after this effect
                // has run does not change the selection.
                GeolocationManager.detectedCountry.value?.let { alpha2 ->
                    Country.fromAlpha2(alpha2)?.let { detected ->
                        if (availableCountries.isNotEmpty() &&
                            availableCountries.any { it.code == detected.code }) {
                            preselectedCountry = detected
                            selectedCountry = detected
                        }
                    }
                }
            }
            // The single-country case selects without setting preselectedCountry, so the next
            // check is skipped for it.
            if (selectedCountry == null && isSingleCountry) selectedCountry = availableCountries.firstOrNull()
            // Final fallback for several countries with no match: the first allowed country
            // becomes both the selection and the picker's preselection.
            if (selectedCountry == null && availableCountries.isNotEmpty()) {
                availableCountries.first().let { firstCountry ->
                    preselectedCountry = firstCountry
                    selectedCountry = firstCountry
                }
            }
        }
    }

    // Trigger geolocation detection if it hasn't been attempted yet.
    LaunchedEffect(Unit) {
        // Starts detection only when no attempt has been recorded yet, so returning to this screen
        // does not start it again.
        if (!GeolocationManager.detectionAttempted.value) GeolocationManager.detectCountry()
    }

    // Reset document selection when the country changes; prefer the first document when auto-selecting.
    LaunchedEffect(selectedCountry) {
        // Keeps the current document only if the new country still offers it and the list has more
        // than one entry. For example, with documents [A, B] and B already selected, B stays; with
        // [A] only, A is forced; with none, the selection is cleared.
        if (selectedCountry == null) {
            selectedDocument = null
        } else {
            val docs = availableDocuments
            val current = selectedDocument
            selectedDocument = when {
                docs.isEmpty() -> null
                docs.size == 1 -> docs.first()
                current != null && docs.contains(current) -> current
                else -> docs.first()
            }
        }
    }

    // Does nothing unless both a document and a country are selected, which matches the enabled
    // state of the Continue button.
    val handleContinue = {
        val doc = selectedDocument
        val country = selectedCountry
        if (doc != null && country != null) {
            // The event is logged before navigation, with a fixed English button label and the
            // chosen document value and country code as details.
            EventService.buttonClicked(
                component = SessionEventComponent.PRIMARY_BUTTON,
                step = SessionEventStep.POA_SELECT_DOCUMENT_AND_COUNTRY,
                buttonText = "Continue",
                additionalDetails = mapOf(
                    "poa_document_type" to doc.value,
                    "country_code" to country.code,
                ),
            )
            // Only the country code is passed on, not the Country object.
            coordinator.didSelectDocument(doc, country.code)
        }
    }

    ScreenContainer {
        Column(modifier = modifier.fillMaxSize()) {
            FeatureStepsHeader(
                currentStep = currentStep,
                totalSteps = totalSteps,
                onClose = onClose,
            )

            // With no allowed countries, the form, the modals and the Continue button are all
            // replaced by the error view.
            if (showNoCountriesError) {
                PoaNoCountriesErrorView(modifier = Modifier.weight(1f))
            } else {
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(DiditDimensions.spacingLG),
                    verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXL),
                ) {
                    PoaTitleSection()

                    // Tapping opens the picker only when there is a real choice; with a single
                    // country the view does nothing on tap.
                    selectedCountry?.let { country ->
                        SelectedCountryView(
                            country = country,
                            showDropdownIndicator = needsCountrySelection,
                            onClick = { if (needsCountrySelection) showCountrySelector = true },
                        )
                    }

                    // The compact view can still render nothing when every language is flagged
                    // false, because it filters the map itself.
                    if (languages != null && languages.isNotEmpty()) {
                        LanguagesCompactView(
                            languages = languages,
                            onSeeMore = { showLanguagesModal = true },
                        )
                    }

                    Column(verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM)) {
                        SectionLabel(stringResource(R.string.document_type_label))

                        // The message appears only when a country is selected and that country has
                        // no enabled documents, never before a country exists.
                        if (availableDocuments.isNotEmpty()) {
                            Column(verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD)) {
                                availableDocuments.forEach { type ->
                                    PoaDocumentCard(
                                        documentType = type,
                                        isSelected = selectedDocument == type,
                                        onClick = { selectedDocument = type },
                                    )
                                }
                            }
                        } else if (selectedCountry != null) {
                            PoaNoDocumentsMessage()
                        }

                        val doc = selectedDocument
                        val country = selectedCountry
                        // The validity note needs both selections because the age limit is looked
                        // up per document and country.
                        if (doc != null && country != null) {
                            PoaValidityNote(
                                ageMonths = poaAllowed?.ageMonths(doc, country.code),
                                hasSubtypes = PoaSubtypes.labelsFor(doc).isNotEmpty(),
                                onSeeAcceptedDocuments = { showSubtypesModal = true },
                            )
                        }
                    }
                }

                // Each modal is rendered only while its flag is true, and its dismiss callback
                // clears that flag.
                if (showLanguagesModal && languages != null) {
                    LanguagesModal(languages = languages, onDismiss = { showLanguagesModal = false })
                }

                // A pick from the modal updates selectedCountry, which triggers the document
                // re-selection effect above.
                if (showCountrySelector) {
                    CountrySelectionModal(
                        countries = availableCountries,
                        selectedCountry = selectedCountry,
                        preselectedCountry = preselectedCountry,
                        onCountrySelected = { selectedCountry = it },
                        onDismiss = { showCountrySelector = false },
                    )
                }

                // Local copies so the chained null checks smart-cast.
                val pendingDoc = selectedDocument
                val pendingCountry = selectedCountry
                if (showSubtypesModal && pendingDoc != null && pendingCountry != null) {
                    // Falls back to 3 months when the config has no age for this document and
                    // country, the same default PoaValidityNote uses.
                    val parentAgeMonths = poaAllowed?.ageMonths(pendingDoc, pendingCountry.code) ?: 3
                    // Subtype settings are per country; an empty map makes every subtype show as
                    // enabled with the parent validity.
                    val countryConfig = poaAllowed?.subtypesConfig(pendingCountry.code) ?: emptyMap()
                    PoaSubtypesModal(
                        documentType = pendingDoc,
                        parentAgeMonths = parentAgeMonths,
                        subtypesConfig = countryConfig,
                        onDismiss = { showSubtypesModal = false },
                    )
                }

                Column(
                    modifier = Modifier.fillMaxWidth().padding(DiditDimensions.spacingLG),
                    verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    ButtonSeparator()

                    // The enabled check repeats handleContinue's guard so the button never looks
                    // active while the handler would do nothing.
                    PrimaryButton(
                        text = stringResource(R.string.common_continue),
                        onClick = handleContinue,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = selectedDocument != null && selectedCountry != null,
                    )
                    PoweredByView()
                }
            }
        }
    }
}

// MARK: - Sub-composables

@Composable
private fun PoaTitleSection() {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
    ) {
        Text(
            text = stringResource(R.string.poa_select_title),
            style = DiditTypography.title,
            color = ThemeManager.primary,
        )
        Text(
            text = stringResource(R.string.poa_select_subtitle),
            style = DiditTypography.body,
            color = ThemeManager.secondary,
        )
    }
}

/**
 * Shows how old an address document may be and, when the document has subtypes, adds a tappable
 * link that opens the subtypes sheet.
 */
@Composable
private fun PoaValidityNote(
    ageMonths: Int?,
    hasSubtypes: Boolean,
    onSeeAcceptedDocuments: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A null age is shown as 3 months, matching the fallback used for the subtypes sheet.
    val validity = formatPoaValidity(
        months = ageMonths ?: 3,
        unlimitedRes = R.string.poa_info_note_unlimited,
        yearsRes = R.string.poa_info_note_years,
        monthsRes = R.string.poa_info_note,
    )
    // The style is shared by both branches so the linked and plain forms of the note look the
    // same.
    val style = DiditTypography.caption.copy(color = ThemeManager.surface1)

    InfoNoteRow(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        // PoaSelectionScreen sets hasSubtypes only when PoaSubtypes has labels for the document,
        // so the link never opens an empty sheet.
        if (hasSubtypes) {
            val action = stringResource(R.string.poa_see_accepted_documents)
            // The validity text and the action are joined with a space, and only the action part
            // carries the annotation and the underline.
            val annotated = buildAnnotatedString {
                append(validity)
                append(" ")
                // The same tag string is used here and in the lookup in onClick; the two must
                // match for taps to register.
                pushStringAnnotation(tag = "see-accepted-documents", annotation = "see-accepted-documents")
                withStyle(SpanStyle(textDecoration = TextDecoration.Underline)) {
                    append(action)
                }
                pop()
            }
            // ClickableText is deprecated in Compose; the warning is suppressed instead of moving
            // to link annotations.
            @Suppress("DEPRECATION")
            ClickableText(
                text = annotated,
                style = style,
                onClick = { offset ->
                    annotated.getStringAnnotations("see-accepted-documents", offset, offset).firstOrNull()?.let {
                        // Reached only when the tapped character offset falls inside the annotated
                        // action, so taps on the validity text itself are ignored.
                        onSeeAcceptedDocuments()
                    }
                },
            )
        } else {
            Text(text = validity, style = style)
        }
    }
}

/**
 * Shown under the document label when the selected country has no enabled POA documents.
 */
@Composable
private fun PoaNoDocumentsMessage() {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = DiditDimensions.spacingXL),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.poa_no_documents_available),
            style = DiditTypography.body,
            color = ThemeManager.secondary,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Takes the weight passed by the caller so it fills the space the form would use, with its content
 * centred vertically.
 */
@Composable
private fun PoaNoCountriesErrorView(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxWidth().padding(DiditDimensions.spacingXL),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.document_configuration_error),
            style = DiditTypography.title,
            color = ThemeManager.primary,
        )
        Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))
        Text(
            text = stringResource(R.string.poa_no_countries_configured),
            style = DiditTypography.body,
            color = ThemeManager.secondary,
            textAlign = TextAlign.Center,
        )
    }
}

// MARK: - Modals

@Composable
private fun LanguagesModal(
    languages: Map<String, Boolean>,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The SDK locale is read once and used to turn language codes into display names.
    val locale = remember { DiditSdk.sdkLocale }
    // Keeps only languages flagged true, sorts them by code, and pairs each with its display name
    // and flag. When Locale gives an empty name or just echoes the code, the raw code is shown
    // instead.
    val flagged = remember(languages) {
        languages.filterValues { it }.keys.toList().sorted().map { code ->
            val name = Locale(code.lowercase())
                .getDisplayLanguage(locale)
                .takeIf { it.isNotEmpty() && it != code }
                ?.replaceFirstChar { it.uppercase() }
                ?: code
            // The code is carried in the triple but the grid below ignores it; only the name and
            // flag are drawn.
            Triple(code, name, languageToFlag(code))
        }
    }
    // Two-column grid: chunk into rows and give each cell an equal weight.
    val rows = flagged.chunked(2)

    SdkBottomSheet(
        onDismissRequest = onDismiss,
        modifier = modifier,
        containerColor = ThemeManager.background,
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(bottom = DiditDimensions.spacingXL)) {
            PoaSheetHeader(
                title = stringResource(R.string.poa_accepted_languages),
                onDismiss = onDismiss,
            )
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = DiditDimensions.spacingXL),
                verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
            ) {
                // For example, five languages give rows of 2, 2 and 1, and the last row gets the
                // spacer padding below.
                rows.forEach { row ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
                    ) {
                        // Each cell takes equal weight, so both columns share the row width
                        // evenly.
                        row.forEach { (_, name, flag) ->
                            Row(
                                modifier = Modifier.weight(1f),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The flag is an emoji string sized by font size, not an image.
                                Text(text = flag, fontSize = 23.sp)
                                Spacer(modifier = Modifier.width(DiditDimensions.spacingSM))
                                Text(
                                    text = name,
                                    style = DiditTypography.body,
                                    color = ThemeManager.primary,
                                    maxLines = 1,
                                )
                            }
                        }
                        // Pad the trailing empty cell when row.size == 1
                        // so the surviving column keeps the same width as
                        // a full row.
                        if (row.size < 2) Spacer(modifier = Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

/**
 * Lists the subtypes of a document with whether each is accepted and how long it stays valid, with
 * accepted ones first.
 */
@Composable
private fun PoaSubtypesModal(
    documentType: POADocumentType,
    parentAgeMonths: Int,
    subtypesConfig: Map<String, PoaSubtypeConfig>,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The collator follows the SDK locale so labels sort in that language's alphabetical order and
    // not by raw code points.
    val locale = remember { DiditSdk.sdkLocale }
    val collator = remember(locale) { Collator.getInstance(locale) }
    // Rows are rebuilt on every recomposition because they depend on resolved string resources.
    val rows = PoaSubtypes.labelsFor(documentType).map { (key, labelRes) ->
        val cfg = subtypesConfig[key]
        // A subtype missing from the config counts as enabled.
        val enabled = cfg?.enabled ?: true
        // The subtype's own maxAgeMonths overrides the parent document's age, which is used only
        // when the subtype has none.
        val validityMonths = cfg?.maxAgeMonths ?: parentAgeMonths
        PoaSubtypeRow(
            id = key,
            label = stringResource(labelRes),
            enabled = enabled,
            validity = formatPoaValidity(
                months = validityMonths,
                unlimitedRes = R.string.poa_subtype_unlimited,
                yearsRes = R.string.poa_subtype_years,
                monthsRes = R.string.poa_subtype_months,
            ),
        )
    }.sortedWith(
        compareByDescending<PoaSubtypeRow> { it.enabled }
            .then(Comparator { a, b -> collator.compare(a.label, b.label) }),
    )

    // Enabled rows sort before disabled ones, and within each group by the collated label.
    SdkBottomSheet(
        onDismissRequest = onDismiss,
        modifier = modifier,
        containerColor = ThemeManager.background,
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(bottom = DiditDimensions.spacingXL)) {
            PoaSheetHeader(
                title = stringResource(R.string.poa_accepted_subtypes),
                onDismiss = onDismiss,
            )
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = DiditDimensions.spacingXL),
                verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
            ) {
                rows.forEach { row ->
                    PoaSubtypeRowView(row = row)
                }
            }
        }
    }
}

/** Modal sheet header: title at the top start, round close button at the top end. */
@Composable
private fun PoaSheetHeader(
    title: String,
    onDismiss: () -> Unit,
) {
    // The title and the close button overlap in one Box and are placed at opposite top corners.
    Box(modifier = Modifier.fillMaxWidth()) {
        // The end padding includes the close button size so long titles wrap before running under
        // the button.
        Text(
            text = title,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(
                    start = DiditDimensions.spacingXL,
                    top = DiditDimensions.spacingXL + DiditDimensions.spacingSM,
                    end = DiditDimensions.spacingXL + PoaSheetCloseButtonSize,
                    bottom = DiditDimensions.spacingLG,
                ),
            style = DiditTypography.caption.copy(fontWeight = FontWeight.Normal),
            color = ThemeManager.secondary,
        )
        // Padding comes before size, so the padding forms a margin outside the 32dp circle.
        // Because clickable comes last, only the clipped circle responds to taps.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = DiditDimensions.spacingXL, end = DiditDimensions.spacingXL)
                .size(PoaSheetCloseButtonSize)
                .alpha(0.7f)
                .clip(CircleShape)
                .background(PoaSheetCloseButtonBackground)
                .clickable { onDismiss() },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = PoaSheetCloseButtonIconColor,
            )
        }
    }
}

/**
 * Disabled subtypes are muted: a faded icon, struck-through faded label, and a disabled text in
 * place of the validity.
 */
@Composable
private fun PoaSubtypeRowView(row: PoaSubtypeRow) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Outlined.CheckCircle,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = if (row.enabled) ThemeManager.secondary else ThemeManager.surface1.copy(alpha = 0.4f),
        )
        Spacer(modifier = Modifier.width(DiditDimensions.spacingSM))
        // The label takes the remaining width so the validity text stays aligned at the row end.
        Text(
            text = row.label,
            modifier = Modifier.weight(1f),
            style = if (row.enabled) DiditTypography.caption else DiditTypography.caption.copy(textDecoration = TextDecoration.LineThrough),
            color = if (row.enabled) ThemeManager.secondary else ThemeManager.surface1.copy(alpha = 0.6f),
        )
        Spacer(modifier = Modifier.width(DiditDimensions.spacingSM))
        Text(
            text = if (row.enabled) row.validity else stringResource(R.string.poa_subtype_disabled),
            style = DiditTypography.caption,
            color = if (row.enabled) ThemeManager.surface1 else ThemeManager.surface1.copy(alpha = 0.4f),
        )
    }
}

// MARK: - Helpers

private data class PoaSubtypeRow(
    val id: String,
    val label: String,
    val enabled: Boolean,
    val validity: String,
)

/** Flag emoji for a language code, or a globe when the language has no mapped country. */
private fun languageToFlag(languageCode: String): String {
    /**
     * Lookup is by lowercased code, so "PT-BR" and "pt-br" give the same flag; any code without an
     * entry gets the fallback character.
     */
    val countryCode = languageToCountryMap[languageCode.lowercase()] ?: return "\uD83C\uDF10"
    return countryCodeToFlag(countryCode)
}

/** Turns an alpha-2 country code into its regional-indicator flag emoji. */
private fun countryCodeToFlag(countryCode: String): String {
    // Anything other than exactly two characters gets the same fallback as an unmapped language.
    if (countryCode.length != 2) return "\uD83C\uDF10"
    val upper = countryCode.uppercase()
    // Each uppercase letter is shifted by the same fixed offset into the regional-indicator range,
    // and the two resulting characters render together as one flag.
    val first = Character.codePointAt(upper, 0) + 127397
    val second = Character.codePointAt(upper, 1) + 127397
    return String(Character.toChars(first)) + String(Character.toChars(second))
}

/** -1 means unlimited; whole years are shown as years, anything else as months. */
@Composable
private fun formatPoaValidity(
    months: Int,
    @StringRes unlimitedRes: Int,
    @StringRes yearsRes: Int,
    @StringRes monthsRes: Int,
): String = when {
    // -1 is the only value treated as unlimited; other negative numbers fall through to the months
    // format.
    months == -1 -> stringResource(unlimitedRes)
    // Only whole, non-zero multiples of 12 become years. For example, 24 shows as 2 years, 18 as
    // 18 months, and 0 as 0 months because it fails the >= 12 check.
    months >= 12 && months % 12 == 0 -> stringResource(yearsRes, months / 12)
    else -> stringResource(monthsRes, months)
}

/**
 * Keys are lowercase, and a few regional variants have their own entries, such as "pt-br" and
 * "zh-tw", distinct from the base language.
 */
private val languageToCountryMap: Map<String, String> = mapOf(
    "en" to "GB", "ar" to "SA", "bg" to "BG", "bn" to "BD", "ca" to "ES",
    "sr-me" to "ME", "cs" to "CZ", "da" to "DK", "de" to "DE", "el" to "GR",
    "es" to "ES", "et" to "EE", "fa" to "IR", "fi" to "FI", "fr" to "FR",
    "he" to "IL", "hi" to "IN", "hr" to "HR", "hu" to "HU", "hy" to "AM",
    "id" to "ID", "it" to "IT", "ja" to "JP", "ka" to "GE", "ko" to "KR",
    "lt" to "LT", "lv" to "LV", "mk" to "MK", "ms" to "MY", "nl" to "NL",
    "no" to "NO", "pl" to "PL", "pt" to "PT", "pt-br" to "BR", "ro" to "RO",
    "ru" to "RU", "sk" to "SK", "sl" to "SI", "so" to "SO", "sr" to "RS",
    "sv" to "SE", "th" to "TH", "tr" to "TR", "uk" to "UA", "uz" to "UZ",
    "vi" to "VN", "zh" to "CN", "zh-cn" to "CN", "zh-tw" to "TW",
)

// Close button of the modal sheet headers.
private val PoaSheetCloseButtonSize: Dp = 32.dp
/**
 * Fixed colours that do not follow ThemeManager, so the close button looks the same in every
 * theme.
 */
private val PoaSheetCloseButtonBackground: Color = Color(0xFFF8F8F8)
private val PoaSheetCloseButtonIconColor: Color = Color(0xFF4B5058)

/** Caption-style note with a leading info icon. */
@Composable
fun InfoNote(text: String, modifier: Modifier = Modifier, centered: Boolean = false) {
    // Public wrapper over InfoNoteRow that keeps its default top alignment, so the icon lines up
    // with the first line of wrapping text.
    InfoNoteRow(modifier = modifier, centered = centered) {
        Text(text = text, style = DiditTypography.caption, color = ThemeManager.surface1)
    }
}

/**
 * Shared layout of an info icon followed by caller content; PoaValidityNote passes centre
 * alignment, InfoNote keeps Top.
 */
@Composable
private fun InfoNoteRow(
    modifier: Modifier = Modifier,
    centered: Boolean = false,
    verticalAlignment: Alignment.Vertical = Alignment.Top,
    content: @Composable () -> Unit,
) {
    // The centered flag only changes horizontal arrangement, so the icon and content stay together
    // as a group.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = DiditDimensions.spacingXS),
        horizontalArrangement = if (centered) Arrangement.Center else Arrangement.Start,
        verticalAlignment = verticalAlignment,
    ) {
        // The icon is decorative and has no content description; the text that follows carries the
        // meaning.
        Icon(
            imageVector = Icons.Outlined.Info,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = ThemeManager.surface1,
        )
        Spacer(Modifier.width(DiditDimensions.spacingXS))
        // The content gets no weight here, so long text takes whatever width is left after the
        // icon and spacer.
        content()
    }
}

/**
 * Collapsed languages view: up to 3 language names + ",..." and, when there
 * are more, a link that opens the full list.
 */
@Composable
private fun LanguagesCompactView(
    languages: Map<String, Boolean>,
    onSeeMore: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val locale = remember { DiditSdk.sdkLocale }
    // Uses the same filter, sort and naming rules as LanguagesModal, so the compact list and the
    // full sheet show the same names in the same order.
    val languageNames = remember(languages) {
        languages.filterValues { it }.keys.toList().sorted().map { code ->
            Locale(code.lowercase())
                .getDisplayLanguage(locale)
                .takeIf { it.isNotEmpty() && it != code }
                ?.replaceFirstChar { it.uppercase() }
                ?: code
        }
    }
    // Returns before drawing anything when no language is flagged true, even though the caller
    // passed a non-empty map.
    if (languageNames.isEmpty()) return

    // For example, five languages show the first three followed by ",...", while exactly three are
    // joined without the ellipsis and without the link.
    val displayLanguages =
        if (languageNames.size <= 3) languageNames.joinToString(", ")
        else languageNames.take(3).joinToString(", ") + ",..."
    // The label and the list are joined with a single space in one Text.
    val label = stringResource(R.string.common_language_label)

    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = DiditDimensions.spacingXS),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_globe),
            contentDescription = null,
            modifier = Modifier.size(17.dp),
            tint = ThemeManager.surface1,
        )
        Spacer(Modifier.width(DiditDimensions.spacingSM))
        // Weight without fill lets this text shrink and end with an ellipsis so the see-all link
        // stays visible on narrow screens.
        Text(
            text = "$label $displayLanguages",
            style = DiditTypography.caption,
            color = ThemeManager.surface1,
            modifier = Modifier.weight(1f, fill = false),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The link appears under the same more-than-three condition that adds ",...", so the
        // truncated list always comes with a way to see the rest.
        if (languageNames.size > 3) {
            Spacer(Modifier.width(DiditDimensions.spacingSM))
            Text(
                text = stringResource(R.string.poa_see_all_languages),
                style = DiditTypography.caption.copy(textDecoration = TextDecoration.Underline),
                color = ThemeManager.surface1,
                modifier = Modifier.clickable { onSeeMore() },
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}
