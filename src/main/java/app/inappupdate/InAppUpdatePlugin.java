package app.inappupdate;

import com.google.android.play.core.appupdate.AppUpdateManager;

/**
 * The in-app update plugin's state that its listeners read: the update type the app asked for
 * (1 immediate) and the Play update manager it checks with; both unset until the app asks.
 */
public final class InAppUpdatePlugin {
    public Integer updateType;
    public AppUpdateManager appUpdateManager;
}
