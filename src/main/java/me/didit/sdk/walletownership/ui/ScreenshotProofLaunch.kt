/*
 * Turns a screenshot proof start into a no-argument callback that sets its UI flags first and then
 * runs initiateScreenshotProof in a coroutine on the given scope.
 */
package me.didit.sdk.walletownership.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.didit.sdk.walletownership.WalletOwnershipController

internal class ScreenshotProofLaunch(
    private val scope: CoroutineScope,
    private val failedDelegate: MutableState<Boolean>,
    private val initiatingDelegate: MutableState<Boolean>,
    private val controller: WalletOwnershipController,
    private val proofDelegate: MutableState<WalletProofSession?>,
) : () -> Unit {
    override fun invoke() {
        // Both flags change before the launch, so any prior failure is cleared and the initiating
        // state shows before the coroutine runs.
        failedDelegate.value = false
        initiatingDelegate.value = true
        scope.launch {
            initiateScreenshotProof(controller, proofDelegate, initiatingDelegate, failedDelegate)
        }
    }
}
