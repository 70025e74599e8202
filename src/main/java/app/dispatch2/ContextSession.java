/*
 * E_2 subclass that only passes its Context to the superclass constructor.
 */
package app.dispatch2;

import android.content.Context;

public final class ContextSession extends E_2 {
    public ContextSession(Context context) {
        super(context);
    }
}
