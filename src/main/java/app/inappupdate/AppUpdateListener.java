/*
 * A single Function1 whose behaviour is picked by kind, with first and second holding the values
 * captured for that kind. Kind 0 receives an AppUpdateInfo and may start the Play in-app update
 * flow for the captured plugin and activity. Any other kind treats first as a RegistryHandle and
 * removes the captured RegistryEntry from its registry, using the argument only as a Throwable
 * cast. Both paths return Unit.
 */
package app.inappupdate;

import android.app.Activity;
import android.content.IntentSender;
import android.util.Log;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateOptions;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import registry.RegistryEntry;
import registry.RegistryHandle;

public final class AppUpdateListener implements Function1 {
    /**
     * Branch selector for invoke: 0 runs the update check, every other value runs the registry
     * removal.
     */
    public final int kind;
    public final Object first;
    public final Object second;

    public AppUpdateListener(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.kind) {
            case 0:
                InAppUpdatePlugin plugin = (InAppUpdatePlugin) this.first;
                Activity activity = (Activity) this.second;
                AppUpdateInfo appUpdateInfo = (AppUpdateInfo) value;
                // The flow starts only when availability reports 3 and the plugin's updateType is
                // 1; otherwise invoke just returns Unit.
                if (appUpdateInfo.updateAvailability() == 3) {
                    Integer updateType = plugin.updateType;
                    // A null updateType skips the flow, as does any value other than 1.
                    if (updateType != null && updateType.intValue() == 1) {
                        try {
                            AppUpdateManager appUpdateManager = plugin.appUpdateManager;
                            // Without a manager nothing is started and no error is raised.
                            if (appUpdateManager != null) {
                                // 1276 is the request code the activity receives back for this flow
                                appUpdateManager.startUpdateFlowForResult(appUpdateInfo, activity, AppUpdateOptions.defaultOptions(1), 1276);
                            }
                        } catch (IntentSender.SendIntentException exception) {
                            // A failed launch is only logged, so the caller still gets Unit and
                            // sees no exception.
                            Log.e("in_app_update", "Could not start update flow", exception);
                        }
                    }
                }
                return Unit.INSTANCE;
            default:
                Throwable throwable = (Throwable) value;
                RegistryHandle handle = (RegistryHandle) this.first;
                // Removes the entry from the handle's registry; the Throwable cast above is the
                // only use of the argument.
                handle.registry.remove((RegistryEntry) this.second);
                return Unit.INSTANCE;
        }
    }
}
