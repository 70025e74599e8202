/*
 * Static defaults: a provider value built from ColorsDefault.INSTANCE, and the default selection
 * colors.
 */
package app.flow2;

import app.graphics.ColorValue;
import app.graphics.Colors;

public abstract class SelectionColorsDefaults {
    public static final androidx.compose.runtime.Q_2 colorProvider = new androidx.compose.runtime.Q_2(ColorsDefault.INSTANCE);
    public static final SelectionColors defaultSelectionColors;

    static {
        long j = Colors.fromArgb(4282550004L);
        // The background reuses the handle color at 40% alpha.
        defaultSelectionColors = new SelectionColors(j, ColorValue.withAlpha(j, 0.4f));
    }
}
