/*
 * Renders a form for adding or editing one KYB party (a person, or for shareholders optionally a
 * company) and hands back a KybKeyPersonInput through onSave. KeyPersonEditor keeps every field in
 * remembered state seeded once from initial, and shows or hides fields based on the section and
 * the person/company switch. Pressing submit runs validateEditorFields on the current state. Any
 * errors replace fieldErrors, which FieldErrorText shows under the matching fields, and each field
 * clears only its own key when edited. When there are no errors it builds the result with trimmed
 * blanks turned into null and ownership rounded to a whole number. Nationality and country of
 * incorporation share one state value and one CountrySelectionModal.
 */
package me.didit.sdk.features.kyb.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.R
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.features.document.components.CountrySelectionModal
import me.didit.sdk.models.Country
import me.didit.sdk.models.kyb.KybKeyPersonInput
import me.didit.sdk.models.kyb.KybRoleSettingRaw
import me.didit.sdk.models.kyb.partyRequiresEmail
import me.didit.sdk.ui.components.DiditFlowRow
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager
import java.util.Locale
import kotlin.math.round

/**
 * Roles offered as chips in the representative section, in display order. Roles such as settlor or
 * trustee have labels in roleLabel but no chip here, so an initial role of that kind is kept as it
 * is with no chip selected.
 */
private val REPRESENTATIVE_ROLES = listOf(
    "director", "non_executive_director", "chairman",
    "secretary", "authorized_signatory", "representative", "founder", "legal_advisor", "other",
)

private val EDITOR_EMAIL_REGEX = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")

/**
 * Uppercases with Kotlin's invariant-locale uppercase(). When required, it appends a separately
 * styled span, so only the " *" is red and not the whole label.
 */
@Composable
private fun EditorLabel(text: String, required: Boolean = false) {
    val label = text.uppercase()
    Text(
        text = buildAnnotatedString {
            append(label)
            if (required) {
                withStyle(SpanStyle(color = Color(0xFFEF4444))) {
                    append(" *")
                }
            }
        },
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        color = ThemeManager.surface1,
        letterSpacing = 0.5.sp,
        modifier = Modifier.padding(start = 8.dp, bottom = 8.dp),
    )
}

/**
 * Single-line themed text input. keyboardType only selects the soft keyboard layout and does not
 * filter what can be typed.
 */
@Composable
private fun EditorTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        textStyle = DiditTypography.body.copy(color = ThemeManager.pillText),
        keyboardOptions = KeyboardOptions(
            keyboardType = keyboardType,
        ),
        singleLine = true,
        cursorBrush = SolidColor(ThemeManager.button1),
        decorationBox = { innerTextField ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(2.dp, ThemeManager.surface2, RoundedCornerShape(ThemeManager.radiusButton))
                    .clip(RoundedCornerShape(ThemeManager.radiusButton))
                    .background(ThemeManager.surface2)
                    .padding(16.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The placeholder is drawn only while the value is empty. innerTextField comes
                // after it so the cursor and typed text are drawn on top.
                if (value.isEmpty()) {
                    Text(
                        text = placeholder,
                        style = DiditTypography.body,
                        color = ThemeManager.placeholder,
                    )
                }
                innerTextField()
            }
        },
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * One half of the person/company segmented control. The caller passes a weight modifier so the two
 * tabs split the row equally, and the selected tab gets a filled pill background.
 */
@Composable
private fun EntityTab(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(if (selected) ThemeManager.background else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            style = DiditTypography.body.copy(
                fontWeight = FontWeight.Bold,
            ),
            color = if (selected) ThemeManager.button1 else ThemeManager.pillText.copy(alpha = 0.6f),
        )
    }
}

/**
 * Emits nothing when there is no error, so no space is reserved under a field until validation
 * sets a message for it.
 */
@Composable
private fun FieldErrorText(error: String?) {
    if (error != null) {
        Text(
            text = error,
            fontSize = 12.sp,
            color = Color(0xFFEF4444),
            modifier = Modifier.padding(start = 8.dp, top = 4.dp),
        )
    }
}

