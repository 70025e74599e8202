/*
 * Coroutine body that takes one element and adds it to the owner's deque. It then adds every
 * element already waiting in the owner's channel, logs the deque and hands it to the owner's prune
 * callback. create copies the element into pending, and invoke builds a fresh instance and runs
 * it, so each call works on its own element while all calls share the owner's queue.
 */
package app.util;

import android.util.Log;

import kotlin.Unit;
import kotlin.collections.ArrayDeque;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.channels.ChannelResult;
import kotlinx.coroutines.channels.ReceiveChannel;

import app.continuation.Continuation;
import app.coroutines.SuspendLambda;
import app.intrinsics.CoroutineSingletons;
import app.support.MultiWordMath;

public final class PruningQueueCollector extends SuspendLambda implements Function2 {
    /**
     * The element given to create; it is queued ahead of anything drained from the channel.
     */
    public Object pending;
    public final PruningProcessingQueue processingQueue;

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        PruningQueueCollector pruningQueueCollector = new PruningQueueCollector(this.processingQueue, continuation);
        pruningQueueCollector.pending = obj;
        return pruningQueueCollector;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((PruningQueueCollector) create(obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSuspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failed resume value is rethrown before the queue is touched.
        MultiWordMath.throwIfFailure(obj);
        Object element = this.pending;
        PruningProcessingQueue owner = this.processingQueue;
        ArrayDeque queue = owner.queue;
        queue.addLast(element);
        ReceiveChannel receiveChannel = owner.channel;
        // Drain everything already waiting in the channel before pruning.
        for (Object received = receiveChannel.tryReceive_PtdJZtk(); ChannelResult.isSuccess_impl(received); received = receiveChannel.tryReceive_PtdJZtk()) {
            queue.addLast(ChannelResult.getOrThrow_impl(received));
        }
        Log.d("CXCP", "PruningProcessingQueue: Pruning " + queue);
        // onPrune receives the same deque object held in owner.queue, so any changes it makes stay
        // in the owner's queue.
        owner.onPrune.invoke(queue);
        return Unit.INSTANCE;
    }

    public PruningQueueCollector(PruningProcessingQueue pruningProcessingQueue, Continuation continuation) {
        super(2, continuation);
        this.processingQueue = pruningProcessingQueue;
    }
}
