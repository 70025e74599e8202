/*
 * Coroutine body that calls the owner ActionRunner's action once and completes with Unit, without
 * suspending.
 */
package app.util;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import app.continuation.Continuation;
import app.coroutines.SuspendLambda;
import app.intrinsics.CoroutineSingletons;
import app.support.MultiWordMath;

public final class QueueDrainer extends SuspendLambda implements Function2 {
    public final ActionRunner owner;

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // Each create builds a new instance bound to the same runner; the scope argument is not
        // kept.
        return new QueueDrainer(this.owner, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((QueueDrainer) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSuspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failed resume value is rethrown before the action runs.
        MultiWordMath.throwIfFailure(obj);
        this.owner.action.invoke();
        return Unit.INSTANCE;
    }

    public QueueDrainer(ActionRunner runner, Continuation continuation) {
        super(2, continuation);
        this.owner = runner;
    }
}
