/*
 * One-argument callback that forwards each SessionCurrentStep it receives to the captured
 * coordinator's handleStepComplete; it keeps no state beyond that coordinator reference.
 */
package me.didit.sdk.ui

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.flow.VerificationCoordinator

internal class VerificationFlowKt_VerificationFlow_5_1_1_14(
    private val coordinator: VerificationCoordinator,
) : Lambda<Unit>(1), Function1<SessionCurrentStep, Unit> {
    override fun invoke(nextStep: SessionCurrentStep) {
        coordinator.handleStepComplete(nextStep)
    }
}
