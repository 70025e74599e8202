/*
 * Maps each Handle ordinal to a case number: Cursor to 1, SelectionStart to 2, SelectionEnd to 3,
 * and every other ordinal to 0.
 */
package app.flow2;

import app.compose.layout.Handle;

public abstract class SelectionTypeOrdinalMap {
    public static final int[] WhenMappings;

    static {
        int[] iArr = new int[Handle.values().length];
        // Each assignment is guarded, so a missing enum constant leaves its slot at 0 instead of
        // failing class initialization.
        try {
            iArr[Handle.Cursor.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            iArr[Handle.SelectionStart.ordinal()] = 2;
        } catch (NoSuchFieldError unused) {
        }
        try {
            iArr[Handle.SelectionEnd.ordinal()] = 3;
        } catch (NoSuchFieldError unused) {
        }
        WhenMappings = iArr;
    }
}
