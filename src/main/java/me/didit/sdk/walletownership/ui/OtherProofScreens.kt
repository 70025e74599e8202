/*
 * Three Compose screens let the user prove wallet ownership in different ways: by a small on-chain
 * transaction, by an uploaded screenshot, or by a ticked self-declaration. Each one submits
 * through WalletOwnershipApi using the controller's baseUrl and token. The first two screens
 * follow the same path. A one-time effect calls initiateProof for their method, a spinner shows
 * while initiating is true, and InitiationError with a retry shows if failed is set; otherwise the
 * form and footer button appear. Each submit click sets submitting, clears error, launches the API
 * call in the composition's coroutine scope, and resets the flags whether the call returns or
 * throws. All state is held with remember, not rememberSaveable, so it is lost when the screen
 * leaves composition.
 */
package me.didit.sdk.walletownership.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import me.didit.sdk.R
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.ThemeManager
import me.didit.sdk.walletownership.WalletOwnershipApi
import me.didit.sdk.walletownership.WalletOwnershipController
import me.didit.sdk.walletownership.WalletProofInitiateResponse
import me.didit.sdk.walletownership.WalletProofMethod

/**
 * Collects a transaction id after showing the deposit address and amount that initiation returned.
 * initiating starts as true, so the very first frame already shows the spinner rather than an
 * empty form.
 */
