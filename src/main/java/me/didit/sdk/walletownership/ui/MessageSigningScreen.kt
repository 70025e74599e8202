/*
 * A Compose screen that proves wallet ownership by message signing: it asks the API for a
 * challenge, has a chosen signer sign it, and sends the signature back for verification. On entry
 * a LaunchedEffect runs initiate(), and while it runs the body shows a spinner. If it fails,
 * InitiationError offers a retry; if it succeeds, the body shows the challenge and the wallet
 * rows, and the footer shows the sign button. The remembered flags initiating, failed, submitting
 * and errorText are shared by the fetch, the click handler and the layout, and together they
 * decide which of these states is drawn. Only a verification response that passes the check calls
 * controller.markSuccess.
 */
package me.didit.sdk.walletownership.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import me.didit.sdk.R
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.SecondaryButton
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.ThemeManager
import me.didit.sdk.walletownership.WalletOwnershipApi
import me.didit.sdk.walletownership.WalletOwnershipController
import me.didit.sdk.walletownership.WalletProofInitiateResponse
import me.didit.sdk.walletownership.WalletProofMethod
import me.didit.sdk.walletownership.WalletSignerException
import me.didit.sdk.walletownership.WalletSignerRegistry

/**
 * Render the fetched challenge, let the user pick an installed wallet,
 * sign, and verify.
 */
