/*
 * Drives a two-phase email verification screen from an EmailCoordinator. In the first phase the
 * user types an email and sends a code; once the coordinator's showOTPInput flow turns true, the
 * screen shows the entered email, a code input, and resend and verify buttons. Every value except
 * the typed code is collected from coordinator flows, and every user action goes back through a
 * coordinator method. The view's back, edit, resend and error-dismiss actions all clear the local
 * code first, so digits typed for an earlier code are not reused. Errors appear inline below the
 * email field in the first phase and as a modal dialog in the second.
 */
package me.didit.sdk.features.email.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Edit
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import me.didit.sdk.features.email.EmailCoordinator
import me.didit.sdk.features.poa.ui.InfoNote
import me.didit.sdk.ui.components.ButtonSeparator
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.OTPCodeInput
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.components.SdkAlertDialog
import me.didit.sdk.ui.components.SecondaryButton
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * currentFeatureIndex is zero-based and is shown as a one-based step, so index 0 of 3 features
 * passes step 1 and total 3 to the header. onClose is handed to the header unchanged.
 */
@Composable
internal fun EmailVerificationView(
    coordinator: EmailCoordinator,
    totalFeatures: Int,
    currentFeatureIndex: Int,
    onClose: (() -> Unit)? = null,
    onBack: () -> Unit,
) {
    // Each collectAsState subscribes this composable to one coordinator flow, so any emission
    // triggers recomposition, and the delegate reads the latest value.
    val email by coordinator.email.collectAsState()
    val showOTPInput by coordinator.showOTPInput.collectAsState()
    val codeSize by coordinator.codeSize.collectAsState()
    val isLoading by coordinator.isLoading.collectAsState()
    val errorMessage by coordinator.errorMessage.collectAsState()
    // Read here, so every tick recomposes the view and the resend label that formattedCountdown() fills.
    val countdown = coordinator.countdown.collectAsState().value
    // In the code phase the resend button is gated by this flag rather than by the countdown
    // value.
    val isResendAllowed by coordinator.isResendAllowed.collectAsState()
    // A prefilled email locks the text field and hides its clear button.
    val isEmailPreFilled by coordinator.isEmailPreFilled.collectAsState()
    // The typed code is held only in this composition; remember keeps it across recompositions,
    // and the coordinator sees it only when verifyCode is called.
    var otpCode by remember { mutableStateOf("") }
    val keyboardController = LocalSoftwareKeyboardController.current
    // Evaluated once, because remember has no keys, so later changes to the session data do not
    // update it; a null session counts as not sandbox.
    val isSandbox = remember { DiditSdk.sessionStepData?.isSandbox == true }

    // Error dialog
    if (errorMessage != null && showOTPInput) {
        // The dialog only opens in the code phase. Dismissing it from outside and pressing OK do
        // the same thing: they clear the typed code and call dismissError.
        SdkAlertDialog(
            onDismissRequest = { otpCode = ""; coordinator.dismissError() },
            confirmButton = {
                TextButton(
                    onClick = { otpCode = ""; coordinator.dismissError() },
                ) {
                    // The dialog's single confirm button uses the same handler as
                    // onDismissRequest.
                    Text(text = stringResource(R.string.verification_ok))
                }
            },
            title = {
                Text(text = stringResource(R.string.verification_error_title))
            },
            text = {
                Text(
                    text = errorMessage ?: "",
                )
            },
        )
    }

    // imePadding and the horizontal padding sit outside verticalScroll, so the scrollable area
    // shrinks above the soft keyboard instead of sliding under it. The header's back action is set
    // only in the code phase, where it returns to email entry; in the email phase it is passed as
    // null.
    ScreenContainer(
        modifier = Modifier
            .imePadding()
            .padding(horizontal = DiditDimensions.spacingXL)
            .verticalScroll(rememberScrollState()),
        content = {
            FeatureStepsHeader(
                currentStep = currentFeatureIndex + 1,
                totalSteps = totalFeatures,
                onBack = if (showOTPInput) {
                    { otpCode = ""; coordinator.goBackToInput() }
                } else null,
                onClose = onClose,
            )

            Spacer(Modifier.height(DiditDimensions.spacingXL))
            Text(
                text = stringResource(R.string.email_title),
                style = DiditTypography.title,
                color = ThemeManager.primary,
            )
            Spacer(Modifier.height(DiditDimensions.spacingLG))
            if (showOTPInput) {
                // codeSize is the format argument, so with a size of 6 the description reads with
                // 6 filled in, matching the OTP input length below.
                Text(
                    text = stringResource(R.string.email_description_enter_code, codeSize),
                    style = DiditTypography.body,
                    color = ThemeManager.secondary,
                )
            } else {
                // The email phase shows a description with no format argument.
                Text(
                    text = stringResource(R.string.email_description),
                    style = DiditTypography.body,
                    color = ThemeManager.secondary,
                )
            }

            Spacer(Modifier.height(DiditDimensions.spacingXL))

            if (!showOTPInput) {
                // Email input
                OutlinedTextField(
                    value = email,
                    onValueChange = { coordinator.updateEmail(it) },
                    placeholder = {
                        Text(
                            text = stringResource(R.string.email_placeholder),
                            color = ThemeManager.placeholder,
                            style = DiditTypography.body,
                        )
                    },
                    trailingIcon = {
                        if (email.isNotEmpty() && !isEmailPreFilled) {
                            // The clear button is shown only for a non-empty email that was not
                            // prefilled. Clearing goes through updateEmail so the coordinator's
                            // flow stays the single source of the field value.
                            IconButton(
                                onClick = { coordinator.updateEmail("") },
                            ) {
                                Icon(imageVector = Icons.Default.Clear, contentDescription = "Clear", tint = ThemeManager.secondary)
                            }
                        }
                    },
                    singleLine = true,
                    enabled = !isLoading && !isEmailPreFilled,
                    keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(
                        keyboardType = KeyboardType.Email,
                        imeAction = ImeAction.Done,
                    ),
                    keyboardActions = androidx.compose.foundation.text.KeyboardActions(
                        onDone = {
                            keyboardController?.hide()
                            if (coordinator.isValidEmail()) coordinator.sendCode()
                        },
                    ),
                    shape = RoundedCornerShape(ThemeManager.radiusButton),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = ThemeManager.pillText,
                        unfocusedTextColor = ThemeManager.pillText,
                        disabledTextColor = ThemeManager.pillText.copy(alpha = 0.5f),
                        focusedContainerColor = ThemeManager.surface2,
                        unfocusedContainerColor = ThemeManager.surface2,
                        disabledContainerColor = ThemeManager.surface2,
                        cursorColor = ThemeManager.button1,
                        focusedBorderColor = ThemeManager.surface2,
                        unfocusedBorderColor = ThemeManager.surface2,
                        disabledBorderColor = ThemeManager.surface2,
                    ),
                    modifier = Modifier
                        .fillMaxWidth(),
                )

                // Sandbox info
                if (isSandbox) {
                    // The sandbox note appears only when the session data marked the session as
                    // sandbox.
                    Spacer(Modifier.height(DiditDimensions.spacingLG))
                    InfoNote(
                        text = stringResource(R.string.sandbox_any_value_email),
                    )
                }

                // Errors that arrive during the email phase show here as text, because the dialog
                // above requires showOTPInput.
                if (errorMessage != null && !showOTPInput) {
                    Spacer(Modifier.height(DiditDimensions.spacingLG))
                    // The error text uses a fixed red instead of a ThemeManager colour.
                    Text(
                        text = errorMessage ?: "",
                        style = DiditTypography.smallCaption,
                        color = Color(0xFFE53E3E),
                    )
                }
            } else {
                // Entered email with a button to change it
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .background(
                            ThemeManager.surface2,
                            RoundedCornerShape(DiditDimensions.radiusPanel),
                        )
                        .padding(horizontal = DiditDimensions.spacingSM),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
                ) {
                    // The icon is decorative, so it carries no content description.
                    Icon(
                        painter = painterResource(R.drawable.ic_feature_email),
                        contentDescription = null,
                        tint = ThemeManager.secondary,
                        modifier = Modifier.size(20.dp),
                    )
                    // weight(1f) gives the email the width left after the icons, so a long address
                    // is cut off with an ellipsis and the edit button stays visible.
                    Text(
                        text = email,
                        style = DiditTypography.bodyMedium,
                        color = ThemeManager.secondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    // Editing clears the typed code and returns to the email phase through
                    // goBackToInput.
                    IconButton(
                        onClick = { otpCode = ""; coordinator.goBackToInput() },
                        modifier = Modifier.size(24.dp),
                    ) {
                        Icon(
                            imageVector = Icons.Default.Edit,
                            contentDescription = "Edit email",
                            modifier = Modifier.size(20.dp),
                            tint = ThemeManager.pillText,
                        )
                    }
                }

                Spacer(Modifier.height(DiditDimensions.spacingXL))

                // The input is controlled: each change writes otpCode, and codeSize sets its
                // length. When the input reports a complete code, verification starts at once
                // unless a request is already loading, which prevents a second verify while one is
                // in flight.
                OTPCodeInput(
                    code = otpCode,
                    onCodeChange = { otpCode = it },
                    codeLength = codeSize,
                    onCodeComplete = { code ->
                        if (!isLoading) coordinator.verifyCode(code)
                    },
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                )

                // The sandbox note for the code is centred to line up with the centred code input.
                if (isSandbox) {
                    Spacer(Modifier.height(DiditDimensions.spacingLG))
                    InfoNote(
                        text = stringResource(R.string.sandbox_any_value_email_code),
                        centered = true,
                    )
                }
            }

            Spacer(Modifier.weight(1f))
            ButtonSeparator(parentHorizontalPadding = DiditDimensions.spacingXL)
            Spacer(Modifier.height(DiditDimensions.spacingLG))

            if (!showOTPInput) {
                // The label checks loading before the countdown. With isLoading true and 30
                // seconds left, it shows the sending label; with isLoading false and 30 seconds
                // left, it shows the wait label with formattedCountdown(); at 0 it shows the send
                // label. The button is enabled only when the email is valid, nothing is loading
                // and the countdown has run out. The keyboard Done action above checks only
                // isValidEmail.
                PrimaryButton(
                    text = when {
                        isLoading -> stringResource(R.string.email_sending_code)
                        countdown > 0 -> stringResource(
                            R.string.email_send_code_in,
                            coordinator.formattedCountdown(),
                        )
                        else -> stringResource(R.string.email_send_code)
                    },
                    onClick = { coordinator.sendCode() },
                    enabled = coordinator.isValidEmail() && !isLoading && countdown <= 0,
                    loading = isLoading,
                    modifier = Modifier.fillMaxWidth(),
                )
            } else {
                // The resend label depends on isResendAllowed and not on countdown. While resend
                // is not allowed, it shows the wait label filled by formattedCountdown().
                SecondaryButton(
                    text = if (isResendAllowed) {
                        stringResource(R.string.email_resend)
                    } else {
                        // formattedCountdown() is read during composition, so this label refreshes
                        // on each countdown emission that recomposes the view.
                        stringResource(R.string.email_resend_in, coordinator.formattedCountdown())
                    },
                    onClick = {
                        otpCode = ""
                        coordinator.resendCode()
                    },
                    enabled = isResendAllowed && !isLoading,
                    modifier = Modifier.fillMaxWidth(),
                )

                Spacer(Modifier.height(DiditDimensions.spacingLG))

                // Manual verify needs the full code. With codeSize 6, a 5-digit entry keeps the
                // button disabled, and the sixth digit enables it unless a request is loading.
                PrimaryButton(
                    text = stringResource(R.string.email_verify),
                    onClick = { coordinator.verifyCode(otpCode) },
                    enabled = otpCode.length == codeSize && !isLoading,
                    loading = isLoading,
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            Spacer(Modifier.height(DiditDimensions.spacingXL))
            PoweredByView(modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(DiditDimensions.spacingLG))
        },
    )
}
