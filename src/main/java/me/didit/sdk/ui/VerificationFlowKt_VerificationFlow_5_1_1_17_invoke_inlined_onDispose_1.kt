/*
 * DisposableEffectResult holding one FaceCoordinator; Compose calls dispose once per effect run,
 * and that call disposes the coordinator.
 */
package me.didit.sdk.ui

import androidx.compose.runtime.DisposableEffectResult
import me.didit.sdk.features.face.FaceCoordinator

class VerificationFlowKt_VerificationFlow_5_1_1_17_invoke_inlined_onDispose_1(
    private val faceCoordinatorInlined: FaceCoordinator,
) : DisposableEffectResult {
    override fun dispose() {
        faceCoordinatorInlined.dispose()
    }
}
