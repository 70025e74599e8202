/*
 * A single Function1 class that dispatches on kind to four different callbacks, all of which share
 * the one target field.
 */
package app.util;

import app.api.ApiMessage;

import com.google.android.gms.tasks.CancellationTokenSource;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugins.googlesignin.GoogleSignInApi;

import java.lang.reflect.Constructor;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.internal.ExceptionsConstructorKt;
import kotlinx.coroutines.tasks.TasksKt;

public final class CompletionHandler implements Function1 {
    public final int kind;
    public final Object target;

    @Override
    public final Object invoke(Object obj) {
        // Kind 0 appends the argument to the target queue's pending deque and returns Unit. Kinds
        // 1 and 2 pass the target and the cast argument to their helpers. Any other kind uses the
        // token-source helper.
        switch (this.kind) {
            case 0:
                ((ProcessingQueue) this.target).pending.addLast(obj);
                return Unit.INSTANCE;
            case 1:
                return GoogleSignInApi.Companion.j((BasicMessageChannel.Reply) this.target, (ApiMessage) obj);
            case 2:
                return ExceptionsConstructorKt.f((Constructor) this.target, (Throwable) obj);
            default:
                return TasksKt.b((CancellationTokenSource) this.target, (Throwable) obj);
        }
    }

    /**
     * The target's type must match kind, because invoke casts it without checking.
     */
    public CompletionHandler(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }
}
