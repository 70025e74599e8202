/*
 * Runs one of three two-argument actions picked by kind. Kind 0 unwraps a ValueHolder during
 * encoding. Kind 1 hands a CancellationSignal and a Function0 to a static helper of
 * CredentialProviderBeginSignInController. Any other kind passes both arguments to
 * ConcurrentWeakMap.b.
 */
package app.codec;

import android.os.CancellationSignal;

import androidx.credentials.playservices.controllers.identityauth.beginsignin.CredentialProviderBeginSignInController;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.debug.internal.ConcurrentWeakMap;

import saveable.CodecContext;

import text.ValueHolder;

public final class ControllerDispatch implements Function2 {
  public final int kind;

  public ControllerDispatch(int kind) {
    this.kind = kind;
  }

  @Override
  public final Object invoke(Object p1, Object p2) {
    switch (this.kind) {
      case 0: {
        CodecContext context = (CodecContext)p1;
        Object value = ((ValueHolder)p2).value;
        return value;
      }
      case 1: {
        return CredentialProviderBeginSignInController.$r8$lambda$yDFkb80k0YyfTzmOhBbyapDaNhs((CancellationSignal)p1,
                (Function0)p2);
      }
      default: {
        return ConcurrentWeakMap.b(p1, p2);
      }
    }
  }
}
