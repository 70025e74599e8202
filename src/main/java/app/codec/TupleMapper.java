/*
 * Encodes grouped values into lists. Kind 0 writes a TaggedList as its tag followed by its items
 * saved with boxCodec. Any other kind saves each entry of a List through colorCodec into a new
 * list of the same length.
 */
package app.codec;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function2;

import saveable.CodecContext;

public final class TupleMapper implements Function2 {
  public final int kind;

  public TupleMapper(int kind) {
    this.kind = kind;
  }

  @Override
  public final Object invoke(Object context, Object value) {
    CodecContext codecContext;
    switch (this.kind) {
      case 0 -> {
        codecContext = (CodecContext) context;
        TaggedList pair = (TaggedList) value;
        Object typeKey = pair.tag;
        Object valueField = pair.items;
        return kotlin.collections.E_2.f(new Object[]{
                typeKey,
                Codecs.encodeNonNull(
                        valueField,
                        Codecs.boxCodec,
                        codecContext
                )
        });
      }

      default -> {
        codecContext = (CodecContext) context;
        List list = (List) value;
        // Capacity equals the input size and n is read once, so the output keeps the input's order
        // and length, and an empty list yields an empty ArrayList.
        ArrayList result = new ArrayList<>(
                list.size()
        );
        int i = 0;
        int n = list.size();

        while(i < n) {
          // Each element is cast to ListEntry, so any other element type throws
          // ClassCastException, while a null entry is saved as false.
          result.add(
                  Codecs.encodeNonNull(
                          (ListEntry) list.get(i),
                          Codecs.colorCodec,
                          codecContext
                  )
          );
          ++i;
        }

        return result;
      }
    }
  }
}
