/*
 * Function value that passes each NextStepResponse to the coordinator's handleStepResponse, and
 * StartDocumentFlowAction registers it as the document response callback.
 */
package me.didit.sdk.ui

import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.ui.flow.VerificationCoordinator

internal class StepResponseCallback(private val coordinator: VerificationCoordinator) : (NextStepResponse) -> Unit {

    override fun invoke(
        response: NextStepResponse
    ) {
        coordinator.handleStepResponse(response)
    }

}
