/*
 * Suspend block that, once launched in a coroutine scope, wires a DocumentAiUploadManager so its
 * completion callback forwards the next session step to the VerificationCoordinator. Each invoke
 * builds a fresh instance through create and runs invokeSuspend at once. That body sets the
 * callback and returns Unit without ever suspending, so the wiring is in place as soon as the
 * launch runs.
 */
package me.didit.sdk.ui

import continuations.Continuation2
import coroutines.DebugMetadata
import app.coroutines.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope
import me.didit.sdk.features.documentai.DocumentAiUploadManager
import me.didit.sdk.ui.flow.VerificationCoordinator
import support.throwIfFailure

@DebugMetadata(c = "me.didit.sdk.ui.VerificationFlowKt$VerificationFlow$5$1$1$13", f = "VerificationFlow.kt", l = [], m = "invokeSuspend")
internal class VerificationFlowKt_VerificationFlow_5_1_1_13(
    private val documentAiUploadManager: DocumentAiUploadManager,
    private val coordinator: VerificationCoordinator,
    completion: Continuation2<VerificationFlowKt_VerificationFlow_5_1_1_13>?,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation2<Unit>, Any?> {
    /**
     * Copies both captured references into a new instance bound to the given completion; the scope
     * value passed in is not stored.
     */
    override fun create(value: Any?, completion: Continuation2<*>): Continuation2<Unit> {
        return VerificationFlowKt_VerificationFlow_5_1_1_13(documentAiUploadManager, coordinator, completion as Continuation2<VerificationFlowKt_VerificationFlow_5_1_1_13>)
    }

    override fun invoke(scope: CoroutineScope, completion: Continuation2<Unit>): Any? {
        return (create(scope, completion) as VerificationFlowKt_VerificationFlow_5_1_1_13).invokeSuspend(Unit)
    }

    override fun invokeSuspend(o: Any?): Any? {
        throwIfFailure(o)
        // Assignment replaces any earlier onComplete, so completions reach only the coordinator
        // captured by the most recently run block.
        documentAiUploadManager.onComplete = VerificationFlowKt_VerificationFlow_5_1_1_13_1(coordinator)
        return Unit
    }
}
