/*
 * Packs many unrelated deferred actions into one Runnable: kind picks the branch, and target is
 * cast to the type that branch expects, so a mismatched pairing fails with ClassCastException only
 * when run. Most branches forward to a single call on the target. A few carry their own logic:
 * tracing an out-of-frame task, reposting a vsync callback, flagging a refresh before scheduling
 * it, recreating an activity through a reflective path on older releases, and checking an idle
 * timeout.
 */
package app.dispatch

import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.Handler
import android.os.Trace
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl
import androidx.credentials.playservices.controllers.identitycredentials.createpublickeycredential.CreatePublicKeyCredentialController
import camera.compat.CredentialCallback
import app.compat.RecreateLifecycleCallbacks
import app.compat.RecreateSupport
import app.frame.VsyncLoop
import app.host.HostTask
import app.idle.IdleState
import app.idle.IdleTracker
import app.io.ResourceHandle
import app.lifecycle.ScopeHolder
import app.lifecycle.SessionScopeHolder
import app.model.PendingAction
import app.node.DeferredTask
import app.refresh.RefreshTask
import com.appsflyer.AFLogger
import com.appsflyer.internal.AFg1hSDK
import com.appsflyer.internal.AFj1mSDK
import com.onesignal.core.internal.startup.StartupService
import java.lang.reflect.Method
import java.util.ArrayList
import kotlinx.coroutines.cancel

class MultiCaseRunnable(val target: Any?, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val owner = target as DeferredTask
                // The finally block ends the trace section even when invoke throws, which keeps
                // begin and end balanced on this thread.
                Trace.beginSection("AndroidOwner:outOfFrameExecutor")
                try {
                    owner.invoke()
                } finally {
                    Trace.endSection()
                }
            }
            1 -> (target as ScopeHolder).scope.cancel()
            2 -> (target as SessionScopeHolder).scope.cancel()
            3 -> StartupService.a(target as StartupService)
            4 -> {
                val callback = target as VsyncLoop
                // The loop object itself is registered as the next vsync callback on its own
                // choreographer.
                callback.choreographer.postVsyncCallback(callback)
            }
            5 -> (target as androidx.appcompat.widget.s1_2).c(false)
            6 -> CredentialProviderPlayServicesImpl.`$r8$lambda$Qhj5bSmYMsKY2IK3G30xvMhtcXQ`(target as CredentialCallback)
            7 -> CreatePublicKeyCredentialController.`$r8$lambda$6BTjUpmKVr3y_fTTYfRsim6m_5w`(target as CreatePublicKeyCredentialController)
            8 -> androidx.fragment.app.C0_2.a(4, target as ArrayList<*>)
            9 -> (target as ResourceHandle).close()
            10 -> AFLogger.a(target as Array<AFg1hSDK>)
            11 -> AFj1mSDK.c(target as AFj1mSDK)
            12 -> {
                val sensor = target as RefreshTask
                // The request flag is set first, so it is already true when schedule runs.
                sensor.requested = true
                sensor.schedule()
            }
            13 -> HostTask.execute(target as HostTask)
            14 -> (target as PendingAction).execute()
            15 -> {
                val activity = target as Activity
                // An activity that is already finishing is left as it is.
                if (!activity.isFinishing) {
                    val mainHandler: Handler = RecreateSupport.mainHandler
                    val scheduleMethod: Method? = RecreateSupport.relaunchMethod
                    // From API 28 the platform recreate is used directly. Below that, a plain
                    // recreate is used when, on 26 or 27, the relaunch method is missing, or when
                    // neither stop method was found.
                    if (Build.VERSION.SDK_INT >= 28) {
                        activity.recreate()
                    } else {
                        if ((Build.VERSION.SDK_INT == 26 || Build.VERSION.SDK_INT == 27) && scheduleMethod == null) { activity.recreate(); return }
                        if ((RecreateSupport.stopMethod == null) && (RecreateSupport.legacyStopMethod == null)) { activity.recreate(); return }
                        try {
                            // If the token or the activity thread read reflectively is null, the
                            // branch falls through to the plain recreate at the end.
                            val token = RecreateSupport.tokenField.get(activity)
                            if (token != null) {
                                val activityThread = RecreateSupport.mainThreadField.get(activity)
                                if (activityThread != null) {
                                    val app: Application = activity.application
                                    val callbacks = RecreateLifecycleCallbacks(activity)
                                    // The callbacks are registered before the relaunch, so they
                                    // are already in place when it happens.
                                    app.registerActivityLifecycleCallbacks(callbacks)
                                    mainHandler.post(androidx.recyclerview.widget.c_2(callbacks, token))
                                    try {
                                        if (Build.VERSION.SDK_INT == 26 || Build.VERSION.SDK_INT == 27) {
                                            // On 26 and 27 the relaunch is invoked reflectively
                                            // with the token. Below 26 this path still registers
                                            // the callbacks but then uses the plain recreate.
                                            scheduleMethod!!.invoke(activityThread, token, null, null, 0, false, null, null, false, false)
                                        } else {
                                            activity.recreate()
                                        }
                                    } catch (throwable: Throwable) {
                                        // On failure the cleanup task is posted and the error
                                        // rethrown. The outer catch absorbs it and a plain
                                        // recreate follows, so the callbacks are handled on both
                                        // paths.
                                        mainHandler.post(androidx.recyclerview.widget.d_2(app, callbacks))
                                        throw throwable
                                    }
                                    mainHandler.post(androidx.recyclerview.widget.d_2(app, callbacks))
                                    return
                                }
                            }
                        } catch (ignored: Throwable) {
                            // Falls back to a plain recreate below.
                        }
                        activity.recreate()
                    }
                }
            }
            else -> {
                val euid = target as IdleTracker
                // 300_000 ms is five minutes. Reaching it marks the host state as timed out and
                // restarts the counter. For example, 300_000 triggers the timeout and 299_999 does
                // not.
                if (euid.idleMillis >= 300_000L) {
                    (euid.host.target as IdleState).timedOut = true
                    euid.idleMillis = 0L
                }
            }
        }
    }
}