@Composable
internal fun SatoshiTestScreen(
    controller: WalletOwnershipController,
    chrome: WalletOwnershipChrome,
) {
    val scope = rememberCoroutineScope()
    val proofState = remember { mutableStateOf<WalletProofInitiateResponse?>(null) }
    var proof by proofState
    var initiating by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf(false) }
    val txidState = remember { mutableStateOf("") }
    var txid by txidState
    val submittingState = remember { mutableStateOf(false) }
    val submitting by submittingState
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState
    // Resolved during composition because stringResource is itself composable and cannot be called
    // from inside the coroutine launched by onClick.
    val verifyFailed = stringResource(R.string.wallet_ownership_satoshi_verify_failed)

    // Keyed on Unit, so the initiation request runs once when the screen enters composition and is
    // not repeated on recomposition. Both the success and catch branches clear initiating, so the
    // spinner never outlives the call.
    LaunchedEffect(Unit) {
        try {
            proof = WalletOwnershipApi.initiateProof(
                controller.baseUrl, controller.token, WalletProofMethod.SATOSHI_TEST
            )
            initiating = false
        } catch (e: Exception) {
            initiating = false
            failed = true
        }
    }

    WalletOwnershipScaffold(
        chrome = chrome,
        footer = {
            if (!initiating && !failed) {
                // Shown only once initiation has succeeded, so no transaction id can be sent
                // without a started proof. It is enabled only when txid holds a non-blank
                // character; for example, typing three spaces keeps it disabled.
                PrimaryButton(
                    text = stringResource(R.string.wallet_ownership_satoshi_submit),
                    // Sends the trimmed txid for the initiated proof; a verified answer completes
                    // the flow, anything else shows verifyFailed (or the server's detail).
                    onClick = SatoshiTestSubmitAction(
                        proofState, txidState, submittingState, errorState, controller, verifyFailed
                    ),
                    modifier = Modifier.fillMaxWidth(),
                    loading = submitting,
                    enabled = txid.trim().isNotEmpty(),
                )
            }
        },
        content = {
            when {
                // The order of the when branches matters. initiating is tested before failed, and
                // the form branch is reached only when both are false.
                initiating -> Box(
                    modifier = Modifier.fillMaxWidth().padding(vertical = DiditDimensions.spacingXXL),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator(color = ThemeManager.button1) }
                // Retry flips failed off and initiating on before launching, so the spinner
                // replaces the error at once. It then repeats the same request as the initial
                // effect.
                failed -> InitiationError(onRetry = {
                    failed = false; initiating = true
                    scope.launch {
                        try {
                            proof = WalletOwnershipApi.initiateProof(
                                controller.baseUrl, controller.token, WalletProofMethod.SATOSHI_TEST
                            )
                            initiating = false
                        } catch (e: Exception) { initiating = false; failed = true }
                    }
                })
                else -> {
                    Text(
                        stringResource(R.string.wallet_ownership_satoshi_instructions),
                        color = ThemeManager.secondary,
                        fontSize = 15.sp,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Each value card appears only when initiation returned that field. If proof
                    // is still null, neither card is drawn, but the txid field is.
                    proof?.depositAddress?.let {
                        WalletOwnershipValueCard(
                            stringResource(R.string.wallet_ownership_satoshi_deposit_label), it
                        )
                    }
                    proof?.expectedAmount?.let {
                        WalletOwnershipValueCard(
                            stringResource(R.string.wallet_ownership_satoshi_amount_label), it
                        )
                    }
                    // Every keystroke writes txid, which recomposes the footer and re-evaluates
                    // whether the submit button is enabled.
                    OutlinedTextField(
                        value = txid,
                        onValueChange = { txid = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.wallet_ownership_satoshi_tx_label)) },
                        singleLine = true,
                    )
                    error?.let {
                        // Uses a fixed error colour instead of one from ThemeManager, unlike the
                        // surrounding text.
                        Text(it, color = Color(0xFFFF4141), fontSize = 12.sp)
                    }
                    Text(
                        stringResource(R.string.wallet_ownership_satoshi_waiting),
                        color = ThemeManager.secondary,
                        fontSize = 12.sp,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        },
    )
}

/**
 * Lets the user pick a file, uploads it as the screenshot proof, and then replaces the form with a
 * pending message. Submission here is one-shot: after success, the footer button disappears for
 * good.
 */
@Composable
internal fun ScreenshotProofScreen(
    controller: WalletOwnershipController,
    chrome: WalletOwnershipChrome,
) {
    val scope = rememberCoroutineScope()
    // Captured during composition so that the submit action receives a Context along with the
    // picked URI.
    val context = LocalContext.current
    val proofState = remember { mutableStateOf<WalletProofInitiateResponse?>(null) }
    var proof by proofState
    var initiating by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf(false) }
    val pickedUriState = remember { mutableStateOf<Uri?>(null) }
    var pickedUri by pickedUriState
    val submittedState = remember { mutableStateOf(false) }
    val submitted by submittedState
    val submittingState = remember { mutableStateOf(false) }
    val submitting by submittingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val errorMessage = stringResource(R.string.wallet_ownership_error_description)

    // GetContent returns null when the user cancels the picker. That case is ignored, so an
    // earlier pick survives; a new pick replaces it and clears any previous upload error.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) { pickedUri = uri; error = null }
    }

    // Runs once on entry, like the satoshi screen's effect, but requests the SCREENSHOT method.
    LaunchedEffect(Unit) {
        try {
            proof = WalletOwnershipApi.initiateProof(
                controller.baseUrl, controller.token, WalletProofMethod.SCREENSHOT
            )
            initiating = false
        } catch (e: Exception) { initiating = false; failed = true }
    }

    WalletOwnershipScaffold(
        chrome = chrome,
        footer = {
            if (!submitted && !initiating && !failed) {
                // Hidden while initiating, after a failed initiation, and after a successful
                // submit. It is enabled only once a URI has been picked.
                PrimaryButton(
                    text = stringResource(R.string.wallet_ownership_screenshot_submit),
                    // Uploads the picked file for the initiated proof; success sets submitted,
                    // which switches the content to the pending message and removes this button.
                    onClick = ScreenshotProofSubmitAction(
                        proofState, pickedUriState, submittingState, errorState, submittedState,
                        controller, context, errorMessage,
                    ),
                    modifier = Modifier.fillMaxWidth(),
                    loading = submitting,
                    enabled = pickedUri != null,
                )
            }
        },
        content = {
            when {
                // submitted is checked first, so the pending message wins over every other state
                // once an upload has succeeded.
                submitted -> Column(
                    modifier = Modifier.fillMaxWidth().padding(vertical = DiditDimensions.spacingXL),
                    verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        stringResource(R.string.wallet_ownership_screenshot_pending_title),
                        color = ThemeManager.primary,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        stringResource(R.string.wallet_ownership_screenshot_pending_desc),
                        color = ThemeManager.secondary,
                        fontSize = 15.sp,
                    )
                }
                initiating -> Box(
                    modifier = Modifier.fillMaxWidth().padding(vertical = DiditDimensions.spacingXXL),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator(color = ThemeManager.button1) }
                // Sets the flags before launching, exactly as on the satoshi screen, so the
                // spinner shows while the SCREENSHOT initiation is retried.
                failed -> InitiationError(onRetry = {
                    failed = false; initiating = true
                    scope.launch {
                        try {
                            proof = WalletOwnershipApi.initiateProof(
                                controller.baseUrl, controller.token, WalletProofMethod.SCREENSHOT
                            )
                            initiating = false
                        } catch (e: Exception) { initiating = false; failed = true }
                    }
                })
                else -> {
                    Text(
                        stringResource(R.string.wallet_ownership_screenshot_instructions),
                        color = ThemeManager.secondary,
                        fontSize = 15.sp,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .border(1.dp, ThemeManager.surface1.copy(alpha = 0.3f), RoundedCornerShape(12.dp))
                            .clickable { picker.launch("image/*") }
                            .padding(20.dp),
                        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            stringResource(R.string.wallet_ownership_screenshot_upload_title),
                            color = ThemeManager.primary,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        // Shows the last path segment of the picked URI, falling back to the
                        // generic choose-from-device label while nothing is picked.
                        Text(
                            pickedUri?.lastPathSegment
                                ?: stringResource(R.string.document_choose_from_device),
                            color = ThemeManager.secondary,
                            fontSize = 12.sp,
                        )
                    }
                    // Error text sits below the upload box and is cleared either by a new pick or
                    // by the next submit click.
                    error?.let {
                        Text(it, color = Color(0xFFFF4141), fontSize = 12.sp)
                    }
                }
            }
        },
    )
}

