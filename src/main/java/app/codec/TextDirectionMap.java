/*
 * Maps each ResolvedTextDirection ordinal to a case number, Ltr 1 and Rtl 2, leaving 0 for any
 * other; the NoSuchFieldError of a missing constant is ignored.
 */
package app.codec;

import androidx.compose.ui.text.style.ResolvedTextDirection;

public abstract class TextDirectionMap {
    public static final int[] $SwitchMap$text$TextDirection;

    static {
        int[] ordinals = new int[ResolvedTextDirection.values().length];
        try {
            ordinals[ResolvedTextDirection.Ltr.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[ResolvedTextDirection.Rtl.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$text$TextDirection = ordinals;
    }
}
