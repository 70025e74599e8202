/*
 * Holds a shared DefaultHolder singleton, a LayoutNodeApplier constant built from three nulls, and
 * a mutable static applier slot.
 */
package app.coroutines;

import app.core.LayoutNodeApplier;

import org.jetbrains.annotations.NotNull;

public final class DefaultHolder {

    @NotNull
    public static final DefaultHolder instance = new DefaultHolder();
    public static final LayoutNodeApplier emptyValue = new LayoutNodeApplier(null, null, null);
    public static LayoutNodeApplier cache;
}
