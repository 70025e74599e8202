/*
 * Suspending action that ends the verification flow as a success by calling the coordinator's
 * finishWithSuccess when it is invoked.
 */
package me.didit.sdk.ui

import kotlinx.coroutines.CoroutineScope
import me.didit.sdk.ui.flow.VerificationCoordinator

internal class FinishWithSuccessAction(private val coordinator: VerificationCoordinator) {
    operator suspend fun invoke(
        coroutineScope: CoroutineScope,

    ) {
        coordinator.finishWithSuccess()
    }

}
