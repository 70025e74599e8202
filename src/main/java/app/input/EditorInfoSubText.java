/*
 * Records the given text as the editor's initial surrounding text, with its start offset in the
 * full text fixed at 0.
 */
package app.input;

import android.view.inputmethod.EditorInfo;

public abstract class EditorInfoSubText {
    public static void setInitialSurroundingSubText(EditorInfo editorInfo, CharSequence charSequence) {
        editorInfo.setInitialSurroundingSubText(charSequence, 0);
    }
}
