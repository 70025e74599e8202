/*
 * Function value that hands each NextStepResponse it receives to the verification coordinator's
 * handleStepResponse, with no handling of its own.
 */
package me.didit.sdk.ui

import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.ui.flow.VerificationCoordinator

internal class StepResponseListener(private val coordinator: VerificationCoordinator) : (NextStepResponse) -> Unit {

    override fun invoke(
        response: NextStepResponse
    ) {
        coordinator.handleStepResponse(response)
    }

}
