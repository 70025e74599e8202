/*
 * Renders a two-stage phone verification screen driven by a PhoneCoordinator. The first stage
 * takes a country calling code and a number, and the second takes the code that was sent. The
 * coordinator's showOTPInput flow picks the stage. Every coordinator flow is collected as Compose
 * state, so any change recomposes the screen, and user actions go back to coordinator methods. The
 * typed code is held only in local remembered state and is cleared before dismissError,
 * goBackToInput and resendCode are called. The country picker and channel selector are overlays
 * toggled by local booleans, and errors appear inline in the first stage but as a dialog in the
 * second.
 */
package me.didit.sdk.features.phone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.features.phone.PhoneCoordinator
import me.didit.sdk.features.phone.SmsUserConsentEffect
import me.didit.sdk.features.phone.components.ChannelSelector
import me.didit.sdk.features.phone.components.PhoneCountryPicker
import me.didit.sdk.features.phone.components.channelIconRes
import me.didit.sdk.features.poa.ui.InfoNote
import me.didit.sdk.models.session.PhoneChannel
import me.didit.sdk.ui.components.ButtonSeparator
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.OTPCodeInput
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.components.SdkAlertDialog
import me.didit.sdk.ui.components.SecondaryButton
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * currentFeatureIndex is zero-based and the header shows it plus one, so index 0 of 3 features
 * reads as step 1 of 3. onClose is passed straight to the header.
 */
