/*
 * Handler set as KybCoordinator.onStepChanged; it hands the changed SessionCurrentStep to
 * handleKybStepChanged rather than handleStepComplete, so step changes reach a different
 * coordinator method than completions.
 */
package me.didit.sdk.ui

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.flow.VerificationCoordinator

internal class VerificationFlowKt_VerificationFlow_5_1_1_18_3(
    private val coordinator: VerificationCoordinator,
) : Lambda<Unit>(1), Function1<SessionCurrentStep, Unit> {
    override fun invoke(kybStep: SessionCurrentStep) {
        coordinator.handleKybStepChanged(kybStep)
    }
}
