/*
 * Renders a company details form from a CompanyFormState and validates that state. The form holds
 * no field values itself: every edit builds a copy of the state and passes it to onStateChange,
 * and errors arrive as a map keyed by field name. validateCompanyData produces that map, and
 * firstErrorField picks the earliest failing key in VALIDATION_FIELD_ORDER. The form records each
 * validated field's y position in root coordinates under the same keys in fieldPositions, so the
 * first failing key can be looked up there. Country, US region, phone country, currency and
 * incorporation date are chosen through pickers whose visibility is local remembered state, and
 * dates are stored as yyyy-MM-dd strings read and written in UTC.
 */
package me.didit.sdk.features.kyb.components

import android.util.Patterns
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.R
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.features.document.components.CountrySelectionModal
import me.didit.sdk.features.kyb.isUSCountry
import me.didit.sdk.features.phone.components.PhoneCountryPicker
import me.didit.sdk.models.Country
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.ThemeManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Field keys in the order the form shows its validated fields, top to bottom. firstErrorField
 * walks this list, so the order decides which failing field counts as first. The same keys are
 * used in the error map built by validateCompanyData and in the fieldPositions map filled while
 * laying out the form.
 */
val VALIDATION_FIELD_ORDER = listOf(
    "companyName",
    "registrationNumber",
    "taxNumber",
    "countryCode",
    "region",
    "incorporationDate",
    "legalAddress",
    "email"
)

/**
 * Fixed set of ISO 4217 currency codes offered by the inline currency list, shown in this order.
 * No other currency can be picked from the form.
 */
private val COMMON_CURRENCIES = listOf(
    "USD", "EUR", "GBP", "CHF", "JPY", "CNY", "CAD", "AUD", "SGD", "HKD",
    "SEK", "NOK", "DKK", "NZD", "ZAR", "BRL", "MXN", "INR", "KRW", "AED"
)

/**
 * Returns the first key of VALIDATION_FIELD_ORDER that is present in errors, or null when none is.
 * Example: errors holding email and region returns region, since region comes earlier in the list.
 * Keys that are not in the list are ignored, so a map holding only such keys also gives null.
 */
internal fun firstErrorField(errors: Map<String, String>): String? =
    VALIDATION_FIELD_ORDER.firstOrNull { errors.containsKey(it) }

/**
 * Checks a CompanyFormState and returns a map from field key to message, empty when every check
 * passes. requiredMsg receives the field's display name and builds the message, so wording stays
 * with the caller; invalidEmailMsg is stored as given. Required fields are only checked for
 * presence: isBlank treats whitespace-only text as missing.
 */
internal fun validateCompanyData(
    values: CompanyFormState,
    requiredMsg: (String) -> String,
    invalidEmailMsg: String
): Map<String, String> {
    // Entries are inserted in the order of the checks below, not in VALIDATION_FIELD_ORDER, so use
    // firstErrorField rather than the map's first entry to find the topmost failing field.
    val result = mutableMapOf<String, String>()
    // The display names handed to requiredMsg are fixed English literals here, not string
    // resources.
    if (values.companyName.isBlank()) result["companyName"] = requiredMsg("Legal company name")
    if (values.countryCode.isBlank()) result["countryCode"] = requiredMsg("Country")
    if (values.incorporationDate.isBlank()) result["incorporationDate"] = requiredMsg("Date of incorporation")
    if (values.legalAddress.isBlank()) result["legalAddress"] = requiredMsg("Legal address")
    if (values.registrationNumber.isBlank()) result["registrationNumber"] = requiredMsg("Registration number")
    // Region is required only when the country passes isUSCountry; for any other country a blank
    // region adds no error. This matches the form, which shows the region selector only in that
    // case.
    if (values.countryCode.isUSCountry() && values.region.isBlank()) {
        result["region"] = requiredMsg("Region")
    }
    // Email is optional: after trimming, an empty value skips the check, so a value of only spaces
    // passes. A non-empty value must fully match the platform email pattern, otherwise
    // invalidEmailMsg is stored under the email key. The trimmed copy is used only for checking;
    // the state keeps the text as typed.
    val email = values.email.trim()
    if (email.isNotEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
        result["email"] = invalidEmailMsg
    }
    return result
}

