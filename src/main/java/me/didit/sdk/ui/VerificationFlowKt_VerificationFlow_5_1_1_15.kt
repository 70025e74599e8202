/*
 * Callback that takes a NextStepResponse and passes it unchanged to
 * VerificationCoordinator.handleStepResponse; the wrapper holds only the coordinator reference and
 * returns Unit.
 */
package me.didit.sdk.ui

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.ui.flow.VerificationCoordinator

internal class VerificationFlowKt_VerificationFlow_5_1_1_15(
    private val coordinator: VerificationCoordinator,
) : Lambda<Unit>(1), Function1<NextStepResponse, Unit> {
    override fun invoke(response: NextStepResponse) {
        coordinator.handleStepResponse(response)
    }
}
