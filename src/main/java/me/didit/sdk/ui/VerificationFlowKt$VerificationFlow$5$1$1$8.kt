/*
 * Takes the next SessionCurrentStep and delegates it unchanged to the coordinator's
 * handleStepComplete, so the coordinator decides what follows.
 */
package me.didit.sdk.ui

import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.flow.VerificationCoordinator

internal class StepCompleteHandler(private val coordinator: VerificationCoordinator) : (SessionCurrentStep) -> Unit {

    override fun invoke(
        nextStep: SessionCurrentStep
    ) {
        coordinator.handleStepComplete(nextStep)
    }

}
