/*
 * Handle size constants, with width and height both 25, plus a semantics key named
 * SelectionHandleInfo.
 */
package app.flow2;

import app.semantics.ChannelAction;

public abstract class SelectionHandleDefaults {
    public static final float handleWidth = 25;
    public static final float handleHeight = handleWidth;
    public static final ChannelAction tag = new ChannelAction("SelectionHandleInfo");
}
