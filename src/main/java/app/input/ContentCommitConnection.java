/*
 * Wraps an input connection so that committed IME content is first offered to a
 * CallbackDispatcher, and reaches the wrapped connection only when the dispatcher returns false.
 */
package app.input;

import android.os.Build;
import android.os.Bundle;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

import app.camera.capture.DelegateWrapper;

public final class ContentCommitConnection extends InputConnectionWrapper {
    public final CallbackDispatcher dispatcher;

    public ContentCommitConnection(InputConnection inputConnection, CallbackDispatcher callbackDispatcher) {
        // Passing false makes the wrapper non-mutable, so its target cannot be swapped later with
        // setTarget.
        super(inputConnection, false);
        this.dispatcher = callbackDispatcher;
    }

    @Override
    public final boolean commitContent(InputContentInfo inputContentInfo, int i, Bundle bundle) {
        DelegateWrapper contentInfo = null;
        // Below API 25, or with null info, the dispatcher receives a null wrapper.
        if (inputContentInfo != null && Build.VERSION.SDK_INT >= 25) {
            contentInfo = new DelegateWrapper(new PlatformContentInfo(inputContentInfo));
        }
        return this.dispatcher.onCommitContent(contentInfo, i, bundle) || super.commitContent(inputContentInfo, i, bundle);
    }
}
