/*
 * Builds a table from each LinkType ordinal to a fixed case number, Paragraph 1 through String 7,
 * so that switches on LinkType can branch on stable integers.
 */
package app.codec;

public abstract class LinkTypeMap {
    public static final int[] $SwitchMap$codec$LinkType;

    static {
        // The array is sized by values(), so every ordinal has a slot, and any ordinal not set
        // below stays 0.
        int[] ordinals = new int[LinkType.values().length];
        // Each NoSuchFieldError is swallowed, so a missing constant leaves its slot at 0 instead
        // of failing class initialization.
        try {
            ordinals[LinkType.Paragraph.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[LinkType.Span.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[LinkType.VerbatimTts.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[LinkType.Url.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[LinkType.Link.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[LinkType.Clickable.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[LinkType.String.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$codec$LinkType = ordinals;
    }
}
