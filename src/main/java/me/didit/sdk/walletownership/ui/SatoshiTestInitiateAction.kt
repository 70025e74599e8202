/*
 * Builds a click handler that starts a satoshi test: it clears the failure flag, raises the
 * initiating flag and then runs initiateSatoshiTest in a coroutine, passing along the states for
 * it to update.
 */
package me.didit.sdk.walletownership.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import me.didit.sdk.walletownership.WalletOwnershipController
import me.didit.sdk.walletownership.WalletProofInitiateResponse

@Suppress("ktlint:standard:function-naming")
@Composable
internal fun SatoshiTestInitiateAction(
    proofState: MutableState<WalletProofInitiateResponse?>,
    failedState: MutableState<Boolean>,
    initiatingState: MutableState<Boolean>,
    controller: WalletOwnershipController,
): () -> Unit {
    // This scope is cancelled when the composable leaves the composition, so a pending initiation
    // stops with it.
    val scope = rememberCoroutineScope()
    return {
        failedState.value = false
        initiatingState.value = true
        scope.launch {
            initiateSatoshiTest(controller, proofState, initiatingState, failedState)
        }
    }
}