@Composable
fun PhoneVerificationView(
    coordinator: PhoneCoordinator,
    totalFeatures: Int,
    currentFeatureIndex: Int,
    onClose: (() -> Unit)? = null,
    onBack: () -> Unit
) {
    val phoneNumber by coordinator.phoneNumber.collectAsState()
    val countryCallingCode by coordinator.countryCallingCode.collectAsState()
    val countryAlpha2Code by coordinator.countryAlpha2Code.collectAsState()
    val selectedChannel by coordinator.selectedChannel.collectAsState()
    val availableChannels by coordinator.availableChannels.collectAsState()
    val showOTPInput by coordinator.showOTPInput.collectAsState()
    val codeSize by coordinator.codeSize.collectAsState()
    val sendAttempt by coordinator.sendAttempt.collectAsState()
    val isSendingCode by coordinator.isSendingCode.collectAsState()
    val isVerifyingCode by coordinator.isVerifyingCode.collectAsState()
    val errorMessage by coordinator.errorMessage.collectAsState()
    // Read here, so every tick recomposes the view and the resend label that formattedCountdown() fills.
    val countdown = coordinator.countdown.collectAsState().value
    val canResend by coordinator.canResend.collectAsState()
    val isPhonePreFilled by coordinator.isPhonePreFilled.collectAsState()
    // The entered code lives here rather than in the coordinator. It survives recomposition, and
    // each path that leaves or restarts code entry resets it to an empty string by hand.
    val otpCode = remember { mutableStateOf("") }
    val showCountryPicker = remember { mutableStateOf(false) }
    val showChannelSelector = remember { mutableStateOf(false) }
    val keyboardController = LocalSoftwareKeyboardController.current

    // remember has no keys, so sessionStepData is read once when this view enters composition and
    // later changes are not picked up. A null session counts as not sandbox.
    val sessionData = remember { DiditSdk.sessionStepData }
    val isSandbox = sessionData?.isSandbox == true

    // With country restrictions the picker offers only the allowed codes; otherwise it offers the
    // first element of every pair from CountryUtils.allCountriesWithCallingCodes. The list is
    // rebuilt only if the remembered sessionData changes.
    val countryList = remember(sessionData) {
        val allowedChannels = sessionData?.phoneAllowedChannels
        if (allowedChannels != null && allowedChannels.hasCountryRestrictions) {
            allowedChannels.allowedCountryCodes()
        } else {
            CountryUtils.allCountriesWithCallingCodes.map { it.first }
        }
    }

    // Fill in the code from the received SMS once a code has been sent by SMS
    if (!isSandbox && sendAttempt > 0 && selectedChannel == PhoneChannel.SMS) {
        // This runs only outside sandbox, after at least one send, and while SMS is the channel.
        // sendAttempt is passed in, so each new send hands the effect a new attempt number, and a
        // received code is written straight into the input state.
        SmsUserConsentEffect(sendAttempt, codeSize) { code ->
            otpCode.value = code
        }
    }

    // While entering the code, errors are shown in a dialog instead of inline
    if (errorMessage != null && showOTPInput) {
        // Dismissing the dialog and pressing OK do the same thing: they clear the typed code and
        // call dismissError, so the input starts empty for the next try.
        SdkAlertDialog(
            onDismiss = {
                otpCode.value = ""
                coordinator.dismissError()
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        otpCode.value = ""
                        coordinator.dismissError()
                    }
                ) {
                    // errorMessage is a delegated property, so Kotlin cannot smart-cast it to
                    // non-null after the check above, which is why the text below still uses an
                    // elvis fallback.
                    Text(text = stringResource(R.string.verification_ok))
                }
            },
            title = {
                Text(text = stringResource(R.string.verification_error_title))
            },
            text = {
                Text(text = errorMessage ?: "")
            }
        )
    }
    // The picker gets the same countryList as above, so a restricted session can only choose among
    // the allowed countries. The overlay stays shown until its onDismiss sets the flag back to
    // false.
    if (showCountryPicker.value) {
        PhoneCountryPicker(
            allowedCountryCodes = countryList,
            selectedAlpha2 = countryAlpha2Code,
            onSelect = { alpha2 -> coordinator.selectCountry(alpha2) },
            onDismiss = { showCountryPicker.value = false }
        )
    }

    // The selector lists the coordinator's available channels and reports the choice back through
    // selectChannel.
    if (showChannelSelector.value) {
        ChannelSelector(
            channels = availableChannels,
            selectedChannel = selectedChannel,
            onSelect = { channel -> coordinator.selectChannel(channel) },
            onDismiss = { showChannelSelector.value = false }
        )
    }

    ScreenContainer(
        modifier = Modifier
            .navigationBarsPadding()
            .padding(horizontal = DiditDimensions.spacingXL)
            .verticalScroll(rememberScrollState())
    ) {
        // A back arrow is shown only in the code stage, where it clears the typed code and calls
        // goBackToInput. In the entry stage onBack is null.
        FeatureStepsHeader(
            currentStep = currentFeatureIndex + 1,
            totalSteps = totalFeatures,
            onBack = if (showOTPInput) { { otpCode.value = ""; coordinator.goBackToInput() } } else null,
            onClose = onClose
        )

        Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))
        Text(
            text = stringResource(R.string.phone_title),
            style = DiditTypography.title,
            color = ThemeManager.primary
        )

        Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))

        Text(
            text = if (showOTPInput) {
                // The code length from the coordinator is the format argument, so the text matches
                // the number of boxes OTPCodeInput draws.
                stringResource(R.string.phone_description_enter_code, codeSize)
            } else {
                stringResource(R.string.phone_description)
            },
            style = DiditTypography.body,
            color = ThemeManager.secondary
        )
        Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))

        if (!showOTPInput) {
            // IntrinsicSize.Min on this row, together with fillMaxHeight on the country pill,
            // makes the pill as tall as the text field beside it.
            Row(
                horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
                modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min)
            ) {
                // The pill uses the same enabled rule as the text field: it is locked while a send
                // is running or when the number was pre-filled.
                Row(
                    modifier = Modifier
                        .fillMaxHeight()
                        .background(ThemeManager.surface2, RoundedCornerShape(ThemeManager.radiusButton))
                        .clickable(enabled = !isSendingCode && !isPhonePreFilled) { showCountryPicker.value = true }
                        .padding(horizontal = DiditDimensions.spacingLG),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD)
                ) {
                    // The alpha-2 code is lowercased before it is passed to the flag view.
                    RemoteFlagView(
                        countryCode = countryAlpha2Code.lowercase(),
                        modifier = Modifier.size(24.dp),
                    )
                    Text(
                        text = "+$countryCallingCode",
                        style = DiditTypography.body,
                        color = ThemeManager.pillText
                    )
                    Icon(
                        imageVector = Icons.Default.KeyboardArrowDown,
                        contentDescription = "Select country",
                        modifier = Modifier.size(17.dp),
                        tint = ThemeManager.pillText
                    )
                }
                // Every keystroke goes to updatePhoneNumber, and the field shows whatever
                // phoneNumber the coordinator sends back. The IME Done action hides the keyboard
                // and calls sendCode only when isValidPhone returns true.
                OutlinedTextField(
                    value = phoneNumber,
                    onValueChange = { coordinator.updatePhoneNumber(it) },
                    modifier = Modifier.weight(1f),
                    enabled = !isSendingCode && !isPhonePreFilled,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = {
                        keyboardController?.hide()
                        if (coordinator.isValidPhone()) coordinator.sendCode()
                    }),
                    singleLine = true,
                    shape = RoundedCornerShape(ThemeManager.radiusButton),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = ThemeManager.pillText,
                        unfocusedTextColor = ThemeManager.pillText,
                        disabledTextColor = ThemeManager.pillText.copy(alpha = 0.5f),
                        focusedContainerColor = ThemeManager.surface2,
                        unfocusedContainerColor = ThemeManager.surface2,
                        disabledContainerColor = ThemeManager.surface2,
                        focusedBorderColor = ThemeManager.button1,
                        unfocusedBorderColor = ThemeManager.surface2,
                        disabledBorderColor = ThemeManager.surface2,
                    ),
                    placeholder = {
                        Text(
                            text = stringResource(R.string.phone_placeholder),
                            color = ThemeManager.pillText.copy(alpha = 0.5f),
                            style = DiditTypography.body
                        )
                    },
                )
            }

            if (isSandbox) {
                Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
                InfoNote(
                    text = stringResource(R.string.sandbox_any_value_phone)
                )
            }

            // In the entry stage errors show as red text under the field; the code stage shows
            // them in the dialog above instead.
            if (errorMessage != null && !showOTPInput) {
                Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
                Text(
                    text = errorMessage ?: "",
                    color = Color(0xFFE53E3E),
                    style = DiditTypography.smallCaption
                )
            }

        } else {
            // This summary row shows which number the code went to, with an edit button that
            // returns to the entry stage.
            Row(
                horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .background(color = ThemeManager.surface2, shape = RoundedCornerShape(DiditDimensions.radiusPanel))
                    .padding(horizontal = DiditDimensions.spacingSM)
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_feature_phone),
                    contentDescription = null,
                    Modifier.size(20.dp),
                    tint = ThemeManager.secondary
                )
                // weight(1f) gives the number all the width the icon and edit button leave, and a
                // long number is cut to one line with an ellipsis so the button stays visible.
                Text(
                    text = coordinator.formatPhoneForDisplay(),
                    style = DiditTypography.bodyMedium,
                    modifier = Modifier.weight(1f),
                    color = ThemeManager.secondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )

                // Change the phone number
                IconButton(
                    onClick = {
                        otpCode.value = ""
                        coordinator.goBackToInput()
                    },
                    modifier = Modifier.size(32.dp)
                ) {
                    Icon(
                        imageVector = Icons.Default.Edit,
                        contentDescription = "Edit phone",
                        tint = ThemeManager.pillText
                    )
                }
            }

            Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))

            // When the last digit is typed, verifyCode is called unless a check is already
            // running, so a completed code does not start a second request while one is in flight.
            // SMS autofill is offered only for the SMS channel.
            OTPCodeInput(
                code = otpCode.value,
                onCodeChange = { otpCode.value = it },
                codeLength = codeSize,
                onCodeComplete = { code -> if (!isVerifyingCode) coordinator.verifyCode(code) },
                smsAutofill = selectedChannel == PhoneChannel.SMS,
                modifier = Modifier.align(Alignment.CenterHorizontally)
            )

            if (isSandbox) {
                Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
                InfoNote(
                    text = stringResource(R.string.sandbox_any_value_phone_code),
                    centered = true
                )
            }

        }

        Spacer(modifier = Modifier.weight(1f))

        ButtonSeparator(DiditDimensions.spacingXL)

        Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))

        if (!showOTPInput) {
            // Sending needs a valid number, no send running and an expired countdown. For example,
            // a valid number with countdown 30 gives a disabled button, and with countdown 0 it
            // gives an enabled one.
            val canSend = coordinator.isValidPhone() && !isSendingCode && countdown <= 0

            // The order matters: a running send shows the sending text even if a countdown is also
            // set. Otherwise a positive countdown shows the channel name with formattedCountdown,
            // and a finished one shows the plain send label.
            val buttonText = when {
                isSendingCode -> stringResource(R.string.phone_sending_code)
                countdown > 0 -> stringResource(R.string.phone_send_code_in, selectedChannel.displayName, coordinator.formattedCountdown())
                else -> stringResource(R.string.phone_send_code, selectedChannel.displayName)
            }

            // The disabled colours are the same as the enabled ones, so the 0.5 alpha is the only
            // visual sign that the button is disabled.
            Button(
                onClick = { coordinator.sendCode() },
                modifier = Modifier.fillMaxWidth().height(DiditDimensions.buttonHeight).alpha(if (canSend) 1.0f else 0.5f),
                enabled = canSend && !isSendingCode,
                shape = RoundedCornerShape(ThemeManager.radiusButton),
                colors = ButtonDefaults.buttonColors(
                    containerColor = ThemeManager.button1,
                    contentColor = ThemeManager.buttonText1,
                    disabledContainerColor = ThemeManager.button1,
                    disabledContentColor = ThemeManager.buttonText1
                )
            ) {
                // While sending, a spinner replaces the channel icon and the label.
                if (isSendingCode) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        color = ThemeManager.buttonText1,
                        strokeWidth = 2.5.dp
                    )
                } else {
                    Icon(
                        painter = painterResource(channelIconRes(selectedChannel)),
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = ThemeManager.buttonText1
                    )
                    Spacer(modifier = Modifier.width(DiditDimensions.spacingSM))
                    Text(
                        text = buttonText,
                        style = DiditTypography.button
                    )
                }
            }

            // The other-method button appears only when there are at least two channels to choose
            // from. It is enabled only with a valid number, no send running and no error shown.
            if (availableChannels.size > 1) {
                Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
                // Its icon is the first channel that differs from the current one. It falls back
                // to the first entry only when every entry equals the selected channel, and with
                // two or more entries first() cannot fail.
                val altChannel = availableChannels.firstOrNull { it != selectedChannel }
                    ?: availableChannels.first()

                SecondaryButton(
                    text = stringResource(R.string.phone_choose_another_method),
                    onClick = { showChannelSelector.value = true },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = coordinator.isValidPhone() && !isSendingCode && errorMessage == null,
                    leadingIcon = {
                        Icon(
                            painter = painterResource(channelIconRes(altChannel)),
                            contentDescription = null,
                            modifier = Modifier.size(24.dp),
                            tint = ThemeManager.buttonText2
                        )
                    }
                )
            }
        } else {
            // Before resending is allowed, the label shows the time left from formattedCountdown;
            // this updates each tick because countdown is collected above.
            val resendText = if (canResend) {
                stringResource(R.string.phone_resend)
            } else {
                stringResource(R.string.phone_resend_in, coordinator.formattedCountdown())
            }

            // The old code is cleared before resendCode so stale digits are not kept for the new
            // code. Resending is blocked while a verification is running.
            SecondaryButton(
                text = resendText,
                onClick = {
                    otpCode.value = ""
                    coordinator.resendCode()
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = canResend && !isVerifyingCode
            )

            Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))

            // Verify is enabled only when the typed length equals codeSize exactly. For example,
            // with a 6-digit code, five digits keep the button disabled. While a check runs, the
            // button shows its loading state and is disabled.
            PrimaryButton(
                text = stringResource(R.string.phone_verify),
                onClick = { coordinator.verifyCode(otpCode.value) },
                modifier = Modifier.fillMaxWidth(),
                enabled = otpCode.value.length == codeSize && !isVerifyingCode,
                loading = isVerifyingCode
            )
        }

        Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))
        PoweredByView(modifier = Modifier.fillMaxWidth())
        Spacer(modifier = Modifier.height(DiditDimensions.spacingLG))
    }
}
