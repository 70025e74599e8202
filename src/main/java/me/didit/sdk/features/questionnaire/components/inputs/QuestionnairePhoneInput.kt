/*
 * Renders a phone-number entry: a country button beside a number text field, with a searchable
 * country list that opens as a popup below them. QuestionnairePhoneInput owns the open flag and
 * the measured row size. The trigger toggles the flag. A pick in the dropdown writes a new
 * PhoneNumberData through onPhoneChange and closes the list. The number field changes only the
 * number, while a country pick sets countryCode and callingCode together in one copy. The popup
 * waits for a layout pass to report the row's size, because its offset and width come from that
 * measurement.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import java.util.Locale
import me.didit.sdk.R
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.models.session.PhoneNumberData
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.theme.ThemeManager

/** Phone-number input: a country-code trigger plus a number field. */
@Composable
fun QuestionnairePhoneInput(
    question: QuestionnaireQuestion,
    phone: PhoneNumberData,
    onPhoneChange: (PhoneNumberData) -> Unit,
) {
    // Holding the open flag here keeps the trigger's chevron and the popup in step; both read this
    // one value.
    var showDropdown by remember { mutableStateOf(false) }
    // Starts at zero and is filled by onGloballyPositioned after layout; a zero width means the
    // row has not been measured yet.
    var rowSize by remember { mutableStateOf(IntSize(0, 0)) }
    val density = LocalDensity.current

    Box(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth().onGloballyPositioned { rowSize = it.size },
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each tap flips the flag, so a second tap on the trigger closes the list; the popup's
            // own dismiss callback closes it as well.
            PhoneCountryTrigger(
                phone = phone,
                isOpen = showDropdown,
                onClick = { showDropdown = !showDropdown },
            )
            // copy keeps countryCode and callingCode untouched, so typing never changes the
            // country. The placeholder falls back to the string resource when the question has
            // none.
            PhoneNumberField(
                value = phone.number,
                onValueChange = { onPhoneChange(phone.copy(number = it)) },
                placeholder = question.placeholder ?: stringResource(R.string.phone_placeholder),
                modifier = Modifier.weight(1f),
            )
        }

        // Both conditions must hold: on the first composition rowSize is still zero, so the popup
        // waits for the next pass, when the measured size is known.
        if (showDropdown && rowSize.width > 0) {
            // The country list opens 8dp below the input row and matches its width.
            Popup(
                offset = IntOffset(0, with(density) { 8.dp.roundToPx() } + rowSize.height),
                onDismissRequest = { showDropdown = false },
                properties = PopupProperties(focusable = true),
            ) {
                // The pixel width is turned back into dp, e.g. 1050px at density 2.625 gives
                // 400dp. If alpha2ToCallingCode returns null, "1" is stored as the calling code.
                // Both codes go into one copy, and then the list closes.
                PhoneCountryDropdown(
                    width = with(density) { rowSize.width.toDp() },
                    selectedAlpha2 = phone.countryCode,
                    onSelect = { alpha2 ->
                        val callingCode = CountryUtils.alpha2ToCallingCode(alpha2) ?: "1"
                        onPhoneChange(phone.copy(countryCode = alpha2, callingCode = callingCode))
                        showDropdown = false
                    },
                )
            }
        }
    }
}

