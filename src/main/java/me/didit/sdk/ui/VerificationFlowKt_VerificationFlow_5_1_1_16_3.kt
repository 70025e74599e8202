/*
 * Zero-argument handler set as FaceCoordinator.onActiveLivenessReset; each call asks the
 * coordinator to resetBackendProcessing and returns Unit.
 */
package me.didit.sdk.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda
import me.didit.sdk.ui.flow.VerificationCoordinator

internal class VerificationFlowKt_VerificationFlow_5_1_1_16_3(
    private val coordinator: VerificationCoordinator,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        coordinator.resetBackendProcessing()
    }
}
