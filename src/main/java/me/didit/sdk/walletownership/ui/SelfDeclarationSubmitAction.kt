/*
 * Submits a self-declaration proof from a no-argument callback: it raises the submitting flag,
 * clears the error, then calls the API in a coroutine on the given scope. A completed call goes to
 * the controller's markSuccess, while any exception shows errorMsg instead.
 */
package me.didit.sdk.walletownership.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.didit.sdk.walletownership.WalletOwnershipApi
import me.didit.sdk.walletownership.WalletOwnershipController
import me.didit.sdk.walletownership.WalletProofMethod

internal class SelfDeclarationSubmitAction(
    private val scope: CoroutineScope,
    private val submittingDelegate: MutableState<Boolean>,
    private val errorDelegate: MutableState<String?>,
    private val controller: WalletOwnershipController,
    private val errorMsg: String?,
) : () -> Unit {
    override fun invoke() {
        submittingDelegate.value = true
        errorDelegate.value = null
        scope.launch {
            try {
                WalletOwnershipApi.initiateProof(
                    controller.baseUrl,
                    controller.token,
                    WalletProofMethod.SELF_DECLARATION,
                )
                // Only the failure branch resets submitting, so the flag stays true after success.
                controller.markSuccess()
            } catch (_: Exception) {
                // errorMsg may be null, which leaves no message shown even though submitting still
                // drops back to false.
                errorDelegate.value = errorMsg
                submittingDelegate.value = false
            }
        }
    }
}
