/*
 * Takes a NextStepResponse and delegates it unchanged to the coordinator's handleStepResponse,
 * which handles the response entirely.
 */
package me.didit.sdk.ui

import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.ui.flow.VerificationCoordinator

internal class StepResponseHandler(private val coordinator: VerificationCoordinator) : (NextStepResponse) -> Unit {

    override fun invoke(
        response: NextStepResponse
    ) {
        coordinator.handleStepResponse(response)
    }

}
