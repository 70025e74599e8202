/*
 * Plain no-argument function value that ends the flow successfully through the coordinator's
 * finishWithSuccess.
 */
package me.didit.sdk.ui

import me.didit.sdk.ui.flow.VerificationCoordinator

internal class FinishWithSuccessCallback(private val coordinator: VerificationCoordinator) : () -> Unit {

    override fun invoke() {
        coordinator.finishWithSuccess()
    }

}
