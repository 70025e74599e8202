/*
 * Runs one small task chosen by an int mode fixed at construction, casting the stored target to
 * the type that branch expects. The tasks include destroying a WebView, invoking a function,
 * stopping executors, cancelling a pending task, unregistering a receiver, resetting a bandwidth
 * meter after a network change and sending analytics events. Two constructors fix modes 12 and 13
 * and keep none of their extra arguments, and any mode without its own case falls to the default
 * analytics branch. Any throwable, checked or not, leaves run unwrapped.
 */
package app.handlers;

import app.analytics.AnalyticsCollector;

import app.bandwidth.BandwidthListener;
import app.bandwidth.BandwidthMeter;
import app.bandwidth.SlidingPercentile;

import app.callbacks.ModeCallback;

import app.common.ReceiverRegistration;

import app.core2.StateObserver;

import app.crypto.ModeAction;

import app.dispatch.EventDispatcher;
import app.dispatch.UpdateSource;

import app.media.MediaInfo;
import app.media.NetworkTypeUpdate;

import app.playback.PendingTask;

import app.player.ComponentListener;
import app.player.PlayerCore;

import app.render.FrameScheduler;

import app.text.Strings;

import android.content.Context;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.credentials.playservices.controllers.identityauth.getsigninintent.CredentialProviderGetSignInIntentController;

import com.appsflyer.internal.AFd1wSDK;
import com.google.android.gms.tasks.TaskCompletionSource;

import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingPlugin;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;

/**
 * Runs one of several small tasks on {@code target}, selected by {@code mode}.
 */
public final class DispatchRunnable implements Runnable {

    /**
     * Values 0 to 12 have their own case; 13 and every other value take the default branch.
     */
    public final int mode;
    /**
     * Its runtime type must match the cast in the mode's branch, or run throws ClassCastException.
     */
    public final Object target;

    /**
     * Fixes mode 13; name, startMs and durationMs are not kept.
     */
    public DispatchRunnable(EventDispatcher target, String name, long startMs, long durationMs) {
        mode = 13;
        this.target = target;
    }

