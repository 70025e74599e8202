/*
 * Encodes a ColorValue for timeCodec, turning its raw long into a color through ColorConverter.
 */
package app.codec;

import graphics.ColorConverter;
import graphics.ColorValue;

import kotlin.jvm.functions.Function2;

import saveable.CodecContext;

public final class OptionalLongMapper implements Function2 {
    /**
     * The mapper keeps no state, so this one shared object serves every call.
     */
    public static final OptionalLongMapper instance = new OptionalLongMapper();

    @Override
    public final Object invoke(Object p1, Object p2) {
        CodecContext context = (CodecContext)p1;
        long value = ((ColorValue)p2).value;
        // 16 is saved as false, like a missing value
        if (value == 16L) {
            return false;
        }
        return ColorConverter.toColor(value);
    }
}