/**
 * Has no initiation step, so there is no spinner or retry state, and the footer button is always
 * present. It is enabled only while the declaration box is ticked.
 */
@Composable
internal fun SelfDeclarationScreen(
    controller: WalletOwnershipController,
    chrome: WalletOwnershipChrome,
) {
    val scope = rememberCoroutineScope()
    var checked by remember { mutableStateOf(false) }
    val submittingState = remember { mutableStateOf(false) }
    val submitting by submittingState
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState
    // Looked up in composition for the same reason as on the other screens: the coroutine in
    // onClick cannot call stringResource.
    val errorMessage = stringResource(R.string.wallet_ownership_error_description)

    WalletOwnershipScaffold(
        chrome = chrome,
        footer = {
            PrimaryButton(
                text = stringResource(R.string.wallet_ownership_declaration_submit),
                // Records the declaration and completes the flow; on failure the generic error
                // text is shown beneath the checkbox row while the tick is kept.
                onClick = SelfDeclarationSubmitAction(scope, submittingState, errorState, controller, errorMessage),
                modifier = Modifier.fillMaxWidth(),
                loading = submitting,
                enabled = checked,
            )
        },
        content = {
            Text(
                stringResource(R.string.wallet_ownership_declaration_instructions),
                color = ThemeManager.secondary,
                fontSize = 15.sp,
                modifier = Modifier.fillMaxWidth(),
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, ThemeManager.surface1.copy(alpha = 0.3f), RoundedCornerShape(12.dp))
                    .clickable { checked = !checked }
                    .padding(14.dp),
                horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
            ) {
                // Checkbox square; border switches to the accent colour when checked
                Box(
                    modifier = Modifier
                        .size(22.dp)
                        .border(
                            1.5.dp,
                            if (checked) ThemeManager.button1 else ThemeManager.surface1.copy(alpha = 0.4f),
                            RoundedCornerShape(6.dp),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // The check icon is drawn only when ticked. contentDescription is null because
                    // the label beside it carries the meaning.
                    if (checked) {
                        Icon(
                            Icons.Filled.Check,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = ThemeManager.button1,
                        )
                    }
                }
                // The label sits inside the clickable row, so tapping the text toggles checked
                // just as tapping the square does.
                Text(
                    stringResource(R.string.wallet_ownership_declaration_checkbox),
                    color = ThemeManager.primary,
                    fontSize = 15.sp,
                )
            }
            error?.let { Text(it, color = Color(0xFFFF4141), fontSize = 12.sp) }
        },
    )
}
