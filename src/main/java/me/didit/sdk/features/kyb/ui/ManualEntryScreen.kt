/*
 * Shows a manual company-entry form in the KYB flow, prefilled from the coordinator's search
 * values, and sends what the user enters to the coordinator. Local Compose state holds the form
 * values, the per-field error messages and a map of field positions that is passed to
 * CompanyFormFields and read when scrolling. On submit, the form is validated. If there are
 * errors, the error map is filled and the screen scrolls to the first failing field. Otherwise a
 * KybCompanyData is built, with blank fields sent as null, and submitCompany is launched. The
 * coordinator's loading and error flows drive the button label, whether the button is enabled, and
 * the inline failure text.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource

import kotlinx.coroutines.launch

import me.didit.sdk.R
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.features.kyb.splitSearchCountryCode
import me.didit.sdk.features.kyb.components.CompanyFormState
import me.didit.sdk.features.kyb.components.CompanyFormFields
import me.didit.sdk.features.kyb.components.firstErrorField
import me.didit.sdk.features.kyb.components.validateCompanyData
import me.didit.sdk.models.kyb.KybCompanyData
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * currentStep and totalSteps only feed the header. A null onClose is passed to the header
 * unchanged.
 */
@Composable
fun ManualEntryScreen(
    coordinator: KybCoordinator,
    currentStep: Int,
    totalSteps: Int,
    onClose: (() -> Unit)? = null,
) {
    // This scope belongs to the composition, so the scroll and submit coroutines it launches are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val isLoading by coordinator.isLoading.collectAsState()
    val errorMessage by coordinator.errorMessage.collectAsState()
    val searchCountry by coordinator.searchCountry.collectAsState()
    // The accepted countries are read once, because remember has no keys. Later changes on the
    // coordinator side are not picked up while the screen stays composed.
    val acceptedCountries = remember { coordinator.getAcceptedCountries() }

    // These strings are resolved during composition because stringResource is composable and can't
    // be called inside onClick. The templates are filled later with String.format.
    val requiredTemplate = stringResource(R.string.kyb_validation_required)
    val invalidEmailMessage = stringResource(R.string.kyb_validation_invalid_email)
    val submissionFailedTemplate = stringResource(R.string.kyb_submission_failed)

    // Form starts prefilled with the values entered in the company search
    var formState by remember {
        // With no remember keys, the search values are read only once. Later changes to the search
        // state don't refill the form or overwrite user edits. The search country holds a US state
        // too ("US-CA"), which the form keeps apart.
        val (country, state) = splitSearchCountryCode(searchCountry)
        mutableStateOf(
            CompanyFormState(
                companyName = coordinator.searchCompanyName.value,
                registrationNumber = coordinator.searchRegistrationNumber.value,
                countryCode = country,
                region = state,
            )
        )
    }
    // fieldErrors is a snapshot map, so adding or removing a key recomposes the fields.
    // fieldPositions is a plain map, so writing to it never triggers recomposition. It is only
    // read when scrolling to an error.
    val fieldErrors = remember { mutableStateMapOf<String, String>() }
    val fieldPositions = remember { mutableMapOf<String, Int>() }

    // Both steps are needed: clearing focus alone can leave the keyboard visible. This is used for
    // taps on the container and on submit.
    val dismissKeyboard: () -> Unit = {
        focusManager.clearFocus()
        keyboardController?.hide()
    }

    ScreenContainer(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) { detectTapGestures(onTap = { dismissKeyboard() }) }
            .padding(horizontal = DiditDimensions.spacingXL),
    ) {
        FeatureStepsHeader(
            currentStep = currentStep,
            totalSteps = totalSteps,
            onBack = { coordinator.goBackToResults() },
            onClose = onClose,
        )

        val scrollState = rememberScrollState()
        // weight(1f) gives the scrolling column whatever height is left after the header and the
        // bottom block, so the submit button stays pinned below the form.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(scrollState),
        ) {
            Spacer(Modifier.height(DiditDimensions.spacingXL))
            Text(
                text = stringResource(R.string.kyb_manual_title),
                style = DiditTypography.title,
                color = ThemeManager.primary,
            )

            Spacer(Modifier.height(DiditDimensions.spacingSM))
            Text(
                text = stringResource(R.string.kyb_manual_description),
                style = DiditTypography.body,
                color = ThemeManager.secondary,
            )

            Spacer(Modifier.height(DiditDimensions.spacingXL))

            // onStateChange replaces the whole form state. onClearError drops one field's message,
            // leaving the other errors shown.
            CompanyFormFields(
                state = formState,
                onStateChange = { formState = it },
                errors = fieldErrors,
                onClearError = { fieldErrors.remove(it) },
                acceptedCountryCodes = acceptedCountries,
                fieldPositions = fieldPositions,
            )

            // Error inline
            if (errorMessage != null) {
                Spacer(Modifier.height(DiditDimensions.spacingSM))
                // errorMessage is a delegated property, so Kotlin can't smart-cast it to non-null
                // after the check. orEmpty supplies the String that format needs.
                Text(
                    text = submissionFailedTemplate.format(errorMessage.orEmpty()),
                    style = DiditTypography.smallCaption,
                    color = Color(0xFFE53E3E),
                )
            }

            Spacer(Modifier.height(DiditDimensions.spacingLG))
        }

        // Submit button
        Spacer(Modifier.height(DiditDimensions.spacingSM))
        PrimaryButton(
            text = if (isLoading) {
                stringResource(R.string.kyb_manual_submitting)
            } else {
                stringResource(R.string.kyb_manual_button)
            },
            onClick = {
                dismissKeyboard()
                coordinator.clearError()
                val errors = validateCompanyData(
                    values = formState,
                    requiredMsg = { field -> requiredTemplate.format(field) },
                    invalidEmailMsg = invalidEmailMessage,
                )
                if (errors.isNotEmpty()) {
                    // The map is cleared before putAll so that messages for fields that are now
                    // valid disappear.
                    fieldErrors.clear()
                    fieldErrors.putAll(errors)
                    val firstField = firstErrorField(errors)
                    // If no first error field is found, or its position was never recorded, the
                    // target is 0 and the form scrolls to the top.
                    val targetY = firstField?.let { fieldPositions[it] } ?: 0
                    scope.launch {
                        // A 40-pixel margin keeps the field's label in view. For example, a field
                        // stored at 300 gives a scroll of 260, and one at 20 is coerced to 0.
                        val offset = (targetY - 40).coerceAtLeast(0)
                        scrollState.scrollTo(offset)
                    }
                    // This returns from the onClick lambda only, so nothing is submitted while
                    // errors remain.
                    return@PrimaryButton
                }
                fieldErrors.clear()
                val phone = if (formState.phoneNationalNumber.isNotBlank()) {
                    // The phone is only built when a national number is present. Non-digits are
                    // stripped from the national part only. For example, calling code 34 and "612
                    // 34-56" become "+346123456".
                    val callingCode = formState.phoneCountryCallingCode
                    val national = formState.phoneNationalNumber.replace(Regex("[^0-9]"), "")
                    "+$callingCode$national"
                } else null
                val capitalAmount = formState.registeredCapitalAmount.trim().toDoubleOrNull()
                val companyData = KybCompanyData(
                    companyName = formState.companyName.trim(),
                    registrationNumber = formState.registrationNumber.trim().takeIf { it.isNotBlank() },
                    countryCode = formState.countryCode,
                    region = formState.region.trim().takeIf { it.isNotBlank() },
                    incorporationDate = formState.incorporationDate.takeIf { it.isNotBlank() },
                    taxNumber = formState.taxNumber.trim().takeIf { it.isNotBlank() },
                    legalAddress = formState.legalAddress.trim().takeIf { it.isNotBlank() },
                    companyType = formState.companyType.trim().takeIf { it.isNotBlank() },
                    alternativeNames = formState.alternativeNames.trim().takeIf { it.isNotBlank() },
                    natureOfBusiness = formState.natureOfBusiness.trim().takeIf { it.isNotBlank() },
                    registeredCapitalAmount = capitalAmount,
                    registeredCapitalCurrency = formState.registeredCapitalCurrency.takeIf { it.isNotBlank() },
                    website = formState.website.trim().takeIf { it.isNotBlank() },
                    email = formState.email.trim().takeIf { it.isNotBlank() },
                    phone = phone,
                    legalEntityIdentifier = formState.legalEntityIdentifier.trim().takeIf { it.isNotBlank() },
                    locationOfRegistration = formState.locationOfRegistration.trim().takeIf { it.isNotBlank() },
                    controlScheme = formState.controlScheme.trim().takeIf { it.isNotBlank() },
                )
                scope.launch {
                    // Once submission is launched, the button's label and enabled state and the
                    // inline error follow the coordinator's isLoading and errorMessage flows.
                    coordinator.submitCompany(companyData)
                }
            },
            enabled = !isLoading,
            modifier = Modifier.fillMaxWidth(),
        )

        Spacer(Modifier.height(DiditDimensions.spacingMD))
        // The footer sits outside the scrolling column, so it stays visible under the button while
        // the form scrolls.
        PoweredByView(Modifier.fillMaxWidth())
        Spacer(Modifier.height(DiditDimensions.spacingSM))
    }
}
