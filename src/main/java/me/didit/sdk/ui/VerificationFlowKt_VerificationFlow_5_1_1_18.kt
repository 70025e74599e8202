/*
 * Suspend block that starts the KYB step and binds KybCoordinator callbacks to the
 * VerificationCoordinator. invoke makes a fresh copy through create and runs invokeSuspend
 * directly, and that body finishes without suspending. The captured step and the shared
 * DiditSdk.sessionStepData are passed to start first. After that, completions go to
 * handleStepComplete, responses go to handleStepResponse, and step changes go to
 * handleKybStepChanged.
 */
package me.didit.sdk.ui

import continuations.Continuation2
import coroutines.DebugMetadata
import app.coroutines.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope
import me.didit.sdk.DiditSdk
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.flow.VerificationCoordinator
import support.throwIfFailure

@DebugMetadata(c = "me.didit.sdk.ui.VerificationFlowKt$VerificationFlow$5$1$1$18", f = "VerificationFlow.kt", l = [], m = "invokeSuspend")
internal class VerificationFlowKt_VerificationFlow_5_1_1_18(
    private val kybCoordinator: KybCoordinator,
    private val step: SessionCurrentStep,
    private val coordinator: VerificationCoordinator,
    completion: Continuation2<VerificationFlowKt_VerificationFlow_5_1_1_18>?,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation2<Unit>, Any?> {
    /**
     * The step captured at creation is carried into the copy, so every launch starts KYB with that
     * same step value.
     */
    override fun create(value: Any?, completion: Continuation2<*>): Continuation2<Unit> {
        return VerificationFlowKt_VerificationFlow_5_1_1_18(kybCoordinator, step, coordinator, completion as Continuation2<VerificationFlowKt_VerificationFlow_5_1_1_18>)
    }

    override fun invoke(scope: CoroutineScope, completion: Continuation2<Unit>): Any? {
        return (create(scope, completion) as VerificationFlowKt_VerificationFlow_5_1_1_18).invokeSuspend(Unit)
    }

    override fun invokeSuspend(o: Any?): Any? {
        throwIfFailure(o)
        // Handlers are assigned only after start returns, so any callback start fires
        // synchronously reaches the earlier handler values instead of these.
        kybCoordinator.start(step, DiditSdk.sessionStepData)
        kybCoordinator.onComplete = VerificationFlowKt_VerificationFlow_5_1_1_18_1(coordinator)
        kybCoordinator.onResponse = VerificationFlowKt_VerificationFlow_5_1_1_18_2(coordinator)
        kybCoordinator.onStepChanged = VerificationFlowKt_VerificationFlow_5_1_1_18_3(coordinator)
        return Unit
    }
}
