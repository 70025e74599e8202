/*
 * Runs one of fifteen actions on a single stored value, chosen by typeId; the value's type depends
 * on the branch, and a mismatch fails with ClassCastException. Several branches only forward to a
 * method of the value, such as quitting a HandlerThread, invoking a lambda, or executing a step or
 * job. The larger branches move stored app locales into the platform locale service on API 33 and
 * later, notify listeners that a fragment transition finished, mark a GuardedTask finished before
 * completing it, release every entry of a task map, and send a playback event. The two secondary
 * constructors fix typeId 2 and 14.
 */
package app.tasks3

import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.os.HandlerThread
import android.os.LocaleList
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.app.AppCompatDelegateImpl
import androidx.appcompat.widget.Toolbar
import androidx.credentials.playservices.controllers.identityauth.createpublickeycredential.CredentialProviderCreatePublicKeyCredentialController
import androidx.credentials.playservices.controllers.identitycredentials.createpasswordcredential.CreatePasswordCredentialController
import androidx.fragment.app.FragmentManager
import availability.AvailabilitySource
import camera.DeferredTarget
import camerainfo.CameraIdRegistry
import com.google.android.gms.tasks.TaskCompletionSource
import io.flutter.plugins.firebase.core.FlutterFirebasePluginRegistry
import java.lang.ref.WeakReference
import java.util.AbstractMap
import jobs.QueuedJob
import listeners.ListenerEvent
import locales.AppLocaleList
import locales.PlatformLocaleList
import localestore.LocaleStore
import media.MediaUtil
import owners.TaskOwner
import playback.PlaybackSession
import work.GuardedTask
import work.Step
import work.TaskEntry
import work.TaskMap

class DeferredAction(
    val currentOwner: Any?,
    val typeId: Int,
) : Runnable {
    override fun run() {
        when (typeId) {
            0 -> (currentOwner as HandlerThread).quit()
            // A null target is skipped by the safe call instead of failing.
            1 -> (currentOwner as DeferredTarget?)?.perform()
            2 -> {
                val registry = currentOwner as CameraIdRegistry
                val addedCameraIds = (registry.cameraIds as Iterable<*>).toSet()
                if (addedCameraIds.isNotEmpty()) {
                    // The added camera ids are not reported any further.
                }
            }
            3 -> (currentOwner as () -> Unit).invoke()
            4 -> {
                val context = currentOwner as Context
                val sdkInt = Build.VERSION.SDK_INT
                if (sdkInt >= 33) {
                    val componentName = ComponentName(context, "androidx.appcompat.app.AppLocalesMetadataHolderService")
                    if (context.packageManager.getComponentEnabledSetting(componentName) != 1) {
                        val appLocales: AppLocaleList
                        if (sdkInt >= 33) {
                            // Take the locale service from the first live delegate that has a context.
                            var localeManager: Any? = null
                            val iterator = AppCompatDelegate.g.iterator()
                            while (iterator.hasNext()) {
                                // Entries whose reference has been cleared are skipped.
                                val delegate = (iterator.next() as WeakReference<*>).get() as AppCompatDelegate?
                                    ?: continue
                                val delegateContext = (delegate as AppCompatDelegateImpl).k_3
                                if (delegateContext != null) {
                                    localeManager = delegateContext.getSystemService("locale")
                                    break
                                }
                            }
                            // With no live delegate context the list falls back to EMPTY, which
                            // then leads to the stored-locale branch below.
                            appLocales = if (localeManager != null) {
                                val list: LocaleList = androidx.appcompat.app.o_2.a(localeManager)
                                AppLocaleList(PlatformLocaleList(list))
                            } else {
                                AppLocaleList.EMPTY
                            }
                        } else {
                            appLocales = AppCompatDelegate.c ?: AppLocaleList.EMPTY
                        }
                        // Stored locales are read and passed to the locale service only when the
                        // platform list is empty, so a non-empty platform list is left as it is.
                        if (appLocales.impl.localeList.isEmpty) {
                            val storedLocales = LocaleStore.read(context)
                            val systemService = context.getSystemService("locale")
                            if (systemService != null) {
                                androidx.appcompat.app.o_2.b(systemService, androidx.appcompat.app.n_2.a(storedLocales))
                            }
                        }
                        context.packageManager.setComponentEnabledSetting(componentName, 1, 1)
                    }
                }
                // f is set on every run, whatever the SDK level and whether or not the migration
                // ran.
                AppCompatDelegate.f = true
            }
            5 -> {
                val toolbar = currentOwner as Toolbar
                // Nothing is collapsed when P or its b is null.
                val menuPresenter = toolbar.P
                (menuPresenter?.b)?.collapseActionView()
            }
            6 -> CredentialProviderCreatePublicKeyCredentialController.`$r8$lambda$h1ZWD_XzS4_A2cK0LC8hIyymuW0`(
                currentOwner as CredentialProviderCreatePublicKeyCredentialController
            )
            7 -> CreatePasswordCredentialController.`$r8$lambda$naIOWdCKAquvY5mpM041Fb8tbi4`(
                currentOwner as CreatePasswordCredentialController
            )
            8 -> {
                val controller = currentOwner as androidx.fragment.app.o_2
                if (FragmentManager.isLoggingEnabled(2)) {
                    Log.v("FragmentManager", "Transition for all operations has completed")
                }
                // Every entry of c is called with the same controller, in list order; the log line
                // is written only when FragmentManager logging is enabled at that level.
                val it = (controller.c as ArrayList<*>).iterator()
                while (it.hasNext()) {
                    (it.next() as androidx.fragment.app.p_2).a.c(controller)
                }
            }
            9 -> {
                val task = currentOwner as GuardedTask
                // finished is set before complete(), so any check of it made during or after
                // completion, such as ChannelTask's typeId 3 branch, takes the finished path.
                task.finished = true
                task.complete()
            }
            10 -> (currentOwner as Step).execute()
            11 -> {
                val owner = currentOwner as TaskOwner
                // A null map is skipped; otherwise release() is called on each value in iteration
                // order.
                val abstractMap: AbstractMap<*, *>? = owner.tasks as TaskMap?
                if (abstractMap != null) {
                    val it2 = abstractMap.values.iterator()
                    while (it2.hasNext()) {
                        (it2.next() as TaskEntry).release()
                    }
                }
            }
            12 -> FlutterFirebasePluginRegistry.a(currentOwner as TaskCompletionSource<*>)
            13 -> (currentOwner as QueuedJob).execute()
            else -> {
                // Only the session's player is read; the event is stamped with the dispatcher's
                // current event time.
                val holder = (currentOwner as PlaybackSession).player
                val label = MediaUtil.label
                val dispatcher = holder.core.eventDispatcher
                dispatcher.send(dispatcher.eventTime(), 1011, ListenerEvent(19))
            }
        }
    }

    /**
     * Only the registry is kept and typeId is fixed to 2; the AvailabilitySource argument is not
     * stored.
     */
    constructor(registry: CameraIdRegistry?, source: AvailabilitySource?) : this(registry, 2)

    /**
     * Keeps only the session and fixes typeId 14, which reaches the else branch of run(); value
     * and both times are not stored.
     */
    constructor(session: PlaybackSession?, value: Int, firstTime: Long, secondTime: Long) : this(session, 14)
}
