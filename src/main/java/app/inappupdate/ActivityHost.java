/*
 * Supplies the current Activity and accepts an InAppUpdatePlugin as a listener.
 */
package app.inappupdate;

import android.app.Activity;

public interface ActivityHost {

    Activity getActivity();

    void registerListener(InAppUpdatePlugin listener);
}