/**
 * Reads every value from state and reports each change through onStateChange with a new copy, so
 * the caller must pass the updated state back for fields to change. errors decides which fields
 * show an error border and message, and onClearError receives a field key when that field is
 * edited or its picker is opened. isEditable disables the text fields and the clickable rows. The
 * default fieldPositions map is remembered inside this call, so a caller that needs the positions
 * must pass its own map.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CompanyFormFields(
    state: CompanyFormState,
    onStateChange: (CompanyFormState) -> Unit,
    errors: Map<String, String> = emptyMap(),
    onClearError: (String) -> Unit = {},
    isEditable: Boolean = true,
    acceptedCountryCodes: List<String> = emptyList(),
    fieldPositions: MutableMap<String, Int> = remember { mutableMapOf() },
    modifier: Modifier = Modifier,
) {
    // Base colors: the border color equals the container color in every state, so fields show no
    // outline that stands out from their background.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = ThemeManager.pillText,
        unfocusedTextColor = ThemeManager.pillText,
        disabledTextColor = ThemeManager.pillText,
        focusedContainerColor = ThemeManager.surface2,
        unfocusedContainerColor = ThemeManager.surface2,
        disabledContainerColor = ThemeManager.surface2,
        cursorColor = ThemeManager.button1,
        focusedBorderColor = ThemeManager.surface2,
        unfocusedBorderColor = ThemeManager.surface2,
        disabledBorderColor = ThemeManager.surface2,
        focusedPlaceholderColor = ThemeManager.placeholder,
        unfocusedPlaceholderColor = ThemeManager.placeholder,
        disabledPlaceholderColor = ThemeManager.placeholder
    )
    // Identical to fieldColors except the border, which takes the error color in the focused,
    // unfocused and disabled states alike, so an invalid field stays outlined whether focused or
    // not.
    val errorFieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = ThemeManager.pillText,
        unfocusedTextColor = ThemeManager.pillText,
        disabledTextColor = ThemeManager.pillText,
        focusedContainerColor = ThemeManager.surface2,
        unfocusedContainerColor = ThemeManager.surface2,
        disabledContainerColor = ThemeManager.surface2,
        cursorColor = ThemeManager.button1,
        focusedBorderColor = Color(0xFFEF4444),
        unfocusedBorderColor = Color(0xFFEF4444),
        disabledBorderColor = Color(0xFFEF4444),
        focusedPlaceholderColor = ThemeManager.placeholder,
        unfocusedPlaceholderColor = ThemeManager.placeholder,
        disabledPlaceholderColor = ThemeManager.placeholder
    )
    // One shape shared by all text fields and the hand-built date row so their corners match.
    val fieldShape = RoundedCornerShape(ThemeManager.radiusButton)

    // Picker visibility flags live only in this composition; the caller cannot open or close a
    // picker.
    var showCountryPicker by remember { mutableStateOf(false) }
    var showStatePicker by remember { mutableStateOf(false) }
    var showPhoneCountryPicker by remember { mutableStateOf(false) }
    var showCurrencyPicker by remember { mutableStateOf(false) }
    var showDatePicker by remember { mutableStateOf(false) }

    // End of the current day; later dates cannot be picked
    val todayMillis = remember {
        // Set to 23:59:59.999 on the device's current day in its default time zone. Being
        // remembered without a key, it is computed once and kept for as long as this form stays in
        // the composition.
        Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 23); set(Calendar.MINUTE, 59)
            set(Calendar.SECOND, 59); set(Calendar.MILLISECOND, 999)
        }.timeInMillis
    }
    // Remembered so a single formatter is reused. Locale.US keeps the pattern's digits the same on
    // every device, and UTC matches the date picker, which reports a picked day as its midnight in
    // UTC; formatting that instant in UTC gives back the same calendar day.
    val dateFormat = remember {
        SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
    }

    // Country picker list (accepted codes or all ISO countries)
    val countryList = remember(acceptedCountryCodes) {
        // With no accepted codes, every two-letter ISO country known to the platform is offered.
        // Codes that give no Country through alpha2ToAlpha3 and Country.from are dropped. The list
        // is rebuilt only when acceptedCountryCodes changes.
        if (acceptedCountryCodes.isEmpty()) {
            Locale.getISOCountries()
                .mapNotNull { iso2 ->
                    CountryUtils.alpha2ToAlpha3(iso2)?.let { Country.from(it) }
                }
                .sortedBy { it.name }
        } else {
            // Otherwise only the accepted codes are offered, each resolved with Country.fromAny;
            // entries that give null are dropped and the rest are sorted by name like the full
            // list.
            acceptedCountryCodes.mapNotNull { Country.fromAny(it) }.sortedBy { it.name }
        }
    }
    // state.countryCode holds the two-letter code written by the country picker; it is mapped
    // through alpha2ToAlpha3 to build the Country shown on the row. A blank code, or one that
    // cannot be mapped, gives null and the row shows the select-country prompt.
    val selectedCountry = remember(state.countryCode) {
        if (state.countryCode.isBlank()) null
        else CountryUtils.alpha2ToAlpha3(state.countryCode)?.let { Country.from(it) }
    }
    // Computed on every composition from the current country; it decides whether the region field
    // is shown and whether choosing a new country empties the region.
    val requiresUsState = state.countryCode.isUSCountry()
    // Every ISO two-letter code, passed to the phone country picker as is, so the phone country is
    // not limited by acceptedCountryCodes.
    val allCountries = remember { Locale.getISOCountries().toList() }

    // Switches to the error border when errors holds the key. Only the text fields that also
    // render FieldError use it; the other text fields always pass fieldColors.
    fun colorsFor(field: String) = if (errors.containsKey(field)) errorFieldColors else fieldColors

    // Common edit path for the text fields and the US state picker: errors are cleared first, then
    // the copy built by update is reported. update copies the state of the current composition, so
    // each keystroke starts from the latest state the caller passed in.
    fun onFieldChange(field: String, update: () -> CompanyFormState) {
        onClearError(field)
        // Registration and tax numbers share their errors
        if (field == "registrationNumber" || field == "taxNumber") {
            // An edit to either field removes both keys, so a message shown on the pair disappears
            // from both fields at once.
            onClearError("registrationNumber")
            onClearError("taxNumber")
        }
        onStateChange(update())
    }

    // Fields are stacked in the same order as VALIDATION_FIELD_ORDER, with optional fields between
    // them. The pickers are emitted after this Column, so they are not part of its spaced list.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM)
    ) {
        // Company Name (required)
        Column(
            modifier = Modifier.onGloballyPositioned {
                // Stores the top of this block in root coordinates; the entry is overwritten each
                // time layout reports a new position for the block.
                fieldPositions["companyName"] = it.positionInRoot().y.toInt()
            }
        ) {
            // required = true appends the star marker built in FieldLabel.
            FieldLabel(stringResource(R.string.kyb_field_company_name), required = true)
            OutlinedTextField(
                value = state.companyName,
                onValueChange = { onFieldChange("companyName") { state.copy(companyName = it) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = isEditable,
                placeholder = { Text(stringResource(R.string.kyb_field_company_name)) },
                singleLine = true,
                shape = fieldShape,
                colors = colorsFor("companyName")
            )
            // Renders nothing when the key is absent, so a field without an error takes no extra
            // height.
            FieldError(errors["companyName"])
        }

        // Alternative names
        Column {
            FieldLabel(stringResource(R.string.kyb_field_alternative_names), required = false)
            // Optional and not validated, so it keeps the base colors and has no FieldError;
            // onFieldChange still calls onClearError with its key.
            OutlinedTextField(
                value = state.alternativeNames,
                onValueChange = { onFieldChange("alternativeNames") { state.copy(alternativeNames = it) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = isEditable,
                placeholder = { Text(stringResource(R.string.kyb_field_alternative_names)) },
                singleLine = true,
                shape = fieldShape,
                colors = fieldColors
            )
        }

        // Registration number (required)
        Column(
            modifier = Modifier.onGloballyPositioned {
                fieldPositions["registrationNumber"] = it.positionInRoot().y.toInt()
            }
        ) {
            FieldLabel(stringResource(R.string.kyb_field_registration_number), required = true)
            OutlinedTextField(
                value = state.registrationNumber,
                onValueChange = { onFieldChange("registrationNumber") { state.copy(registrationNumber = it) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = isEditable,
                placeholder = { Text(stringResource(R.string.kyb_field_registration_number)) },
                singleLine = true,
                shape = fieldShape,
                colors = colorsFor("registrationNumber")
            )
            FieldError(errors["registrationNumber"])
        }

        // Tax number
        Column(
            modifier = Modifier.onGloballyPositioned {
                // Tax number is optional in validateCompanyData, but it can still show a message
                // stored under its own key, and its edits clear the registration number error too.
                fieldPositions["taxNumber"] = it.positionInRoot().y.toInt()
            }
        ) {
            FieldLabel(stringResource(R.string.kyb_field_tax_number), required = false)
            OutlinedTextField(
                value = state.taxNumber,
                onValueChange = { onFieldChange("taxNumber") { state.copy(taxNumber = it) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = isEditable,
                placeholder = { Text(stringResource(R.string.kyb_field_tax_number)) },
                singleLine = true,
                shape = fieldShape,
                colors = colorsFor("taxNumber")
            )
            FieldError(errors["taxNumber"])
        }

        // Country (required, picker only)
        Column(
            modifier = Modifier.onGloballyPositioned {
                fieldPositions["countryCode"] = it.positionInRoot().y.toInt()
            }
        ) {
            FieldLabel(stringResource(R.string.kyb_field_country), required = true)
            // Not a text field but a clickable row that opens the country picker, so the country
            // can only be set from countryList. A click clears the countryCode error before the
            // picker opens; with isEditable false the row ignores clicks.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(DiditDimensions.buttonHeightMax)
                    .clip(RoundedCornerShape(ThemeManager.radiusButton))
                    .background(ThemeManager.surface2)
                    .clickable(enabled = isEditable) {
                        onClearError("countryCode"); showCountryPicker = true
                    }
                    .padding(horizontal = DiditDimensions.spacingLG),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (selectedCountry != null) {
                        // The flag is looked up by the lowercased two-letter code of the selected
                        // country.
                        RemoteFlagView(selectedCountry.alpha2Code.lowercase(), size = 20.dp)
                    }
                    // One line with ellipsis keeps a long country name inside the weighted inner
                    // Row, so the arrow icon stays visible at the end of the row.
                    Text(
                        text = selectedCountry?.name ?: stringResource(R.string.kyb_search_select_country),
                        color = ThemeManager.pillText,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    )
                }
                Icon(
                    imageVector = Icons.Default.KeyboardArrowDown,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = ThemeManager.pillText
                )
            }
            FieldError(errors["countryCode"])
        }

        // Region (US only)
        if (requiresUsState) {
            // Shown only while requiresUsState holds, matching the region rule in
            // validateCompanyData.
            Column(
                modifier = Modifier.onGloballyPositioned {
                    fieldPositions["region"] = it.positionInRoot().y.toInt()
                }
            ) {
                FieldLabel(stringResource(R.string.kyb_field_region), required = true)
                // Unlike the country row, opening this picker leaves the region error in place.
                UsStateSelectorButton(
                    selectedStateCode = state.region,
                    onClick = { showStatePicker = true },
                    enabled = isEditable
                )
                FieldError(errors["region"])
            }
        }

        // Company type
        Column {
            FieldLabel(stringResource(R.string.kyb_field_company_type), required = false)
            // Optional free text; it is neither validated nor given error colors.
            OutlinedTextField(
                value = state.companyType,
                onValueChange = { onFieldChange("companyType") { state.copy(companyType = it) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = isEditable,
                placeholder = { Text(stringResource(R.string.kyb_field_company_type)) },
                singleLine = true,
                shape = fieldShape,
                colors = fieldColors
            )
        }

        // Incorporation date (required) and Legal Entity Identifier
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .onGloballyPositioned {
                    // The position is taken from the shared Row, so the incorporationDate key
                    // points at the top of both the date column and the identifier column; with
                    // top alignment that is also the top of the date label.
                    fieldPositions["incorporationDate"] = it.positionInRoot().y.toInt()
                },
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Both columns take weight 1f, so the date and the identifier each get half of the
            // row's width after the 8 dp gap.
            Column(modifier = Modifier.weight(1f)) {
                FieldLabel(stringResource(R.string.kyb_field_incorporation_date), required = true)
                // This row draws its own border because it is not an OutlinedTextField; the border
                // matches the container color unless errors holds incorporationDate.
                val borderColor =
                    if (errors.containsKey("incorporationDate")) Color(0xFFEF4444) else ThemeManager.surface2
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp)
                        .clip(fieldShape)
                        .background(ThemeManager.surface2)
                        .border(1.dp, borderColor, fieldShape)
                        .clickable(enabled = isEditable) {
                            // The error is cleared as soon as the dialog opens, so the border
                            // loses the error color even if the user then cancels.
                            onClearError("incorporationDate"); showDatePicker = true
                        }
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A blank date shows the placeholder string in the placeholder color;
                    // otherwise the stored yyyy-MM-dd text is shown as is.
                    Text(
                        text = if (state.incorporationDate.isBlank()) {
                            stringResource(R.string.kyb_field_incorporation_date_placeholder)
                        } else {
                            state.incorporationDate
                        },
                        modifier = Modifier.weight(1f),
                        color = if (state.incorporationDate.isBlank()) ThemeManager.placeholder else ThemeManager.pillText,
                        fontSize = 14.sp
                    )
                }
                FieldError(errors["incorporationDate"])
            }

            Column(modifier = Modifier.weight(1f)) {
                FieldLabel(stringResource(R.string.kyb_field_legal_entity_identifier), required = false)
                // Optional free text next to the date; its value is not validated here.
                OutlinedTextField(
                    value = state.legalEntityIdentifier,
                    onValueChange = { onFieldChange("legalEntityIdentifier") { state.copy(legalEntityIdentifier = it) } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = isEditable,
                    placeholder = { Text(stringResource(R.string.kyb_field_legal_entity_identifier)) },
                    singleLine = true,
                    shape = fieldShape,
                    colors = fieldColors
                )
            }
        }

        // Location of registration
        Column {
            FieldLabel(stringResource(R.string.kyb_field_location_of_registration), required = false)
            OutlinedTextField(
                value = state.locationOfRegistration,
                onValueChange = { onFieldChange("locationOfRegistration") { state.copy(locationOfRegistration = it) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = isEditable,
                placeholder = { Text(stringResource(R.string.kyb_field_location_of_registration)) },
                singleLine = true,
                shape = fieldShape,
                colors = fieldColors
            )
        }

        // Legal address (required)
        Column(
            modifier = Modifier.onGloballyPositioned {
                fieldPositions["legalAddress"] = it.positionInRoot().y.toInt()
            }
        ) {
            FieldLabel(stringResource(R.string.kyb_field_legal_address), required = true)
            // singleLine is false, so Enter adds a line break, and the field grows to at most
            // three visible lines before its content scrolls.
            OutlinedTextField(
                value = state.legalAddress,
                onValueChange = { onFieldChange("legalAddress") { state.copy(legalAddress = it) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = isEditable,
                placeholder = { Text(stringResource(R.string.kyb_field_legal_address)) },
                singleLine = false,
                maxLines = 3,
                shape = fieldShape,
                colors = colorsFor("legalAddress")
            )
            FieldError(errors["legalAddress"])
        }

        // Nature of business
        Column {
            FieldLabel(stringResource(R.string.kyb_field_nature_of_business), required = false)
            OutlinedTextField(
                value = state.natureOfBusiness,
                onValueChange = { onFieldChange("natureOfBusiness") { state.copy(natureOfBusiness = it) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = isEditable,
                placeholder = { Text(stringResource(R.string.kyb_field_nature_of_business)) },
                singleLine = true,
                shape = fieldShape,
                colors = fieldColors
            )
        }

        // Registered capital amount and currency
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            Column(modifier = Modifier.weight(1f)) {
                FieldLabel(stringResource(R.string.kyb_field_capital_amount), required = false)
                // The decimal keyboard only suggests input: the value is stored as typed text, and
                // nothing here checks that it is a number.
                OutlinedTextField(
                    value = state.registeredCapitalAmount,
                    onValueChange = { onFieldChange("registeredCapitalAmount") { state.copy(registeredCapitalAmount = it) } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = isEditable,
                    placeholder = { Text(stringResource(R.string.kyb_field_capital_amount)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    shape = fieldShape,
                    colors = fieldColors
                )
            }

            // Fixed width so the currency code and arrow fit beside the weighted amount field,
            // which takes the remaining space.
            Column(modifier = Modifier.width(112.dp)) {
                FieldLabel(stringResource(R.string.kyb_field_capital_currency), required = false)
                // A tap toggles the inline list below; no error is cleared, since the currency is
                // never validated.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp)
                        .clip(RoundedCornerShape(ThemeManager.radiusButton))
                        .background(ThemeManager.surface2)
                        .clickable(enabled = isEditable) { showCurrencyPicker = !showCurrencyPicker }
                        .padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A blank currency shows three dashes in place of a code.
                    Text(
                        text = state.registeredCapitalCurrency.ifBlank { "---" },
                        color = ThemeManager.pillText,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium
                    )
                    Icon(
                        imageVector = Icons.Default.KeyboardArrowDown,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = ThemeManager.pillText
                    )
                }
            }
        }
        // The list is laid out inline inside the Column, so it pushes the following fields down
        // instead of opening over them.
        if (showCurrencyPicker) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(ThemeManager.radiusButton))
                    .background(ThemeManager.surface2)
                    .padding(8.dp)
            ) {
                COMMON_CURRENCIES.forEach { currency ->
                    Text(
                        text = currency,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // The chosen code goes straight to onStateChange, without
                                // onFieldChange, and the list closes. The current code is drawn in
                                // semibold so the selection is visible.
                                onStateChange(
                                    state.copy(
                                        registeredCapitalCurrency = currency
                                    )
                                ); showCurrencyPicker = false
                            }
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        color = ThemeManager.pillText,
                        fontSize = 14.sp,
                        fontWeight = if (currency == state.registeredCapitalCurrency) FontWeight.SemiBold else FontWeight.Normal
                    )
                }
            }
        }

        // Website and Email
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .onGloballyPositioned {
                    // The email key is recorded from the Row it shares with the website, so it
                    // points at the top of both columns.
                    fieldPositions["email"] = it.positionInRoot().y.toInt()
                },
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            Column(modifier = Modifier.weight(1f)) {
                FieldLabel(stringResource(R.string.kyb_field_website), required = false)
                OutlinedTextField(
                    value = state.website,
                    onValueChange = { onFieldChange("website") { state.copy(website = it) } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = isEditable,
                    placeholder = { Text(stringResource(R.string.kyb_field_website)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    singleLine = true,
                    shape = fieldShape,
                    colors = fieldColors
                )
            }

            Column(modifier = Modifier.weight(1f)) {
                FieldLabel(stringResource(R.string.kyb_field_email), required = false)
                // The only text field in this row that validateCompanyData checks, so only it uses
                // colorsFor and FieldError.
                OutlinedTextField(
                    value = state.email,
                    onValueChange = { onFieldChange("email") { state.copy(email = it) } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = isEditable,
                    placeholder = { Text(stringResource(R.string.kyb_field_email)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    singleLine = true,
                    shape = fieldShape,
                    colors = colorsFor("email")
                )
                FieldError(errors["email"])
            }
        }

        // Phone
        Column {
            FieldLabel(stringResource(R.string.kyb_field_phone), required = false)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Shows the flag and calling code held in state; the phone picker sets both
                // together in one copy.
                Row(
                    modifier = Modifier
                        .height(56.dp)
                        .clip(RoundedCornerShape(ThemeManager.radiusButton))
                        .background(ThemeManager.surface2)
                        .clickable(enabled = isEditable) { showPhoneCountryPicker = true }
                        .padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RemoteFlagView(state.phoneCountryAlpha2Code.lowercase(), size = 20.dp)
                    // The plus sign is added here in front of the stored calling code: a stored 1
                    // shows as +1.
                    Text(
                        text = "+${state.phoneCountryCallingCode}",
                        color = ThemeManager.pillText,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium
                    )
                    Icon(
                        imageVector = Icons.Default.KeyboardArrowDown,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = ThemeManager.pillText
                    )
                }
                // The national number is stored separately from the calling code, and nothing here
                // checks its digits.
                OutlinedTextField(
                    value = state.phoneNationalNumber,
                    onValueChange = { onFieldChange("phoneNationalNumber") { state.copy(phoneNationalNumber = it) } },
                    modifier = Modifier.weight(1f),
                    enabled = isEditable,
                    placeholder = { Text(stringResource(R.string.kyb_field_phone)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    singleLine = true,
                    shape = fieldShape,
                    colors = fieldColors
                )
            }
        }

        // Control scheme
        Column {
            FieldLabel(stringResource(R.string.kyb_field_control_scheme), required = false)
            // Starts two lines tall and grows to four visible lines before its content scrolls.
            OutlinedTextField(
                value = state.controlScheme,
                onValueChange = { onFieldChange("controlScheme") { state.copy(controlScheme = it) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = isEditable,
                placeholder = { Text(stringResource(R.string.kyb_field_control_scheme)) },
                singleLine = false,
                maxLines = 4,
                minLines = 2,
                shape = fieldShape,
                colors = fieldColors
            )
        }

        // Adds extra space after the last field, on top of the Column's own spacing.
        Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))
    }

    // Country picker modal
    if (showCountryPicker) {
        // Choosing a country writes its two-letter code, clears the countryCode error and closes
        // the picker; dismissing only closes it.
        CountrySelectionModal(
            countries = countryList,
            selectedCountry = selectedCountry,
            onCountrySelected = { country ->
                onClearError("countryCode")
                // Leaving the US clears the region
                val updated = if (requiresUsState && !country.alpha2Code.isUSCountry()) {
                    // requiresUsState still reflects the country before this change. Example:
                    // going from a US code to a non-US one empties region; going between two
                    // non-US codes keeps whatever region holds.
                    state.copy(countryCode = country.alpha2Code, region = "")
                } else {
                    state.copy(countryCode = country.alpha2Code)
                }
                onStateChange(updated)
                showCountryPicker = false
            },
            onDismiss = { showCountryPicker = false }
        )
    }

    // US state picker
    if (showStatePicker) {
        // Region stores the state's code, as the selector and the submitted region expect. The
        // selection goes through onFieldChange, so it also clears the region error.
        UsStateSelectionModal(
            selectedStateCode = state.region,
            onStateSelected = { usState ->
                onFieldChange("region") { state.copy(region = usState.code) }
            },
            onDismiss = { showStatePicker = false }
        )
    }

    // Phone country picker
    if (showPhoneCountryPicker) {
        // Choosing a country stores its two-letter code together with its calling code in one
        // state copy; when CountryUtils has no calling code for it, 1 is stored.
        PhoneCountryPicker(
            allowedCountryCodes = allCountries,
            selectedAlpha2 = state.phoneCountryAlpha2Code,
            onSelect = { alpha2 ->
                val calling = CountryUtils.alpha2ToCallingCode(alpha2) ?: "1"
                onStateChange(
                    state.copy(
                        phoneCountryAlpha2Code = alpha2,
                        phoneCountryCallingCode = calling
                    )
                )
            },
            onDismiss = { showPhoneCountryPicker = false }
        )
    }

    // Date picker
    if (showDatePicker) {
        // Computed only while the dialog is shown. A blank or unparsable date gives null, so the
        // picker opens with no day selected; a stored yyyy-MM-dd string parses in UTC back to the
        // same midnight the picker used.
        val initialDateMillis = remember(state.incorporationDate) {
            if (state.incorporationDate.isNotBlank()) {
                try {
                    dateFormat.parse(state.incorporationDate)?.time
                } catch (_: Exception) {
                    null
                }
            } else null
        }
        // selectableDates disables every day after todayMillis, while any year in the picker's
        // range can be chosen.
        val datePickerState = rememberDatePickerState(
            initialSelectedDateMillis = initialDateMillis,
            selectableDates = object : SelectableDates {
                // utcTimeMillis is the start of a day in UTC; it is compared directly with the
                // remembered local end-of-day instant.
                override fun isSelectableDate(utcTimeMillis: Long): Boolean =
                    utcTimeMillis <= todayMillis

                override fun isSelectableYear(year: Int): Boolean =
                    true
            }
        )
        // Confirm formats the selection as yyyy-MM-dd, clears the date error and closes; with no
        // day selected it only closes. Cancel and a dismiss request close without changing state.
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                TextButton(onClick = {
                    datePickerState.selectedDateMillis?.let { millis ->
                        onClearError("incorporationDate")
                        onStateChange(state.copy(incorporationDate = dateFormat.format(Date(millis))))
                    }
                    showDatePicker = false
                }) { Text("OK") }
            },
            dismissButton = {
                TextButton(onClick = { showDatePicker = false }) { Text("Cancel") }
            },
            colors = DatePickerDefaults.colors(containerColor = ThemeManager.background)
        ) {
            // showModeToggle is false, so the picker stays in calendar mode and offers no typed
            // date entry.
            DatePicker(
                state = datePickerState,
                showModeToggle = false,
                colors = DatePickerDefaults.colors(
                    containerColor = ThemeManager.background,
                    titleContentColor = ThemeManager.primary,
                    headlineContentColor = ThemeManager.primary,
                    weekdayContentColor = ThemeManager.secondary,
                    subheadContentColor = ThemeManager.secondary,
                    navigationContentColor = ThemeManager.primary,
                    yearContentColor = ThemeManager.onBackground,
                    disabledYearContentColor = ThemeManager.onBackground.copy(alpha = 0.38f),
                    currentYearContentColor = ThemeManager.panel,
                    selectedYearContentColor = ThemeManager.buttonText1,
                    selectedYearContainerColor = ThemeManager.panel,
                    dayContentColor = ThemeManager.onBackground,
                    disabledDayContentColor = ThemeManager.onBackground.copy(alpha = 0.38f),
                    selectedDayContentColor = ThemeManager.buttonText1,
                    selectedDayContainerColor = ThemeManager.panel,
                    todayContentColor = ThemeManager.panel,
                    todayDateBorderColor = ThemeManager.panel,
                    dividerColor = ThemeManager.secondary.copy(alpha = 0.2f)
                )
            )
        }
    }
}

@Composable
private fun FieldLabel(text: String, required: Boolean = false) {
    // The label text is uppercased before display, so passed strings can be in any case.
    val label = text.uppercase()
    // Required labels append a space and a star in the error color as a separate span, while the
    // label itself keeps the surface1 color set on the Text.
    if (required) {
        Text(
            text = buildAnnotatedString {
                append(label)
                withStyle(SpanStyle(color = Color(0xFFEF4444))) {
                    append(" *")
                }
            },
            modifier = Modifier.padding(start = 8.dp, bottom = 8.dp),
            color = ThemeManager.surface1,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.5.sp
        )
    } else {
        Text(
            text = label,
            modifier = Modifier.padding(start = 8.dp, bottom = 8.dp),
            color = ThemeManager.surface1,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.5.sp
        )
    }
}

@Composable
private fun FieldError(message: String?) {
    // A null message renders nothing, so callers can pass errors[key] straight through.
    if (message != null) {
        Text(
            text = message,
            color = Color(0xFFEF4444),
            fontSize = 12.sp,
            modifier = Modifier.padding(start = 8.dp, top = 4.dp)
        )
    }
}