/**
 * initial == null means add mode, otherwise edit mode. All state below is remembered without keys,
 * so passing a different initial while this stays composed does not reseed the fields.
 * ownershipRequired only drives the asterisk on the ownership label.
 */
@Composable
fun KeyPersonEditor(
    initial: KybKeyPersonInput?,
    section: PartySection,
    roleSettings: List<KybRoleSettingRaw>?,
    ownershipRequired: Boolean,
    onSave: (KybKeyPersonInput) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val isEdit = initial != null
    val isShareholder = section == PartySection.SHAREHOLDER
    val showRoleSelector = section == PartySection.REPRESENTATIVE
    // Used only when initial has no role. UBO and shareholder sections have no role picker, so
    // their role stays at this value and is saved as it is.
    val defaultRole = when (section) {
        PartySection.UBO -> "ubo"
        PartySection.SHAREHOLDER -> "shareholder"
        PartySection.REPRESENTATIVE -> "director"
    }
    // Only the exact string "company" is treated as a company (see isCompany). Any other value,
    // including a null initial, shows the person layout.
    var entityType by remember { mutableStateOf(initial?.entityType ?: "person") }
    // One state backs both the person's full name and the company name, preferring fullName. On
    // save it goes into whichever field matches the current entity type.
    var name by remember { mutableStateOf(initial?.fullName ?: initial?.companyName ?: "") }
    var email by remember { mutableStateOf(initial?.email ?: "") }
    var role by remember { mutableStateOf(initial?.role ?: defaultRole) }
    var position by remember { mutableStateOf(initial?.position ?: "") }
    // Falls back to the device locale's region when initial has no nationality or a blank one. For
    // example, a default locale of de_DE gives "DE". If the locale has no region, this stays
    // blank, the picker shows its fallback text, and submit reports a nationality error.
    var nationality by remember {
        mutableStateOf((initial?.nationality ?: "").ifBlank { Locale.getDefault().country.uppercase() })
    }
    var registrationNumber by remember { mutableStateOf(initial?.registrationNumber ?: "") }
    var showNationalityPicker by remember { mutableStateOf(false) }
    // Keys are "name", "email", "role", "ownership" and "nationality". Submit replaces the whole
    // map, and each edit handler removes only its own key.
    var fieldErrors by remember { mutableStateOf(emptyMap<String, String>()) }

    // Built once per composition. Each ISO alpha-2 code is mapped to alpha-3 and then to a
    // Country, and codes without a mapping are dropped by mapNotNull. The list is sorted by
    // display name for the modal.
    val countries: List<Country> = remember {
        Locale.getISOCountries()
            .mapNotNull { CountryUtils.alpha2ToAlpha3(it)?.let { alpha3 -> Country.from(alpha3) } }
            .sortedBy { it.name }
    }
    // Recomputed whenever nationality changes. It tries an alpha-2 lookup first, then falls back
    // to Country.from with the raw value, so a stored alpha-3 code can still resolve.
    val selectedCountry: Country? = remember(nationality) {
        if (nationality.isBlank()) null else Country.fromAlpha2(nationality) ?: Country.from(nationality)
    }

    // The slider value is what gets validated and saved. It is seeded from initial and clamped to
    // 0..100, and a missing percentage starts at 0.
    var ownershipSlider by remember {
        mutableFloatStateOf((initial?.ownershipPercent ?: 0.0).toFloat().coerceIn(0f, 100f))
    }
    // The text is seeded from Double.toString, so 25.0 shows as "25.0". With no initial percentage
    // the text is empty while the slider sits at 0.
    var ownershipText by remember { mutableStateOf(initial?.ownershipPercent?.toString() ?: "") }
    var skipVerification by remember { mutableStateOf(initial?.skipVerification ?: false) }

    val isCompany = entityType == "company"

    // Skipping is only possible in the representative section when role settings exist. The first
    // setting whose role equals the current role decides, and no match means false. The role key
    // makes this re-evaluate as chips are tapped.
    val allowSkip = remember(role, section, roleSettings) {
        if (section == PartySection.REPRESENTATIVE && roleSettings != null) {
            roleSettings.firstOrNull { it.role == role }?.allowSkip ?: false
        } else {
            false
        }
    }
    // The checkbox only counts when skipping is allowed. A box left checked from a role that
    // allowed skipping therefore does not relax the email requirement after switching to a role
    // that does not.
    val emailRequired = partyRequiresEmail(role, skipVerification && allowSkip, roleSettings)

    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current

    val submitLabel = if (isCompany) R.string.kyb_editor_submit_company else R.string.kyb_editor_submit_person

    // Title depends only on whether initial was given, not on section or entity type.
    val title = when {
        isEdit -> stringResource(R.string.kyb_editor_title_edit)
        else -> stringResource(R.string.kyb_editor_title_add)
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .pointerInput(Unit) {
                // Tapping outside a field dismisses focus and the keyboard
                detectTapGestures(
                    onTap = {
                        focusManager.clearFocus()
                        keyboardController?.hide()
                    },
                )
            }
            .padding(horizontal = 20.dp, vertical = DiditDimensions.spacingSM),
    ) {
        // The title is centered across the full width and the close button is aligned to the end,
        // so the title stays centered regardless of the button.
        Box(modifier = Modifier.fillMaxWidth()) {
            Text(
                text = title,
                style = DiditTypography.headline.copy(fontWeight = FontWeight.Bold),
                color = ThemeManager.primary,
                modifier = Modifier.align(Alignment.Center),
            )
            // Calls onDismiss without validating or saving. Whatever was typed is simply left in
            // this composable's state.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(ThemeManager.surface2)
                    .clickable { onDismiss() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = null,
                    tint = ThemeManager.pillText,
                    modifier = Modifier.size(16.dp),
                )
            }
        }
        Spacer(Modifier.height(16.dp))

        // Entity type selector (shareholders only)
        if (isShareholder) {
            // Switching tabs only changes entityType. Text already typed stays in state, so a name
            // typed as a person becomes the company name, and it reappears when switching back.
            Row(
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(50))
                    .background(ThemeManager.surface2)
                    .padding(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                EntityTab(
                    label = stringResource(R.string.kyb_editor_entity_person),
                    selected = !isCompany,
                    onClick = { entityType = "person" },
                    modifier = Modifier.weight(1f),
                )
                EntityTab(
                    label = stringResource(R.string.kyb_editor_entity_company),
                    selected = isCompany,
                    onClick = { entityType = "company" },
                    modifier = Modifier.weight(1f),
                )
            }
            Spacer(Modifier.height(16.dp))
        }

        // weight(1f) gives the scrollable fields whatever height is left after the header and the
        // submit button, which keeps the button visible below the scroll area.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            // Name
            Column {
                // Label and placeholder switch with entity type, but both versions write the same
                // name state and use the same "name" error key.
                EditorLabel(stringResource(if (isCompany) R.string.kyb_editor_company_name else R.string.kyb_editor_full_name), required = true)
                EditorTextField(
                    value = name,
                    onValueChange = { it ->
                        name = it
                        fieldErrors = fieldErrors - "name"
                    },
                    placeholder = stringResource(if (isCompany) R.string.kyb_field_company_name_placeholder else R.string.kyb_field_full_name_placeholder),
                    keyboardType = KeyboardType.Text,
                )
                FieldErrorText(fieldErrors["name"])
            }

            // Registration number (company only)
            if (isCompany) {
                Column {
                    // Optional, with no validation. Its value is trimmed on save.
                    EditorLabel(stringResource(R.string.kyb_editor_registration_number))
                    EditorTextField(
                        value = registrationNumber,
                        onValueChange = { registrationNumber = it },
                        placeholder = stringResource(R.string.kyb_field_registration_number_placeholder),
                    )
                }
            }

            // Email (person only)
            if (!isCompany) {
                Column {
                    // Whether email is required comes from partyRequiresEmail for the current role
                    // and effective skip flag, so the asterisk can change as the role or checkbox
                    // changes.
                    EditorLabel(stringResource(R.string.kyb_editor_email), required = emailRequired)
                    EditorTextField(
                        value = email,
                        onValueChange = { it ->
                            email = it
                            fieldErrors = fieldErrors - "email"
                        },
                        placeholder = stringResource(R.string.kyb_field_email_placeholder),
                        keyboardType = KeyboardType.Email,
                    )
                    FieldErrorText(fieldErrors["email"])
                }
            }

            // The role picker appears only for persons in the representative section. In other
            // cases role keeps its initial or default value.
            if (!isCompany && showRoleSelector) {
                Column {
                    EditorLabel(stringResource(R.string.kyb_editor_role), required = true)
                    DiditFlowRow(
                        horizontalSpacing = 8.dp,
                        verticalSpacing = 8.dp,
                    ) {
                        // Single select: tapping a chip replaces role, which also re-evaluates
                        // allowSkip and emailRequired on the next composition.
                        REPRESENTATIVE_ROLES.forEach { r ->
                            RoleChip(
                                label = stringResource(roleLabel(r)),
                                selected = role == r,
                                onClick = {
                                    role = r
                                    fieldErrors = fieldErrors - "role"
                                },
                            )
                        }
                    }
                    FieldErrorText(fieldErrors["role"])
                }
            }

            // Country of incorporation (company only)
            if (isCompany) {
                Column {
                    EditorLabel(stringResource(R.string.kyb_editor_country_of_incorporation), required = true)
                    NationalityPickerButton(
                        country = selectedCountry,
                        onClick = { showNationalityPicker = true },
                    )
                    FieldErrorText(fieldErrors["nationality"])
                }
            }

            // Ownership
            Column {
                val ownershipLabel = stringResource(R.string.kyb_editor_ownership)
                EditorLabel(ownershipLabel, required = ownershipRequired)
                Row(
                    modifier = Modifier
                        .width(140.dp)
                        .clip(RoundedCornerShape(ThemeManager.radiusButton))
                        .background(ThemeManager.surface2)
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Raw text is kept as typed while the slider follows any value that parses.
                    // For example, "150" moves the slider to 100 but still shows "150", and the
                    // saved value comes from the slider. Text that does not parse, such as "" or
                    // "12,5", leaves the slider where it was.
                    BasicTextField(
                        value = ownershipText,
                        onValueChange = { raw ->
                            ownershipText = raw
                            fieldErrors = fieldErrors - "ownership"
                            raw.toFloatOrNull()?.let { ownershipSlider = it.coerceIn(0f, 100f) }
                        },
                        modifier = Modifier.weight(1f),
                        textStyle = DiditTypography.body.copy(color = ThemeManager.pillText),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true,
                        cursorBrush = SolidColor(ThemeManager.button1),
                        decorationBox = { innerTextField ->
                            Box(modifier = Modifier.weight(1f)) {
                                if (ownershipText.isEmpty()) {
                                    // Hint shown only while the ownership text is empty.
                                    Text(
                                        text = "0-100",
                                        style = DiditTypography.body,
                                        color = ThemeManager.surface1,
                                    )
                                }
                                innerTextField()
                            }
                        },
                    )
                    Text(
                        text = "%",
                        style = DiditTypography.body,
                        color = ThemeManager.surface1,
                    )
                }
                Spacer(Modifier.height(12.dp))
                // Dragging rewrites the text with one decimal using the default locale, so 33.33
                // shows as "33.3", or "33,3" under a comma-decimal locale.
                Slider(
                    value = ownershipSlider,
                    onValueChange = { value ->
                        ownershipSlider = value
                        ownershipText = "%.1f".format(value)
                        fieldErrors = fieldErrors - "ownership"
                    },
                    modifier = Modifier.fillMaxWidth(),
                    valueRange = 0f..100f,
                    colors = SliderDefaults.colors(
                        thumbColor = ThemeManager.button1,
                        activeTrackColor = ThemeManager.button1,
                        inactiveTrackColor = ThemeManager.surface2,
                    ),
                )
                FieldErrorText(fieldErrors["ownership"])
            }

            // Nationality (person only)
            if (!isCompany) {
                Column {
                    EditorLabel(stringResource(R.string.kyb_editor_nationality), required = true)
                    NationalityPickerButton(
                        country = selectedCountry,
                        onClick = { showNationalityPicker = true },
                    )
                    FieldErrorText(fieldErrors["nationality"])
                }
            }

            // Optional free-text position, shown only for persons and trimmed on save.
            if (!isCompany) {
                Column {
                    EditorLabel(stringResource(R.string.kyb_editor_position))
                    EditorTextField(
                        value = position,
                        onValueChange = { position = it },
                        placeholder = stringResource(R.string.kyb_editor_position_placeholder),
                    )
                }
            }

            // Company email (placed after ownership)
            if (isCompany) {
                Column {
                    EditorLabel(stringResource(R.string.kyb_editor_email), required = emailRequired)
                    EditorTextField(
                        value = email,
                        onValueChange = { it -> email = it; fieldErrors = fieldErrors - "email" },
                        placeholder = stringResource(R.string.kyb_field_email_placeholder),
                        keyboardType = KeyboardType.Email,
                    )
                    FieldErrorText(fieldErrors["email"])
                }
            }

            // Shown only when the current role allows skipping. The whole row is clickable, so
            // tapping the text toggles the box as well.
            if (allowSkip) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { skipVerification = !skipVerification },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(
                        checked = skipVerification,
                        onCheckedChange = { skipVerification = it },
                        colors = CheckboxDefaults.colors(
                            checkedColor = ThemeManager.button1,
                            checkmarkColor = ThemeManager.surface2,
                        ),
                    )
                    Spacer(Modifier.width(12.dp))
                    Text(
                        text = stringResource(R.string.kyb_editor_skip_verification),
                        style = DiditTypography.body.copy(fontWeight = FontWeight.Bold),
                        color = ThemeManager.pillText,
                    )
                }
            }

            // Info banner whose text depends on entity type.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(ThemeManager.radiusPanel))
                    .background(ThemeManager.button1.copy(alpha = 0.1f))
                    .padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(if (isCompany) R.string.kyb_editor_info_company else R.string.kyb_editor_info_person),
                    style = DiditTypography.caption,
                    color = ThemeManager.button1,
                    modifier = Modifier.weight(1f),
                )
            }
            Spacer(Modifier.height(8.dp))
        }

        Spacer(Modifier.height(12.dp))

        // Clears focus and hides the keyboard first, then validates the current state. Errors
        // replace fieldErrors and return early, so onSave is not called until every check passes.
        PrimaryButton(
            text = stringResource(submitLabel),
            onClick = {
                focusManager.clearFocus()
                keyboardController?.hide()
                val validationErrors = validateEditorFields(
                    isCompany = isCompany,
                    name = name,
                    email = email,
                    role = role,
                    ownershipSlider = ownershipSlider,
                    nationality = nationality,
                    showRoleSelector = showRoleSelector,
                    emailRequired = emailRequired,
                )
                if (validationErrors.isNotEmpty()) {
                    fieldErrors = validationErrors
                    return@PrimaryButton
                }

                val ownershipPercent = round(ownershipSlider).toInt()
                val inputData = KybKeyPersonInput(
                    entityType = entityType,
                    fullName = if (!isCompany) name.trim().ifBlank { null } else null,
                    companyName = if (isCompany) name.trim().ifBlank { null } else null,
                    registrationNumber = registrationNumber.trim().ifBlank { null },
                    role = role.ifBlank { null },
                    position = position.trim().ifBlank { null },
                    email = email.trim().ifBlank { null },
                    ownershipPercent = ownershipPercent.toDouble(),
                    nationality = nationality.trim().ifBlank { null },
                    skipVerification = if (skipVerification && allowSkip) true else null,
                )
                onSave(inputData)
            },
            modifier = Modifier.fillMaxWidth(),
        )
    }

    // Drawn after the main Column so it overlays the form. Picking a country stores its alpha-2
    // code, clears the nationality error and closes the modal.
    if (showNationalityPicker) {
        CountrySelectionModal(
            countries = countries,
            selectedCountry = selectedCountry,
            preselectedCountry = selectedCountry,
            onCountrySelected = { country ->
                nationality = country.alpha2Code
                fieldErrors = fieldErrors - "nationality"
                showNationalityPicker = false
            },
            onDismiss = { showNationalityPicker = false },
        )
    }
}

