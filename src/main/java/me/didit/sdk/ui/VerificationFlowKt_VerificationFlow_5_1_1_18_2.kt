/*
 * Handler set as KybCoordinator.onResponse; each NextStepResponse goes unchanged to
 * VerificationCoordinator.handleStepResponse, matching the face response handler, and the call
 * returns Unit.
 */
package me.didit.sdk.ui

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.ui.flow.VerificationCoordinator

internal class VerificationFlowKt_VerificationFlow_5_1_1_18_2(
    private val coordinator: VerificationCoordinator,
) : Lambda<Unit>(1), Function1<NextStepResponse, Unit> {
    override fun invoke(response: NextStepResponse) {
        coordinator.handleStepResponse(response)
    }
}
