/*
 * Encodes value types, with the branch picked by kind. Kind 0 saves a TimeRange as its start and
 * end through instantCodec. Kind 1 saves a PackedSize as two floats. Kind 2 hands a
 * CancellationSignal and a Function0 to a static helper of
 * CredentialProviderGetSignInIntentController. Any other kind passes a ThreadContextElement and a
 * context element to ThreadContextKt.c.
 */
package app.codec;

import android.os.CancellationSignal;

import androidx.credentials.playservices.controllers.identityauth.getsigninintent.CredentialProviderGetSignInIntentController;

import geometry.PackedSize;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.ThreadContextElement;
import kotlinx.coroutines.internal.ThreadContextKt;

import saveable.CodecContext;

import text.TimeRange;

import units.InstantValue;

public final class ValueMapper implements Function2 {
  public final int kind;

  public ValueMapper(int kind) {
    this.kind = kind;
  }

  @Override
  public final Object invoke(Object p1, Object p2) {
    CodecContext context;
    switch (this.kind) {
      case 0 -> {
        context = (CodecContext) p1;
        TimeRange range = (TimeRange) p2;
        // Both ends are wrapped in InstantValue so they share the instantCodec encoding, and a
        // null encoding of either end becomes false.
        return kotlin.collections.E_2.f(
                new Object[]{
                        Codecs.encodeNonNull(
                                new InstantValue(
                                        range.start
                                ),
                                Codecs.instantCodec,
                                context
                        ),
                        Codecs.encodeNonNull(
                                new InstantValue(
                                        range.end
                                ),
                                Codecs.instantCodec,
                                context
                        )
                }
        );
      }

      case 1 -> {
        context = (CodecContext) p1;
        PackedSize pair = (PackedSize) p2;
        // the marker value is saved as false
        if (pair != null && PackedSize.equalsPacked(
                pair.packed,
                9205357640488583168L
        )) {
          return false;
        } else {
          // The high 32 bits hold the first float and the low 32 bits the second, each read back
          // as raw float bits. For example, packed 0x3F80000040000000 gives high 0x3F800000 = 1.0f
          // and low 0x40000000 = 2.0f, which is saved as [1.0, 2.0].
          int packed = (int) (pair.packed >> 32 & 0xFFFFFFFFL);
          int packed2 = (int) (pair.packed & 0xFFFFFFFFL);
          return kotlin.collections.E_2.f(
                  new Float[]{
                          Float.intBitsToFloat(packed),
                          Float.intBitsToFloat(packed2)
                  }
          );
        }
      }

      case 2 -> {
        android.os.CancellationSignal c = (CancellationSignal) p1;
        Function0 fun0 = (Function0) p2;
        return CredentialProviderGetSignInIntentController.$r8$lambda$QAXEu4vtBxNBX57LzdN07tc4wAE(
                c,
                fun0
        );
      }

      default -> {
        kotlinx.coroutines.ThreadContextElement threadContextElement = (ThreadContextElement) p1;
        CoroutineContext.Element element = (CoroutineContext.Element) p2;
        return ThreadContextKt.c(
                threadContextElement,
                element
        );
      }
    }
  }
}
