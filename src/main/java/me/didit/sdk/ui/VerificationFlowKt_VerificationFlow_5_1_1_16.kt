/*
 * Suspend block that starts face capture and then connects the FaceCoordinator's callbacks to the
 * VerificationCoordinator. Each invoke creates a new instance through create and runs
 * invokeSuspend immediately, and the body never suspends. start receives the shared
 * DiditSdk.sessionStepData before the three callbacks are assigned. Completions then go to
 * handleStepComplete, responses to handleStepResponse, and an active-liveness reset to
 * resetBackendProcessing.
 */
package me.didit.sdk.ui

import continuations.Continuation2
import coroutines.DebugMetadata
import app.coroutines.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope
import me.didit.sdk.DiditSdk
import me.didit.sdk.features.face.FaceCoordinator
import me.didit.sdk.ui.flow.VerificationCoordinator
import support.throwIfFailure

@DebugMetadata(c = "me.didit.sdk.ui.VerificationFlowKt$VerificationFlow$5$1$1$16", f = "VerificationFlow.kt", l = [], m = "invokeSuspend")
internal class VerificationFlowKt_VerificationFlow_5_1_1_16(
    private val faceCoordinator: FaceCoordinator,
    private val coordinator: VerificationCoordinator,
    completion: Continuation2<VerificationFlowKt_VerificationFlow_5_1_1_16>?,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation2<Unit>, Any?> {
    /**
     * The copy carries both coordinators, so every launch wires the same pair of objects.
     */
    override fun create(value: Any?, completion: Continuation2<*>): Continuation2<Unit> {
        return VerificationFlowKt_VerificationFlow_5_1_1_16(faceCoordinator, coordinator, completion as Continuation2<VerificationFlowKt_VerificationFlow_5_1_1_16>)
    }

    override fun invoke(scope: CoroutineScope, completion: Continuation2<Unit>): Any? {
        return (create(scope, completion) as VerificationFlowKt_VerificationFlow_5_1_1_16).invokeSuspend(Unit)
    }

    override fun invokeSuspend(o: Any?): Any? {
        throwIfFailure(o)
        // Handlers are assigned only after start returns, so anything start reports synchronously
        // goes to whatever handlers were set before this block.
        faceCoordinator.start(DiditSdk.sessionStepData)
        faceCoordinator.onComplete = VerificationFlowKt_VerificationFlow_5_1_1_16_1(coordinator)
        faceCoordinator.onResponse = VerificationFlowKt_VerificationFlow_5_1_1_16_2(coordinator)
        faceCoordinator.onActiveLivenessReset = VerificationFlowKt_VerificationFlow_5_1_1_16_3(coordinator)
        return Unit
    }
}
