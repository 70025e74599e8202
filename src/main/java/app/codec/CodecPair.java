/*
 * Adapts a Function2 encoder and a Function1 decoder to Codec, with encode passing the context
 * first and the value second.
 */
package app.codec;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import saveable.Codec;
import saveable.CodecContext;

public final class CodecPair implements Codec {
    public final Function2 encoder;
    public final Function1 decoder;
    public CodecPair(Function2 encoder, Function1 decoder) {
        this.encoder = encoder;
        this.decoder = decoder;
    }
    @Override
    public final Object encode(CodecContext context, Object value) {
        return encoder.invoke(context, value);
    }
    @Override
    public final Object decode(Object input) {
        return decoder.invoke(input);
    }
}
