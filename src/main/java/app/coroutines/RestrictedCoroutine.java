/*
 * Base continuation for coroutines with restricted suspension: the constructor rejects a parent
 * continuation whose context is not EmptyCoroutineContext, and getContext always reports
 * EmptyCoroutineContext.
 */
package app.coroutines;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import org.jetbrains.annotations.NotNull;

import continuation.Continuation2;

public abstract class RestrictedCoroutine extends BaseContinuation {
    public RestrictedCoroutine(Continuation2 continuation2) {
        super(continuation2);
        // A null continuation skips this check and is accepted.
        if (continuation2 != null && continuation2.getContext() != EmptyCoroutineContext.INSTANCE) {
            throw new IllegalArgumentException("Coroutines with restricted suspension must have EmptyCoroutineContext".toString());
        }
    }

    @Override
    @NotNull
    public CoroutineContext getContext() {
        return EmptyCoroutineContext.INSTANCE;
    }
}