/**
 * Flag and country name when a country resolves, otherwise the fixed text "Select country". The
 * flag view receives the lowercase alpha-2 code.
 */
@Composable
private fun NationalityPickerButton(
    country: Country?,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(ThemeManager.radiusButton))
            .background(ThemeManager.surface2)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (country != null) {
                RemoteFlagView(country.alpha2Code.lowercase(), 20.dp)
            }
            Text(
                text = country?.name ?: "Select country",
                style = DiditTypography.body.copy(fontWeight = FontWeight.Bold),
                color = ThemeManager.pillText,
                maxLines = 1,
            )
        }
        Icon(
            imageVector = Icons.Default.ExpandMore,
            contentDescription = null,
            tint = ThemeManager.pillText,
            modifier = Modifier.padding(start = 12.dp).size(20.dp),
        )
    }
}

/**
 * Pill chip that inverts to button colors when selected.
 */
@Composable
private fun RoleChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val bg = if (selected) ThemeManager.button1 else ThemeManager.surface2
    val textColor = if (selected) ThemeManager.buttonText1 else ThemeManager.pillText

    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(bg)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    ) {
        Text(
            text = label,
            style = DiditTypography.caption.copy(fontWeight = FontWeight.Bold),
            color = textColor,
        )
    }
}

/**
 * Maps a role string to its label resource. Any role not listed, including "other", falls back to
 * the "other" label.
 */
