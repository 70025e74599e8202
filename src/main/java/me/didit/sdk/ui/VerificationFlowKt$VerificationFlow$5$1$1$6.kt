/*
 * Function value that hands each SessionCurrentStep it receives to the verification coordinator's
 * handleStepComplete, with no handling of its own.
 */
package me.didit.sdk.ui

import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.flow.VerificationCoordinator

internal class StepCompleteListener(private val coordinator: VerificationCoordinator) : (SessionCurrentStep) -> Unit {

    override fun invoke(
        nextStep: SessionCurrentStep
    ) {
        coordinator.handleStepComplete(nextStep)
    }

}
