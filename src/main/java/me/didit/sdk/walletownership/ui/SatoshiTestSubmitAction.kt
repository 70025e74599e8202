/*
 * Builds a click handler that submits the transaction id the user entered against the current
 * proof and reports the outcome. The handler reads the proof and txid from shared Compose states
 * and calls WalletOwnershipApi.verifyProof in a coroutine. It then either marks the controller
 * successful, or writes an error message, clears the submitting flag and asks the controller to
 * refetch.
 */
package me.didit.sdk.walletownership.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import me.didit.sdk.walletownership.WalletOwnershipApi
import me.didit.sdk.walletownership.WalletOwnershipController
import me.didit.sdk.walletownership.WalletProofInitiateResponse

@Suppress("ktlint:standard:function-naming")
@Composable
internal fun SatoshiTestSubmitAction(
    proofState: MutableState<WalletProofInitiateResponse?>,
    txidState: MutableState<String>,
    submittingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    controller: WalletOwnershipController,
    verifyFailedMsg: String,
): () -> Unit {
    val scope = rememberCoroutineScope()
    return {
        val proof = proofState.value
        // With no proof initiated yet, the click does nothing and leaves every state untouched.
        if (proof != null) {
            submittingState.value = true
            errorState.value = null
            scope.launch {
                try {
                    // Surrounding whitespace, such as from a pasted id, is trimmed before sending.
                    val body = mapOf("txid" to txidState.value.trim())
                    val r =
                        WalletOwnershipApi.verifyProof(
                            controller.baseUrl,
                            controller.token,
                            proof.proofId,
                            body,
                        )
                    // Either signal counts as success; comparing to true lets a null
                    // isOwnershipVerified fall through to the status check.
                    if (r.isOwnershipVerified == true || r.status == "VERIFIED") {
                        controller.markSuccess()
                    } else {
                        // A detail from the server takes precedence over the generic message.
                        errorState.value = r.detail ?: verifyFailedMsg
                        submittingState.value = false
                        controller.refetch()
                    }
                } catch (_: Exception) {
                    errorState.value = verifyFailedMsg
                    submittingState.value = false
                    controller.refetch()
                }
            }
        }
    }
}