private fun roleLabel(role: String): Int = when (role) {
    "director" -> R.string.kyb_role_director
    "non_executive_director" -> R.string.kyb_role_non_executive_director
    "chairman" -> R.string.kyb_role_chairman
    "secretary" -> R.string.kyb_role_secretary
    "authorized_signatory" -> R.string.kyb_role_authorized_signatory
    "representative" -> R.string.kyb_role_representative
    "founder" -> R.string.kyb_role_founder
    "legal_advisor" -> R.string.kyb_role_legal_advisor
    "settlor" -> R.string.kyb_role_settlor
    "trustee" -> R.string.kyb_role_trustee
    "protector" -> R.string.kyb_role_protector
    "beneficiary" -> R.string.kyb_role_beneficiary
    "ubo" -> R.string.kyb_role_ubo
    "shareholder" -> R.string.kyb_role_shareholder
    else -> R.string.kyb_role_other
}

/**
 * Pure check with no state of its own. It returns field key to message, and an empty map means the
 * input is valid. Because keys match fieldErrors, the caller can show the result directly.
 */
private fun validateEditorFields(
    isCompany: Boolean,
    name: String,
    email: String,
    role: String,
    ownershipSlider: Float,
    nationality: String,
    showRoleSelector: Boolean,
    emailRequired: Boolean,
): Map<String, String> {
    val newErrors = mutableMapOf<String, String>()
    if (name.isBlank()) newErrors["name"] = "Name is required"
    if (emailRequired && email.isBlank()) {
        newErrors["email"] = "Email is required"
    } else if (email.isNotBlank() && !EDITOR_EMAIL_REGEX.matches(email.trim())) {
        newErrors["email"] = "Invalid email format"
    }
    // Role is checked only where the role picker is shown, that is, persons in the representative
    // section.
    if (!isCompany && showRoleSelector && role.isBlank()) newErrors["role"] = "Role is required"
    if (ownershipSlider < 0f || ownershipSlider > 100f) newErrors["ownership"] = "Must be 0-100"
    // The same key covers both nationality and country of incorporation, with the message chosen
    // by entity type.
    if (nationality.isBlank()) {
        newErrors["nationality"] = if (isCompany) "Country of incorporation is required" else "Nationality is required"
    }
    return newErrors
}
