/*
 * Passes the enabled flag straight to the EditorInfo stylus handwriting setter.
 */
package app.input;

import android.view.inputmethod.EditorInfo;

public abstract class EditorInfoStylus {
    public static void setStylusHandwriting(EditorInfo editorInfo, boolean enabled) {
        editorInfo.setStylusHandwritingEnabled(enabled);
    }
}
