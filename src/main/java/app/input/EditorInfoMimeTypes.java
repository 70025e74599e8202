/*
 * Writes the accepted content MIME types straight into the EditorInfo field, replacing any earlier
 * array.
 */
package app.input;

import android.view.inputmethod.EditorInfo;

public abstract class EditorInfoMimeTypes {
    public static void setContentMimeTypes(EditorInfo editorInfo, String[] mimeTypes) {
        editorInfo.contentMimeTypes = mimeTypes;
    }
}
