/*
 * One adapter implements nine callback interfaces; kind and target, fixed at construction, decide
 * what each callback does. Most methods cast target to the type their interface needs and forward
 * to a static helper on that type, so an instance works only for the interface its kind and target
 * were built for. invoke, onMessage and onSuccess branch on kind; the other methods ignore it.
 */
package app.inappupdate;

import analytics.AnalyticsListener;
import analytics.EventTime;

import app.tasks.ProtoHelper;

import androidx.credentials.playservices.controllers.identitycredentials.getdigitalcredential.CredentialProviderGetDigitalCredentialController;

import color.TransferFunction;
import color.TransferParameters;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.nimbusds.jose.shaded.gson.internal.ConstructorConstructor;
import com.nimbusds.jose.shaded.gson.internal.ObjectConstructor;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugins.firebase.core.GeneratedAndroidFirebaseCore;
import io.flutter.plugins.googlesignin.GoogleSignInPlugin;
import io.flutter.plugins.localauth.LocalAuthApi;
import io.flutter.plugins.videoplayer.AndroidVideoPlayerApi;
import io.flutter.plugins.videoplayer.VideoPlayerInstanceApi;

import java.util.List;

import kotlin.jvm.functions.Function1;

import listeners.MessageReceiver;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.internal.Util;

import org.apache.tika.sax.SafeContentHandler;

import playback.VideoPlayer;

import player.PlayerListener;

import scheduling.ContextScheduler;

import storage.EventStore;

import sync.GuardedTask;

import transport.DeliveryContext;

public final class CallbackAdapter implements OnSuccessListener, ObjectConstructor, GuardedTask, BasicMessageChannel.MessageHandler, OnFailureListener, TransferFunction, EventListener.Factory, org.apache.tika.sax.SafeContentHandler.Output, MessageReceiver {
    /**
     * Branch selector for invoke, onMessage and onSuccess; the list constructor fixes it at 13.
     */
    public final int kind;
    public final Object target;

    /**
     * Takes target first and kind second, the reverse of the field order.
     */
    public CallbackAdapter(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public Object construct() {
        // Casts target to String, so an instance used as an ObjectConstructor must hold a String
        // target.
        return ConstructorConstructor.l((String) this.target);
    }

    @Override
    public void invoke(Object listener) {
        int mode = this.kind;
        Object owner = this.target;
        switch (mode) {
            // Kind 12 reports the player's current error to a PlayerListener; any other kind casts
            // the listener to AnalyticsListener and does nothing more.
            case 12:
                VideoPlayer videoPlayer = (VideoPlayer) owner;
                ((PlayerListener) listener).onPlayerErrorChanged(videoPlayer.playerError);
                return;
            default:
                ((AnalyticsListener) listener).getClass();
                return;
        }
    }

    @Override
    public Object execute() {
        ContextScheduler contextScheduler = (ContextScheduler) this.target;

        // Schedules every context the store returns for a first attempt.
        for (DeliveryContext context : (Iterable<DeliveryContext>) ((EventStore) contextScheduler.store).query(new ProtoHelper(9))) {
            // Contexts are handed over one at a time in the query's iteration order, each with 1
            // and false; execute then returns null.
            contextScheduler.scheduler.schedule(context, 1, false);
        }

        return null;
    }

    @Override
    public double transform(double x) {
        TransferParameters params = (TransferParameters) this.target;
        // Power segment from the threshold upwards, linear segment below it.
        if (x >= params.threshold) {
            // With scale 1, offset 0, exponent 2 and powerOffset 0, x = 0.5 gives 0.25.
            return Math.pow(params.scale * x + params.offset, params.exponent) + params.powerOffset;
        }
        // With linearSlope 0.1 and linearOffset 0, x = 0.01 gives 0.001.
        return params.linearSlope * x + params.linearOffset;
    }

    @Override
    public void onFailure(Exception exception) {
        Object callback = this.target;

        GoogleSignInPlugin.Delegate.c((Function1) callback, exception);
    }

    @Override
    public void onMessage(Object message, BasicMessageChannel.Reply reply) {
        int mode = this.kind;
        Object api = this.target;

        // Kinds 4, 6 and 7 pick the Firebase core, local auth and video player handlers; every
        // other kind reaches the video player instance handler, which needs target to be a
        // VideoPlayerInstanceApi or the cast throws.
        switch (mode) {
            case 4:
                GeneratedAndroidFirebaseCore.FirebaseAppHostApi.b((GeneratedAndroidFirebaseCore.FirebaseAppHostApi) api, message, reply);
                break;
            case 6:
                LocalAuthApi.Companion.a((LocalAuthApi) api, message, reply);
                break;
            case 7:
                AndroidVideoPlayerApi.Companion.b((AndroidVideoPlayerApi) api, message, reply);
                break;
            default:
                VideoPlayerInstanceApi.Companion.c((VideoPlayerInstanceApi) api, message, reply);
                break;
        }
    }

    @Override
    public void onSuccess(Object result) {
        int mode = this.kind;
        Object callback = this.target;

        // Kind 0 passes the result to an AppUpdateListener, which reads it as an AppUpdateInfo
        // when its own kind is 0; other kinds go to the digital credential controller callback.
        switch (mode) {
            case 0:
                ((AppUpdateListener) callback).invoke(result);
                return;
            default:
                CredentialProviderGetDigitalCredentialController.$r8$lambda$nSVfv0HxhuRGFIDYxCIM1v0SQMk((androidx.credentials.playservices.controllers.identitycredentials.getdigitalcredential.a_2) callback, result);
                return;
        }
    }

    @Override
    public EventListener create(Call call) {
        // Builds the EventListener for each call from the stored listener through okhttp's Util.a.
        return Util.a((EventListener) this.target, call);
    }

    @Override
    public void write(char[] chars, int offset, int length) {
        // Hands the character range, unchanged, to the stored SafeContentHandler's helper.
        SafeContentHandler.a((SafeContentHandler) this.target, chars, offset, length);
    }

    /**
     * Stores the list as target and drops eventTime; kind 13 matches no case, so invoke, onMessage
     * and onSuccess take their default branches.
     */
    public CallbackAdapter(EventTime eventTime, List list) {
        this.kind = 13;
        this.target = list;
    }
}