@Composable
private fun PhoneCountryTrigger(
    phone: PhoneNumberData,
    isOpen: Boolean,
    onClick: () -> Unit,
) {
    // Reads the theme radius through the composable getter below, so the shape follows
    // ThemeManager.radiusButton.
    val shape = fieldButtonRadius
    // When closed, the border is transparent; when open, it takes the surface2 colour.
    val borderColor = if (isOpen) ThemeManager.surface2 else Color.Transparent
    // The chevron animates from 0 to -180 degrees when the list opens and back to 0 when it
    // closes.
    val chevronRotation by animateFloatAsState(
        targetValue = if (isOpen) -180f else 0f,
        label = "phone_chevron_rotate",
    )
    Row(
        modifier = Modifier
            .height(48.dp)
            .clip(shape)
            .background(ThemeManager.surface2)
            .border(1.dp, borderColor, shape)
            .clickable(onClick = onClick)
            .padding(start = 16.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // An empty countryCode shows the "US" flag and an empty callingCode shows "+1". These
            // are display fallbacks only and are never written back into phone.
            RemoteFlagView(phone.countryCode.ifEmpty { "US" }, 20.dp)
            Text(
                text = "+${phone.callingCode.ifEmpty { "1" }}",
                style = triggerLabelStyle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Icon(
            imageVector = Icons.Filled.KeyboardArrowDown,
            contentDescription = null,
            modifier = Modifier
                .size(16.dp)
                .rotate(chevronRotation),
            tint = ThemeManager.pillText,
        )
    }
}

@Composable
private fun PhoneCountryDropdown(
    width: Dp,
    selectedAlpha2: String,
    onSelect: (String) -> Unit,
) {
    // The search text lives only as long as the dropdown is composed, so it starts empty each time
    // the popup opens.
    var searchText by remember { mutableStateOf("") }
    val buttonRadius = fieldButtonRadius
    // Remembered without keys, so the list is built once per composition of the dropdown. ISO
    // codes with no calling code are dropped. Each label reads "name (+code)", e.g. name N with
    // code 49 gives "N (+49)". The list is sorted by that label, so order follows the name text.
    val countryOptions = remember {
        Locale.getISOCountries().mapNotNull { alpha2 ->
            val callingCode = CountryUtils.alpha2ToCallingCode(alpha2) ?: return@mapNotNull null
            val name = CountryUtils.getCountryName(alpha2)
            PhoneCountryOption(alpha2, callingCode, "$name (+$callingCode)")
        }.sortedBy { it.dropdownLabel }
    }
    // Recomputed only when the search text changes. Matching is a case-insensitive substring test
    // on the whole label, so typing "49" also matches by calling code. An empty search returns the
    // full list unchanged.
    val filtered = remember(searchText, countryOptions) {
        if (searchText.isEmpty()) countryOptions
        else countryOptions.filter { it.dropdownLabel.contains(searchText, ignoreCase = true) }
    }

    // Width comes from the caller and height is capped at 250dp. The list scrolls inside that cap.
    Box(
        modifier = Modifier
            .width(width)
            .heightIn(max = 250.dp)
            .shadow(elevation = 6.dp, shape = buttonRadius)
            .clip(buttonRadius)
            .background(ThemeManager.surface2)
            .border(1.dp, ThemeManager.surface2, buttonRadius)
            .padding(8.dp),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp, end = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier.size(36.dp).padding(start = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Filled.Search,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = ThemeManager.surface1,
                    )
                }
                // The search field is single-line and its cursor uses the theme's button1 colour.
                BasicTextField(
                    value = searchText,
                    onValueChange = { searchText = it },
                    textStyle = FieldTextStyle.copy(color = ThemeManager.pillText),
                    singleLine = true,
                    cursorBrush = SolidColor(ThemeManager.button1),
                    decorationBox = { inner ->
                        Box {
                            // The hint shows only while the search is empty. inner() is drawn
                            // after it, so typed text and cursor sit on top.
                            if (searchText.isEmpty()) {
                                Text(
                                    text = stringResource(R.string.common_search),
                                    style = FieldTextStyle.copy(color = ThemeManager.placeholder),
                                )
                            }
                            inner()
                        }
                    },
                    modifier = Modifier.weight(1f).padding(start = 8.dp),
                )
            }
            Spacer(modifier = Modifier.height(4.dp))
            // A non-filling weight lets the list use the remaining height without being forced to
            // fill it. A short filtered result then shrinks the popup below the 250dp cap.
            LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f, false)) {
                // Each row's key joins the alpha-2 code and the calling code. The row is
                // highlighted by comparing alpha-2 with the current selection, and tapping it
                // passes only the alpha-2 code upward.
                items(
                    items = filtered,
                    key = { option -> option.code + option.callingCode },
                ) { option ->
                    PhoneCountryListItem(
                        option = option,
                        isSelected = option.code == selectedAlpha2,
                        onClick = { onSelect(option.code) },
                    )
                }
            }
        }
    }
}

@Composable
private fun PhoneCountryListItem(
    option: PhoneCountryOption,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    // The selected row gets a pillText tint at 6% alpha; other rows have no background. The flag
    // is followed by the label, and the label is cut with an ellipsis at one line.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                if (isSelected) ThemeManager.pillText.copy(alpha = 0.06f)
                else Color.Transparent,
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RemoteFlagView(option.code, 20.dp)
        Text(
            text = option.dropdownLabel,
            style = FieldTextStyle.copy(color = ThemeManager.pillText),
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun PhoneNumberField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
) {
    val buttonRadius = fieldButtonRadius
    val textStyle = FieldTextStyle.copy(color = ThemeManager.pillText)

    // The 48dp height matches the trigger, so the Top-aligned row lines both controls up.
    Box(
        modifier = modifier
            .height(48.dp)
            .clip(buttonRadius)
            .background(ThemeManager.surface2)
            .border(2.dp, ThemeManager.surface2, buttonRadius)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // KeyboardType.Phone only picks the soft keyboard. Characters are not filtered, and every
        // edit is passed straight to onValueChange.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = textStyle,
            singleLine = true,
            cursorBrush = SolidColor(ThemeManager.pillText),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            decorationBox = { inner ->
                Box {
                    // The placeholder shows only while the number is empty; inner() is drawn over
                    // it.
                    if (value.isEmpty()) {
                        Text(
                            text = placeholder,
                            style = FieldTextStyle.copy(color = ThemeManager.placeholder),
                        )
                    }
                    inner()
                }
            },
        )
    }
}

/**
 * The getter builds a new shape on each read, so a change to ThemeManager.radiusButton shows on
 * the next composition.
 */
private val fieldButtonRadius: RoundedCornerShape
    @Composable get() = RoundedCornerShape(ThemeManager.radiusButton)

/**
 * Carries no colour; each caller copies it with the theme colour it needs, such as pillText or
 * placeholder.
 */
private val FieldTextStyle: TextStyle = TextStyle(
    fontSize = 14.sp,
    fontWeight = FontWeight.Normal,
    lineHeight = 20.sp,
)

/**
 * Composable because its colour is read from ThemeManager at composition time. It is larger than
 * FieldTextStyle, at 17sp with a 24sp line height.
 */
private val triggerLabelStyle: TextStyle
    @Composable get() = TextStyle(
        color = ThemeManager.pillText,
        fontSize = 17.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 24.sp,
    )
