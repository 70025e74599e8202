/*
 * Zero-argument callback that calls proceedFromStart on the captured VerificationCoordinator
 * whenever invoked; it carries no other state or logic.
 */
package me.didit.sdk.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda
import me.didit.sdk.ui.flow.VerificationCoordinator

internal class VerificationFlowKt_VerificationFlow_5_1_1_2(
    private val coordinator: VerificationCoordinator,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        coordinator.proceedFromStart()
    }
}
