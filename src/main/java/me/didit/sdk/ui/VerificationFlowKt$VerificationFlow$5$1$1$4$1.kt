/*
 * Function value that passes the next SessionCurrentStep to the coordinator's handleStepComplete,
 * and StartDocumentFlowAction registers it as the document completion callback.
 */
package me.didit.sdk.ui

import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.flow.VerificationCoordinator

internal class StepCompleteCallback(private val coordinator: VerificationCoordinator) : (SessionCurrentStep) -> Unit {

    override fun invoke(
        nextStep: SessionCurrentStep
    ) {
        coordinator.handleStepComplete(nextStep)
    }

}
