/*
 * Builds a click handler that uploads the image the user picked as screenshot proof for the
 * current proof id. The handler reads the proof and picked Uri from shared states and reads the
 * file's bytes off the main thread. It sends them through WalletOwnershipApi.verifyScreenshot,
 * then sets either the submitted flag or the error message, clearing the submitting flag in both
 * cases.
 */
package me.didit.sdk.walletownership.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.didit.sdk.walletownership.WalletOwnershipApi
import me.didit.sdk.walletownership.WalletOwnershipController
import me.didit.sdk.walletownership.WalletProofInitiateResponse

@Suppress("ktlint:standard:function-naming")
@Composable
internal fun ScreenshotProofSubmitAction(
    proofState: MutableState<WalletProofInitiateResponse?>,
    pickedUriState: MutableState<Uri?>,
    submittingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    submittedState: MutableState<Boolean>,
    controller: WalletOwnershipController,
    context: Context,
    errorMsg: String,
): () -> Unit {
    val scope = rememberCoroutineScope()
    return {
        val proof = proofState.value
        val uri = pickedUriState.value
        // Both a proof and a picked image are required; if either is missing, the click is
        // ignored.
        if (proof != null && uri != null) {
            submittingState.value = true
            errorState.value = null
            scope.launch {
                try {
                    val bytes =
                        withContext(Dispatchers.IO) {
                            // Reading the content stream is blocking I/O, so it runs on the IO
                            // dispatcher; use closes the stream even if reading throws.
                            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                        } ?: throw IllegalStateException("no bytes")
                    WalletOwnershipApi.verifyScreenshot(
                        controller.baseUrl,
                        controller.token,
                        proof.proofId,
                        bytes,
                        "wallet.jpg",
                    )
                    // The submitted flag is set only after verifyScreenshot returns without
                    // throwing.
                    submittedState.value = true
                    submittingState.value = false
                } catch (_: Exception) {
                    errorState.value = errorMsg
                    submittingState.value = false
                }
            }
        }
    }
}
