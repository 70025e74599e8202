/*
 * Shows a KYB company form prefilled from the coordinator's KYB check, falling back to the
 * session's company summary, and on the button press either flags the invalid fields or submits a
 * trimmed KybCompanyData through the coordinator. The prefill is built once by the private helpers
 * below, which normalise the incorporation date and split a stored phone number into calling code,
 * country and national digits. After that, the local formState is the only copy that is edited,
 * through CompanyFormFields. Those fields share two maps with this screen: fieldErrors, which they
 * display and clear, and fieldPositions, which they fill with vertical offsets so that a failed
 * validation can scroll to the first invalid field.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.launch
import me.didit.sdk.R
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.features.kyb.components.CompanyFormFields
import me.didit.sdk.features.kyb.components.CompanyFormState
import me.didit.sdk.features.kyb.components.firstErrorField
import me.didit.sdk.features.kyb.components.validateCompanyData
import me.didit.sdk.models.kyb.KybCheckResponse
import me.didit.sdk.models.kyb.KybCompanyData
import me.didit.sdk.models.kyb.KybCompanySummaryRaw
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager
import kotlin.math.max

@Composable
fun CompanyConfirmationScreen(
    coordinator: KybCoordinator,
    currentStep: Int,
    totalSteps: Int,
    onClose: (() -> Unit)? = null,
) {
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val kybCheck by coordinator.kybCheck.collectAsState()
    val isLoading by coordinator.isLoading.collectAsState()
    val errorMessage by coordinator.errorMessage.collectAsState()
    // Both are remembered with no key, so they are read from the coordinator once and are not read
    // again on recomposition.
    val stepData = remember { coordinator.getSessionStepData() }
    val acceptedCountries = remember { coordinator.getAcceptedCountries() }

    // These strings are resolved here, during composition, because stringResource is composable
    // and cannot be called inside the onClick lambda that formats them.
    val requiredTemplate = stringResource(R.string.kyb_validation_required)
    val invalidEmail = stringResource(R.string.kyb_validation_invalid_email)
    val submissionFailedTemplate = stringResource(R.string.kyb_submission_failed)

    val check = kybCheck
    val company = stepData?.kybCompany

    // Prefill the form from the KYB check, falling back to the session's company summary
    val initial = remember(check, stepData) {
        val phone = check?.phone ?: company?.phone
        val cc = check?.countryCode ?: company?.countryCode
        val phonePrefill = parsePhonePrefill(phone, cc)

        CompanyFormState(
            companyName = check?.companyName ?: company?.companyName ?: "",
            alternativeNames = check?.alternativeNames ?: "",
            registrationNumber = check?.registrationNumber ?: company?.registrationNumber ?: "",
            taxNumber = check?.taxNumber ?: company?.taxNumber ?: "",
            countryCode = check?.countryCode ?: company?.countryCode ?: "",
            region = check?.region ?: company?.region ?: "",
            companyType = check?.companyType ?: company?.companyType ?: "",
            incorporationDate = resolveIncorporationDate(check, company),
            legalEntityIdentifier = check?.legalEntityIdentifier ?: "",
            locationOfRegistration = check?.locationOfRegistration ?: "",
            legalAddress = check?.registeredAddress ?: company?.registeredAddress ?: "",
            natureOfBusiness = check?.natureOfBusiness ?: company?.natureOfBusiness ?: "",
            website = check?.website ?: company?.website ?: "",
            email = check?.email ?: company?.email ?: "",
            phoneCountryCallingCode = phonePrefill?.callingCode ?: "1",
            phoneCountryAlpha2Code = phonePrefill?.alpha2Code ?: "US",
            phoneNationalNumber = phonePrefill?.nationalNumber ?: "",
        )
    }

    // remember has no key here, so formState keeps the first initial value; a later recomputation
    // of initial, for example after kybCheck emits, does not reset fields that were already
    // edited.
    var formState by remember { mutableStateOf(initial) }
    // fieldErrors is a snapshot map, so changing it recomposes the fields that show errors.
    // fieldPositions is a plain map because it is only read inside onClick and never drives the
    // UI.
    val fieldErrors = remember { mutableStateMapOf<String, String>() }
    val fieldPositions = remember { mutableMapOf<String, Int>() }

    ScreenContainer(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // A tap anywhere on the screen outside a consuming child drops focus and hides the
                // soft keyboard.
                detectTapGestures(onTap = {
                    focusManager.clearFocus()
                    keyboardController?.hide()
                })
            }
            .padding(horizontal = DiditDimensions.spacingXL),
    ) {
        FeatureStepsHeader(
            currentStep = currentStep,
            totalSteps = totalSteps,
            onClose = onClose,
        )

        // The scroll state is hoisted to this level so the button handler below can animate the
        // form to an invalid field.
        val scrollState = rememberScrollState()

        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(scrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))

            // Title
            Text(
                text = stringResource(R.string.kyb_confirmation_title),
                style = DiditTypography.title,
                color = ThemeManager.primary,
            )

            Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))

            // Description
            Text(
                text = stringResource(R.string.kyb_confirmation_description),
                style = DiditTypography.body,
                color = ThemeManager.secondary,
            )

            Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))

            // Fields
            CompanyFormFields(
                state = formState,
                onStateChange = { formState = it },
                errors = fieldErrors,
                onClearError = { field -> fieldErrors.remove(field) },
                acceptedCountryCodes = acceptedCountries,
                fieldPositions = fieldPositions,
            )

            // Error
            errorMessage?.let { msg ->
                Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))
                // The coordinator's error text is inserted into the localized submission-failed
                // template.
                Text(
                    text = submissionFailedTemplate.format(msg),
                    style = DiditTypography.smallCaption,
                    color = Color(0xFFE53E3E),
                )
            }

            Spacer(modifier = Modifier.height(DiditDimensions.spacingLG))
        }

        Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))

        // The label changes while the coordinator is loading; the button is also disabled then,
        // which blocks double submissions.
        val buttonText = if (isLoading) {
            stringResource(R.string.kyb_confirmation_confirming)
        } else {
            stringResource(R.string.kyb_confirmation_button)
        }

        PrimaryButton(
            text = buttonText,
            onClick = {
                focusManager.clearFocus()
                keyboardController?.hide()
                coordinator.clearError()

                // Validate
                val errors = validateCompanyData(
                    formState,
                    requiredMsg = { field -> requiredTemplate.format(field) },
                    invalidEmailMsg = invalidEmail,
                )

                if (errors.isNotEmpty()) {
                    // The old errors are replaced, not merged, so a field fixed since the last
                    // attempt loses its message.
                    fieldErrors.clear()
                    fieldErrors.putAll(errors)
                    val firstError = firstErrorField(errors)
                    // With no recorded position the target is 0, the top. The 40 px offset leaves
                    // room above the field, and max clamps it: a field at y=25 scrolls to 0, not
                    // -15.
                    val targetY = firstError?.let { fieldPositions[it] } ?: 0
                    scope.launch {
                        scrollState.animateScrollTo(max(0, targetY - 40))
                    }
                    // Leaves the click handler, so nothing is submitted while any error remains.
                    return@PrimaryButton
                }

                fieldErrors.clear()

                // Submit
                val phone = if (formState.phoneNationalNumber.isNotBlank()) {
                    // Only digits are kept, then "+" and the calling code are prepended. For
                    // example, "1" and "(555) 123-4567" give "+15551234567". A blank national
                    // number sends null.
                    val digits = formState.phoneNationalNumber.replace(Regex("[^0-9]"), "")
                    "+${formState.phoneCountryCallingCode}$digits"
                } else null

                val registeredCapital = formState.registeredCapitalAmount.trim().toDoubleOrNull()

                val companyData = KybCompanyData(
                    companyName = formState.companyName.trim(),
                    registrationNumber = formState.registrationNumber.trim().ifBlank { null },
                    countryCode = formState.countryCode,
                    region = formState.region.trim().ifBlank { null },
                    incorporationDate = formState.incorporationDate.ifBlank { null },
                    taxNumber = formState.taxNumber.trim().ifBlank { null },
                    legalAddress = formState.legalAddress.trim().ifBlank { null },
                    companyType = formState.companyType.trim().ifBlank { null },
                    alternativeNames = formState.alternativeNames.trim().ifBlank { null },
                    natureOfBusiness = formState.natureOfBusiness.trim().ifBlank { null },
                    registeredCapitalAmount = registeredCapital,
                    registeredCapitalCurrency = formState.registeredCapitalCurrency.ifBlank { null },
                    website = formState.website.trim().ifBlank { null },
                    email = formState.email.trim().ifBlank { null },
                    phone = phone,
                    legalEntityIdentifier = formState.legalEntityIdentifier.trim().ifBlank { null },
                    locationOfRegistration = formState.locationOfRegistration.trim().ifBlank { null },
                    controlScheme = formState.controlScheme.trim().ifBlank { null },
                )

                scope.launch {
                    // The result is not read here; the screen learns of progress and failure
                    // through the coordinator's isLoading and errorMessage flows.
                    coordinator.submitCompany(companyData)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isLoading,
        )

        Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))

        PoweredByView(modifier = Modifier.fillMaxWidth())

        Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))
    }
}

// ── Helpers ─────────────────────────────────────────────────────────────────

private fun normalizeIncorporationDate(dateString: String?): String {
    // Returns "" for null or blank input. Otherwise it keeps only a leading yyyy-MM-dd shape, so
    // "2015-03-07T00:00:00Z" gives "2015-03-07", while "07/03/2015" gives "". Only digit counts
    // are checked, not whether the date exists.
    if (dateString.isNullOrBlank()) return ""
    val match = "^(\\d{4}-\\d{2}-\\d{2})".toRegex().find(dateString.trim())
    return match?.groupValues?.get(1) ?: ""
}

private fun parsePhonePrefill(phone: String?, companyCountryCode: String?): PhonePrefill? {
    // Requires "+", 1 to 4 digits, at least one whitespace, then the rest. "+44 20 7946 0000"
    // yields code "44" and national digits "2079460000". "+442079460000" has no space and yields
    // null, so no phone is prefilled. Fewer than 4 national digits also yields null.
    val phonePattern = Regex("^\\+(\\d{1,4})\\s+(.+)$")
    val match = phonePattern.find(phone?.trim() ?: "") ?: return null
    val code = match.groupValues[1]
    val national = match.groupValues[2].replace(Regex("[^0-9]"), "")
    if (national.length < 4) return null
    val alpha2 = resolvePhoneCountryAlpha2Code(code, companyCountryCode)
    return PhonePrefill(code, alpha2, national)
}

private fun resolveIncorporationDate(
    check: KybCheckResponse?,
    company: KybCompanySummaryRaw?,
): String {
    // Sources are tried in order: the check's own date, the check's registry data, then the
    // session summary. Each one is normalised first, so a malformed higher-priority date falls
    // through to the next source.
    val fromCheck = normalizeIncorporationDate(check?.incorporationDate)
    if (fromCheck.isNotBlank()) return fromCheck

    val fromRegistry = normalizeIncorporationDate(check?.registryData?.incorporationDate)
    if (fromRegistry.isNotBlank()) return fromRegistry

    return normalizeIncorporationDate(company?.incorporationDate)
}

private fun resolvePhoneCountryAlpha2Code(callingCode: String, companyCountryCode: String?): String {
    // The company's country is preferred when CountryUtils maps it to the same calling code. This
    // picks between countries that share a code: a company country of "ca" with code "1" returns
    // "CA" if alpha2ToCallingCode("CA") is "1".
    val candidate = companyCountryCode?.trim()?.uppercase()
    if (candidate != null && candidate.length == 2) {
        if (CountryUtils.alpha2ToCallingCode(candidate) == callingCode) return candidate
    }
    // Otherwise the reverse lookup from the calling code decides, and "US" is used when that
    // lookup returns null.
    return CountryUtils.callingCodeToAlpha2(callingCode) ?: "US"
}
