/*
 * Renders a controlled address form for a questionnaire question: four text fields and a country
 * selector, stacked in a column where city/state and postal code/country each share a row. The
 * composable keeps no state of its own. Each edit builds a new AddressData with `copy`, replacing
 * one field, and hands it to `onAddressChange`. The caller must store that value and recompose
 * with it, or the typed text will not appear. AddressField gives every text field the same theme
 * styling.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import me.didit.sdk.R
import me.didit.sdk.models.session.AddressData
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * `question` is not read here; it is only forwarded to the country selector.
 */
@Composable
internal fun QuestionnaireAddressInput(
    question: QuestionnaireQuestion,
    address: AddressData,
    onAddressChange: (AddressData) -> Unit
) {
    // Each change lambda copies from the `address` received in this composition. The parent must
    // pass the latest value back so one field's edit does not overwrite another's.
    Column(modifier = Modifier.fillMaxWidth()) {
        // Street address
        AddressField(
            value = address.street,
            onValueChange = { onAddressChange(address.copy(street = it)) },
            placeholder = stringResource(R.string.questionnaire_address_street)
        )
        
        Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))
        
        // Street extra info
        AddressField(
            value = address.streetExtraInfo,
            onValueChange = { onAddressChange(address.copy(streetExtraInfo = it)) },
            placeholder = stringResource(R.string.questionnaire_address_street_extra)
        )
        
        Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))
        
        // City and state row
        Row(modifier = Modifier.fillMaxWidth()) {
            // Both columns in this row use `weight(1f)`, so after the fixed spacer is subtracted
            // they split the remaining width evenly, each taking half.
            Column(modifier = Modifier.weight(1f)) {
                AddressField(
                    value = address.city,
                    onValueChange = { onAddressChange(address.copy(city = it)) },
                    placeholder = stringResource(R.string.questionnaire_address_city)
                )
            }
            
            // This is a fixed-width horizontal gap. It uses the same spacing as the vertical gaps
            // between rows.
            Spacer(modifier = Modifier.width(DiditDimensions.spacingMD))
            
            Column(modifier = Modifier.weight(1f)) {
                AddressField(
                    value = address.state,
                    onValueChange = { onAddressChange(address.copy(state = it)) },
                    placeholder = stringResource(R.string.questionnaire_address_state)
                )
            }
        }
        
        Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))
        
        // Postal code and country row
        Row(modifier = Modifier.fillMaxWidth()) {
            // The weights work as in the city/state row, so the postal code field and the country
            // selector are equally wide.
            Column(modifier = Modifier.weight(1f)) {
                // The keyboard type is set to Text, which matches AddressField's default, so
                // letters can be typed as well as digits.
                AddressField(
                    value = address.postalCode,
                    onValueChange = { onAddressChange(address.copy(postalCode = it)) },
                    placeholder = stringResource(R.string.questionnaire_address_postal_code),
                    keyboardType = KeyboardType.Text
                )
            }
            
            Spacer(modifier = Modifier.width(DiditDimensions.spacingMD))
            
            Column(modifier = Modifier.weight(1f)) {
                // The selector gets the question, the current country and a callback, passed by
                // position. The callback stores the chosen value in `country` and leaves the other
                // fields as they were.
                QuestionnaireCountrySelect(
                    question,
                    address.country,
                    { onAddressChange(address.copy(country = it)) }
                )
            }
        }
    }
}

/**
 * `modifier` is combined with `fillMaxWidth`, so the field always fills its parent's width. Inside
 * the rows, that is the width of the weighted column.
 */
@Composable
private fun AddressField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text
) {
    // Border and container use the same surface color whether focused or not, so the outline
    // blends into the fill and focus shows only through the cursor. `singleLine` keeps the Enter
    // key from adding line breaks.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        placeholder = {
            Text(
                text = placeholder,
                style = DiditTypography.body,
                color = ThemeManager.placeholder
            )
        },
        singleLine = true,
        keyboardOptions = KeyboardOptions(
            keyboardType = keyboardType
        ),
        textStyle = DiditTypography.body.copy(
            color = ThemeManager.pillText
        ),
        shape = RoundedCornerShape(ThemeManager.radiusButton),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = ThemeManager.surface2,
            unfocusedBorderColor = ThemeManager.surface2,
            focusedContainerColor = ThemeManager.surface2,
            unfocusedContainerColor = ThemeManager.surface2,
            cursorColor = ThemeManager.pillText
        )
    )
}
