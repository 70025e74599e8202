/*
 * Encodes values for saving, with the branch picked by kind. Kind 0 writes a locale as its
 * language tag. Kind 1 flattens a ParsedValue into a fixed fourteen-item list, running each field
 * through its matching shared codec. Any other kind hands a CancellationSignal and a Function0 to
 * a static helper of CreatePublicKeyCredentialController.
 */
package app.codec;

import android.os.CancellationSignal;

import androidx.credentials.playservices.controllers.identitycredentials.createpublickeycredential.CreatePublicKeyCredentialController;

import graphics.ColorValue;
import graphics.TextStyle;

import intl.LocaleHolder;
import intl.TextAlign;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import saveable.CodecContext;

import style.Padding;

import units.InstantValue;

public final class LocaleDispatch implements Function2 {
  public final int kind;

  public LocaleDispatch(int kind) {
    this.kind = kind;
  }

  @Override
  public final Object invoke(Object p1, Object p2) {
    CodecContext context;
    switch (this.kind) {
      case 0: {
        context = (CodecContext)p1;
        String tag = ((LocaleHolder)p2).locale.toLanguageTag();
        return tag;
      }
      case 1: {
        context = (CodecContext)p1;
        ParsedValue value = (ParsedValue)p2;
        // Color, size and background are wrapped in value types so that they can pass through
        // timeCodec and instantCodec.
        ColorValue color = new ColorValue(value.colorSource.color());
        InstantValue size = new InstantValue(value.size);
        Padding padding = value.padding;
        Padding defaultPadding = Padding.DEFAULT;
        TextAlign align = value.align;
        TextAlign defaultAlign = TextAlign.DEFAULT;
        ColorValue background = new ColorValue(value.background);
        TextStyle textStyle = value.style;
        TextStyle defaultStyle = TextStyle.DEFAULT;
        // Positions are fixed: 0 color, 1 size, 2 padding, 3 mode, 4 variant, 5 the constant -1, 6
        // settings, 7 secondary size, 8 text, 9 range, 10 align, 11 background, 12 duration and 13
        // style. Mode, variant and settings are stored raw, and a color or background ColorValue
        // of 16 is saved as false through timeCodec.
        return kotlin.collections.E_2.f(new Object[]{Codecs.encodeNonNull(color, Codecs.timeCodec, context), Codecs.encodeNonNull(size, Codecs.instantCodec, context), Codecs.encodeNonNull(padding, Codecs.offsetCodec, context), value.mode, value.variant, -1, value.settings, Codecs.encodeNonNull(new InstantValue(value.secondarySize), Codecs.instantCodec, context), Codecs.encodeNonNull(value.text, Codecs.textCodec, context), Codecs.encodeNonNull(value.range, Codecs.rangeCodec, context), Codecs.encodeNonNull(align, Codecs.alignCodec, context), Codecs.encodeNonNull(background, Codecs.timeCodec, context), Codecs.encodeNonNull(value.duration, Codecs.durationCodec, context), Codecs.encodeNonNull(textStyle, Codecs.styleCodec, context)});
      }
      default: {
        return CreatePublicKeyCredentialController.$r8$lambda$tYbf8Lmz5Gwdn2OkpxSCygD_a34((CancellationSignal)p1,
                (Function0)p2);
      }
    }
  }
}