@Composable
internal fun MessageSigningScreen(
    controller: WalletOwnershipController,
    chrome: WalletOwnershipChrome,
    chain: String,
    walletAddress: String,
) {
    // This scope belongs to this composition, so the coroutines launched from the sign button and
    // the retry button are cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Stays null until initiateProof returns. Both the sign handler and the button's enabled flag
    // read proof's challenge, so signing cannot start before a proof with a challenge exists.
    var proof by remember { mutableStateOf<WalletProofInitiateResponse?>(null) }
    // Starts true so the first frame already shows the spinner while the LaunchedEffect fetches
    // the proof.
    var initiating by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf(false) }
    // Holds the red message shown under the wallet rows. It is cleared at the start of each sign
    // attempt, so an old error does not stay on screen during a new attempt.
    var errorText by remember { mutableStateOf<String?>(null) }
    // Drives the button's loading state. Every failure path resets it, but success does not; after
    // success, controller.markSuccess takes over.
    var submitting by remember { mutableStateOf(false) }

    // Keyed on chain, so the registry is asked again only when the chain changes, not on every
    // recomposition.
    val wallets =
        remember(chain) {
            WalletSignerRegistry.wallets(chain)
        }
    // Null until a row is tapped. selectedWallet then falls back to the first wallet, and it also
    // falls back when the stored id is not in the list. Example: with wallets [A, B] and no tap, A
    // is selected and bordered; tapping B stores B's id and moves the highlight.
    var selectedWalletId by remember { mutableStateOf<String?>(null) }
    val selectedWallet =
        wallets.firstOrNull { it.id == selectedWalletId } ?: wallets.firstOrNull()

    // These are resolved during composition because stringResource is composable and cannot be
    // called inside the coroutine launched from onClick.
    val wrongAccountMsg = stringResource(R.string.wallet_ownership_signing_wrong_account)
    val walletErrorMsg = stringResource(R.string.wallet_ownership_signing_wallet_error)
    val verifyFailedMsg = stringResource(R.string.wallet_ownership_signing_verify_failed)

    // Both paths clear initiating. On failure proof keeps its previous value and failed switches
    // the body to InitiationError.
    suspend fun initiate() {
        try {
            proof = WalletOwnershipApi.initiateProof(
                controller.baseUrl,
                controller.token,
                WalletProofMethod.MESSAGE_SIGNING,
            )
            initiating = false
        } catch (_: Exception) {
            initiating = false
            failed = true
        }
    }
    // The Unit key runs the fetch once per entry into composition. Later fetches come only from
    // the retry callback.
    LaunchedEffect(Unit) { initiate() }

    WalletOwnershipScaffold(
        chrome = chrome,
        footer = {
            if (!initiating && !failed) {
                // The early returns in onClick repeat the enabled condition. They also capture
                // proof, the wallet and the challenge as non-null values at the moment of the
                // click.
                PrimaryButton(
                    text = stringResource(R.string.wallet_ownership_signing_sign),
                    onClick = {
                        val p = proof ?: return@PrimaryButton
                        val wallet = selectedWallet ?: return@PrimaryButton
                        val challenge = p.challenge ?: return@PrimaryButton
                        submitting = true
                        errorText = null
                        scope.launch {
                            // Signing failures and verification failures get different messages.
                            val signature =
                                try {
                                    // Signs the challenge text for the walletAddress passed into
                                    // the screen, using whichever wallet was selected when the
                                    // button was clicked.
                                    wallet.sign(walletAddress, challenge)
                                } catch (e: WalletSignerException) {
                                    // A WRONG_ACCOUNT failure gets its own message; any other
                                    // signer failure gets the generic wallet message.
                                    errorText =
                                        if (e.kind == WalletSignerException.Kind.WRONG_ACCOUNT) {
                                            wrongAccountMsg
                                        } else {
                                            walletErrorMsg
                                        }
                                    submitting = false
                                    // Ending the coroutine here means verification is never
                                    // attempted without a signature.
                                    return@launch
                                } catch (_: Exception) {
                                    errorText = walletErrorMsg
                                    submitting = false
                                    return@launch
                                }
                            try {
                                // Sends the signature under the key "signature", together with the
                                // proofId from the initiate response.
                                val r = WalletOwnershipApi.verifyProof(
                                    controller.baseUrl,
                                    controller.token,
                                    p.proofId,
                                    mapOf("signature" to signature),
                                )
                                // Either field can mark success. Example: isOwnershipVerified null
                                // with status "VERIFIED" succeeds; isOwnershipVerified false with
                                // any other status shows an error.
                                if (r.isOwnershipVerified == true || r.status == "VERIFIED") {
                                    controller.markSuccess()
                                } else {
                                    // The server's detail text is preferred; the generic verify
                                    // message is used only when detail is null.
                                    errorText = r.detail ?: verifyFailedMsg
                                    submitting = false
                                }
                            } catch (_: Exception) {
                                // A thrown error from the verify call shows the same generic
                                // message as a rejection without detail.
                                errorText = verifyFailedMsg
                                submitting = false
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = proof?.challenge != null && selectedWallet != null,
                    loading = submitting,
                )
            }
        },
    ) {
        // initiating is checked first, so during a retry (failed false, initiating true) the
        // spinner replaces the error panel.
        when {
            initiating -> {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = DiditDimensions.spacingXXL),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = ThemeManager.button1)
                }
            }

            failed -> {
                // The retry callback clears failed and sets initiating before launching, so the
                // spinner appears before the new request finishes.
                InitiationError(
                    onRetry = {
                        failed = false
                        initiating = true
                        scope.launch { initiate() }
                    },
                )
            }

            else -> {
                Text(
                    text = stringResource(R.string.wallet_ownership_signing_instructions),
                    modifier = Modifier.fillMaxWidth(),
                    color = ThemeManager.secondary,
                    fontSize = 15.sp,
                )
                // The challenge card appears only when the response carried a challenge. Without
                // one the sign button stays disabled.
                proof?.challenge?.let { text ->
                    WalletOwnershipValueCard(
                        label = stringResource(R.string.wallet_ownership_signing_challenge_label),
                        value = text,
                    )
                }

                // The heading appears only for two or more wallets. A single wallet is still
                // listed and is selected by the fallback.
                if (wallets.size > 1) {
                    WalletOwnershipEyebrow(
                        text = stringResource(R.string.wallet_ownership_signing_choose_wallet),
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // Each row compares against selectedWallet rather than selectedWalletId, so the
                // fallback wallet is highlighted even before any tap.
                wallets.forEach { wallet ->
                    val selected = selectedWallet?.id == wallet.id
                    // Tapping a row only records its id. Signing starts only from the footer
                    // button.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .fillMaxWidth()
                            .border(
                                1.dp,
                                if (selected) {
                                    ThemeManager.button1
                                } else {
                                    // Unselected rows get a faint border from surface1, while the
                                    // selected row uses the button colour.
                                    ThemeManager.surface1.copy(alpha = 0.3f)
                                },
                                RoundedCornerShape(6.dp),
                            )
                            .clickable { selectedWalletId = wallet.id }
                            .padding(14.dp),
                    ) {
                        Box(
                            modifier = Modifier
                                .size(36.dp)
                                .background(ThemeManager.surface2, RoundedCornerShape(6.dp)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Image(
                                painter = painterResource(wallet.icon),
                                contentDescription = null,
                                modifier = Modifier.size(22.dp),
                            )
                        }
                        Text(
                            text = wallet.name,
                            color = ThemeManager.primary,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Medium,
                            modifier = Modifier.weight(1f),
                        )
                        if (selected) {
                            Icon(
                                imageVector = Icons.Filled.CheckCircle,
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                                tint = ThemeManager.button1,
                            )
                        }
                    }
                }

                // Shown only in the loaded state, below the wallet rows.
                errorText?.let {
                    Text(
                        text = it,
                        color = Color(0xFFFF4141),
                        fontSize = 12.sp,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }
}

/** Failure state with a retry button. */
@Composable
fun InitiationError(onRetry: () -> Unit) {
    // The panel holds no state of its own. The caller's onRetry decides how the flags reset and
    // the fetch restarts.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = DiditDimensions.spacingLG),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.wallet_ownership_error_description),
            color = ThemeManager.secondary,
            fontSize = 15.sp,
        )
        SecondaryButton(
            text = stringResource(R.string.wallet_ownership_error_retry),
            onClick = onRetry,
        )
    }
}
