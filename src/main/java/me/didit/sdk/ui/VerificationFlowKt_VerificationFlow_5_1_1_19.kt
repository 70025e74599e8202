/*
 * Zero-argument callback that calls finishWithSuccess on the captured VerificationCoordinator each
 * time it is invoked; that reference is its only state.
 */
package me.didit.sdk.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda
import me.didit.sdk.ui.flow.VerificationCoordinator

internal class VerificationFlowKt_VerificationFlow_5_1_1_19(
    private val coordinator: VerificationCoordinator,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        coordinator.finishWithSuccess()
    }
}
