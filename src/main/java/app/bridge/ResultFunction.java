/*
 * Function1 that packs several unrelated one-argument callbacks. invoke casts target and param
 * according to kind and either returns Unit after a side effect or returns the forwarded call's
 * own result. Kinds 0 to 3 have branches; every other kind treats target as a Function1 and param
 * as a Throwable.
 */
package app.bridge;

import app.registry.CameraRegistry;
import app.registry.RegistryCache;
import app.registry.RegistryOwner;

import app.ui.node.Releasable;

import app.ui.state.StateSink;

import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.playservices.controllers.identitycredentials.createpublickeycredential.CreatePublicKeyCredentialController;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.Z_2;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.internal.ExceptionsConstructorKt;

// Single-argument function selected by kind.
public final class ResultFunction implements Function1 {

    public final Object target;

    public final int kind;

    public ResultFunction(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }


    @Override
    public final Object invoke(Object param) {
        switch (kind) {
            case 0: {
                BarcodeScanner2 scanner = (BarcodeScanner2) target;
                Pair[] pairs = new Pair[2];
                Integer state = (Integer) param;
                // Unboxing throws NullPointerException for a null state before anything is sent.
                state.intValue();
                BarcodeSink sink = scanner.sink;
                // The event carries the name torchState, with the new state as its data.
                pairs[0] = new Pair<>("name", "torchState");
                pairs[1] = new Pair<>("data", state);
                sink.send(Z_2.g(pairs));
                return Unit.INSTANCE;
            }
            case 1: {
                RegistryCache provider = (RegistryCache) target;
                CameraRegistry request = (CameraRegistry) param;
                RegistryOwner owner = request.owner;
                int left = request.left;
                int top = request.top;
                Object extra = request.extra;
                // Resolves a copy of the request whose first constructor argument is null while
                // owner, left, top and extra are kept; the result is the resolved entry's
                // getValue().
                return provider.resolve(new CameraRegistry(null, owner, left, top, extra)).getValue();
            }
            case 2: {
                StateSink stateSink = (StateSink) target;
                // Releasable values have release(4) called on them before the sink sees them;
                // other values go to the sink untouched.
                if (param instanceof Releasable) {
                    ((Releasable) param).release(4);
                }
                stateSink.accept(param);
                return Unit.INSTANCE;
            }
            case 3: {
                // Unlike kinds 0 and 2, this branch and the default return the forwarded call's
                // result instead of Unit.
                return CreatePublicKeyCredentialController.$r8$lambda$TIoKY2xikd5hwSIbqw_Kayv1nqw(
                        (CreatePublicKeyCredentialController) target, (CreateCredentialException) param);
            }
            default: {
                return ExceptionsConstructorKt.e((Function1) target, (Throwable) param);
            }
        }
    }
}
