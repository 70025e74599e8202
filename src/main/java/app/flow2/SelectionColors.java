/*
 * Immutable pair of packed colors, one for selection handles and one for the selection background,
 * with value equality and a readable string form.
 */
package app.flow2;

import app.api.Token;
import app.api.Tokens;
import app.graphics.ColorValue;
import app.text.HashCombiner;

public final class SelectionColors {
    public final long backgroundColor;
    public final long handleColor;

    /**
     * The argument order is handle color first, then background color.
     */
    public SelectionColors(long j, long j2) {
        this.handleColor = j;
        this.backgroundColor = j2;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SelectionColors)) {
            return false;
        }
        SelectionColors selectionColors = (SelectionColors) obj;
        // Colors are compared through ColorValue.sameColor rather than by raw long equality.
        return ColorValue.sameColor(this.handleColor, selectionColors.handleColor) && ColorValue.sameColor(this.backgroundColor, selectionColors.backgroundColor);
    }

    @Override
    public final int hashCode() {
        int seed = ColorValue.hashSeed;
        Token token = Tokens.DEFAULT;
        // The hash is 31 times the handle color's hash plus the background color's hash, covering
        // the same two fields that equals compares.
        int i = Long.hashCode(this.handleColor) * 31;
        return Long.hashCode(this.backgroundColor) + i;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("SelectionColors(selectionHandleColor=");
        // appendColor writes the handle color and then the separator, before the background color
        // is appended.
        HashCombiner.appendColor(this.handleColor, ", selectionBackgroundColor=", sb);
        return sb.append((Object) ColorValue.describe(this.backgroundColor)).append(')').toString();
    }
}