    public DispatchRunnable(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    /**
     * Fixes mode 12; kind is not kept.
     */
    public DispatchRunnable(PlayerCore target, int kind) {
        this.mode = 12;
        this.target = target;
    }

    @Override
    public final void run() {
        // Wrapping every branch lets checked exceptions, such as InterruptedException from
        // awaitTermination, escape a run method that declares none.
        try {
            switch (this.mode) {
                case 0:
                    ((WebView) this.target).destroy();
                    return;
                case 1:
                    {
                        ((Function0) this.target).invoke();
                        return;
                    }
                case 2:
                    {
                        // Every service gets shutdownNow before any wait starts, so they stop in
                        // parallel and the wait is at most one second per service, about three
                        // seconds for three slow ones; an empty list does nothing.
                        ArrayList executors = (ArrayList) this.target;
                        for (ExecutorService service : (ArrayList<ExecutorService>) executors) {
                            service.shutdownNow();
                        }
                        for (ExecutorService service : (ArrayList<ExecutorService>) executors) {
                            // An interrupt here throws InterruptedException, which ends the loop
                            // and is rethrown unchanged by the catch below.
                            service.awaitTermination(1L, TimeUnit.SECONDS);
                        }
                        return;
                    }
                case 3:
                    ((PendingTask) this.target).cancelled = true;
                    return;
                case 4:
                    ((StateObserver) this.target).refresh();
                    return;
                case 5:
                    FrameScheduler.dispatch((FrameScheduler) this.target);
                    return;
                case 6:
                    ((UpdateSource) this.target).callback.onUpdate();
                    return;
                case 7:
                    CredentialProviderGetSignInIntentController.$r8$lambda$jARvyOoIjsftj6YUKJyjuXIVkpY((CredentialProviderGetSignInIntentController) this.target);
                    return;
                case 8:
                    AFd1wSDK.b((AFd1wSDK) this.target);
                    return;
                case 9:
                    FlutterFirebaseMessagingPlugin.n((TaskCompletionSource) this.target);
                    return;
                case 10:
                    {
                        ReceiverRegistration registration = (ReceiverRegistration) this.target;
                        registration.context.unregisterReceiver(registration.receiver);
                        return;
                    }
                case 11:
                    {
                        // Resets the bandwidth estimate when the reported network type changes.
                        NetworkTypeUpdate update = (NetworkTypeUpdate) this.target;
                        // If the reference yields null, the branch ends without touching any
                        // meter.
                        BandwidthListener listener = (BandwidthListener) update.listenerRef.get();
                        if (listener != null) {
                            int networkType = update.networkMonitor.getNetworkType();
                            BandwidthMeter meter = listener.meter;
                            // The check and the update happen under the meter's monitor, so code
                            // that also synchronizes on the meter sees the fields change together.
                            synchronized (meter) {
                                int previousType = meter.networkType;
                                // Proceeds only if the meter had no type yet (0) or tracks
                                // changes, and the type changed or no country code is known;
                                // previous 2 with tracking on and new 5 passes, while previous 5
                                // with a known code does not.
                                if ((previousType == 0 || meter.trackNetworkChanges) && (previousType != networkType || meter.countryCode == null)) {
                                    meter.networkType = networkType;
                                    // Types 0, 1 and 8 are stored above but skip the reset below.
                                    if (networkType != 1 && networkType != 0 && networkType != 8) {
                                        if (meter.countryCode == null) {
                                            Context context = meter.context;
                                            String label = MediaInfo.LABEL;
                                            String countryCode;
                                            TelephonyManager telephonyManager;
                                            String networkCountryIso;
                                            // Uses the telephony network country ISO when the
                                            // context, the phone service and a non-empty value all
                                            // exist, otherwise the default locale's country,
                                            // upper-cased either way; once set, later changes here
                                            // keep it.
                                            if (context != null
                                                    && (telephonyManager = (TelephonyManager) context.getSystemService("phone"))
                                                    != null
                                                    && !TextUtils.isEmpty(networkCountryIso = telephonyManager.getNetworkCountryIso())) {
                                                countryCode = Strings.toUpperCase(networkCountryIso);
                                            } else {
                                                countryCode = Strings.toUpperCase(Locale.getDefault().getCountry());
                                            }
                                            meter.countryCode = countryCode;
                                        }
                                        meter.bitrateEstimate = meter.initialBitrateEstimate(networkType);
                                        long elapsedRealtime = SystemClock.elapsedRealtime();
                                        // Elapsed time counts only while streams are active:
                                        // streamCount 1, sample start 1000 ms and now 4000 ms
                                        // report 3000, while streamCount 0 reports 0; the long
                                        // difference is cast to int.
                                        meter.notifyBandwidthSample(meter.streamCount > 0 ? (int) (elapsedRealtime - meter.sampleStartTimeMs) : 0, meter.sampleBytes, meter.bitrateEstimate);
                                        // A fresh sample window, cleared totals and an emptied
                                        // percentile keep old-network data out of later estimates.
                                        meter.sampleStartTimeMs = elapsedRealtime;
                                        meter.sampleBytes = 0L;
                                        meter.totalBytes = 0L;
                                        meter.totalElapsedMs = 0L;
                                        SlidingPercentile percentile = meter.percentile;
                                        percentile.samples.clear();
                                        percentile.currentSortOrder = -1;
                                        percentile.nextSampleIndex = 0;
                                        percentile.totalWeight = 0;
                                    }
                                }
                            }
                        }
                        return;
                    }
                case 12:
                    {
                        AnalyticsCollector collector = ((PlayerCore) this.target).analyticsCollector;
                        // Event id 1034, stamped with the collector's current event time.
                        collector.sendEvent(collector.currentEventTime(), 1034, new ModeAction(15));
                        return;
                    }
                default:
                    {
                        // Sends event id 1008, stamped with the reading event time of the
                        // listener's player analytics.
                        ComponentListener listener = ((EventDispatcher) this.target).listener;
                        String label = MediaInfo.LABEL;
                        AnalyticsCollector analytics = listener.player.analytics;
                        analytics.sendEvent(analytics.readingEventTime(), 1008, new ModeCallback(14));
                        return;
                    }
            }
        } catch (Throwable thrown) {
            // The throw lets the compiler treat this branch as ending; sneakyThrow never returns
            // normally.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, including checked ones, without wrapping it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so this cast is not checked at runtime and the original object is thrown
        // with its own type and stack trace.
        throw (T) thrown;
    }
}
