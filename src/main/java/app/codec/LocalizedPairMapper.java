/*
 * Encodes a ParsedHolder as a two-item list holding its value first and then a new EmptyValue,
 * whatever the context.
 */
package app.codec;

import kotlin.jvm.functions.Function2;

import saveable.CodecContext;

import saver.FunctionCodec;

public final class LocalizedPairMapper implements Function2 {
  @Override
  public final Object invoke(Object p1, Object p2) {
    CodecContext context = (CodecContext)p1;
    Object[] items = new Object[2];
    items[0] = ((ParsedHolder)p2).value;
    FunctionCodec unusedCodec = Codecs.fontCodec;
    items[1] = new EmptyValue();
    return kotlin.collections.E_2.f(items);
  }
}
