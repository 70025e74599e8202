/*
 * A suspend-lambda state machine that wraps one error in SDKError and emits it to the owning
 * AuthSessionHandler's mutableEventFlow. create copies owner and error into a fresh instance for
 * each start, and invoke runs it. invokeSuspend then advances by label: label 0 emits and may
 * suspend, and label 1 is the resume after a suspended emit.
 */
package app.auth.session

import com.valtatix.android.internal.common.model.SDKError
import continuation.ContinuationRef
import intrinsics.CoroutineState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import loaders.ResultChecks
import suspending.SuspendBody

class SdkErrorEmitter(
    @JvmField val owner: AuthSessionHandler,
    @JvmField val error: Throwable,
    completion: ContinuationRef?
) : SuspendBody(2, completion),
    Function2<CoroutineScope?, ContinuationRef?, Any?> {

    /**
     * 0 means not started. It is set to 1 before emit, so a resume after suspension skips the emit
     * and only checks the result.
     */
    @JvmField
    var label = 0

    public override fun create(obj: Any?, completion: ContinuationRef?): ContinuationRef {
        return SdkErrorEmitter(this.owner, this.error, completion)
    }

    public override fun invoke(
        p1: CoroutineScope?, p2: ContinuationRef?
    ): Any? {
        return (this.create(p1 as Any?, p2) as SdkErrorEmitter).invokeSuspend(
            Unit
        )
    }

    public override fun invokeSuspend(obj: Any?): Any? {
        val suspended = CoroutineState.COROUTINE_SUSPENDED
        val label = this.label
        if (label == 0) {
            ResultChecks.throwOnFailure(obj)
            val mutableEventFlow: MutableSharedFlow<Any?> = this.owner.mutableEventFlow
            val sdkError = SDKError(this.error)
            this.label = 1
            if (mutableEventFlow.emit(sdkError, this) == suspended) {
                return suspended
            }
        } else if (label != 1) {
            // Any other label means the coroutine was resumed without ever being started.
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        } else {
            ResultChecks.throwOnFailure(obj)
        }
        return Unit
    }
}
