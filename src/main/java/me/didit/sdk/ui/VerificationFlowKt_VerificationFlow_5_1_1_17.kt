/*
 * Compose DisposableEffect body for face capture: entering the effect does no work. It only
 * returns a result object whose dispose releases the captured FaceCoordinator when the effect
 * leaves composition or its keys change.
 */
package me.didit.sdk.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda
import me.didit.sdk.features.face.FaceCoordinator

internal class VerificationFlowKt_VerificationFlow_5_1_1_17(
    private val faceCoordinator: FaceCoordinator,
) : Lambda<DisposableEffectResult>(1), Function1<DisposableEffectScope, DisposableEffectResult> {
    override fun invoke(DisposableEffectScope: DisposableEffectScope): DisposableEffectResult {
        return VerificationFlowKt_VerificationFlow_5_1_1_17_invoke_inlined_onDispose_1(faceCoordinator)
    }
}
