package app.codec;

import text.TextDirection;

/**
 * Maps Ltr to 1 and Rtl to 2 for switch statements. Other ordinals stay 0.
 */
public abstract class TextDirectionMap {
    public static final int[] $SwitchMap$text$TextDirection;

    static {
        int[] ordinals = new int[TextDirection.values().length];
        try {
            ordinals[TextDirection.Ltr.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[TextDirection.Rtl.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$text$TextDirection = ordinals;
    }
}
