/*
 * One object that fills many single-method callback interfaces at once: the constructor stores a
 * target and an integer kind, and each interface method casts target to the type it needs and
 * forwards the call to it. Only onSuccess, construct and onMessage switch on kind to choose a
 * forward; the other methods ignore kind. An instance therefore works only through the interface
 * that matches how it was built. A mismatched target type shows up as a ClassCastException when
 * the method is called, not when the object is constructed.
 */
package app.bridge;

import app.camera2.SuccessCallback;

import app.curve.Curve;
import app.curve.CurveMath;
import app.curve.CurveSpec;

import app.errors.ErrorCallback;
import app.errors.PlatformError;

import app.media.common.MessageReceiver;
import app.media.engine.VideoPlayer;
import app.media.player.PlayerListener;

import androidx.credentials.playservices.CredentialProviderPlayServicesImpl;
import androidx.credentials.playservices.controllers.identityauth.beginsignin.CredentialProviderBeginSignInController;

import com.appsflyer.internal.AFa1tSDK;
import com.appsflyer.internal.AFd1xSDK;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.ObjectConstructor;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.firebase.core.GeneratedAndroidFirebaseCore;
import io.flutter.plugins.googlesignin.GoogleSignInPlugin;
import io.flutter.plugins.videoplayer.AndroidVideoPlayerApi;
import io.flutter.plugins.videoplayer.VideoPlayerInstanceApi;

import java.lang.reflect.Constructor;

import kotlin.jvm.functions.Function1;

import org.apache.tika.sax.SafeContentHandler;

// Shared callback whose behaviour is selected by kind.
public final class CallbackAdapter implements
        OnSuccessListener,
        ErrorCallback,
        AFd1xSDK.AFa1tSDK,
        ObjectConstructor,
        com.nimbusds.jose.shaded.gson.internal.ObjectConstructor,
        BasicMessageChannel.MessageHandler,
        Curve,
        SafeContentHandler.Output,
        MessageReceiver {

    /**
     * Receiver of every forwarded call; its runtime type must match the branch that kind selects
     * in whichever method is called.
     */
    public final Object target;

    /**
     * Any value not matched by a case falls into that method's default branch; for example, kind 1
     * in onSuccess reaches the Function1 forward.
     */
    public final int kind;

    public CallbackAdapter(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }


    @Override
    public void onSuccess(Object param) {
        // Kinds 0, 2 and 3 each have their own forward; any other kind passes target as a
        // Function1 and param cast to Void, so param must then be null or the cast fails.
        switch (kind) {
            case 0:
                ((SuccessCallback) target).invoke(param);
                break;
            case 2:
                CredentialProviderPlayServicesImpl.$r8$lambda$NQbSk4pvJcM237tlhW3qXRMIF0Y(
                        (androidx.credentials.playservices.j_2) target, param);
                break;
            case 3:
                CredentialProviderBeginSignInController.$r8$lambda$rKFuAgjwxDGa2qW9qjtGgxWEPEE(
                        (androidx.credentials.playservices.controllers.identityauth.beginsignin.a_2) target,
                        param);
                break;
            default:
                GoogleSignInPlugin.Delegate.f((Function1) target, (Void) param);
                break;
        }
    }

    /**
     * Kind is ignored: target must be a MethodChannel.Result, and the error reaches it with
     * e.toString() as the code, e.getDetail() as the message and no details object.
     */
    @Override
    public void onError(PlatformError e) {
        ((MethodChannel.Result) target).error(e.toString(), e.getDetail(), null);
    }

    @Override
    public void onConfigurationChanged(boolean param) {
        AFa1tSDK.h((AFa1tSDK) target, param);
    }

    @Override
    public Object construct() {
        // Kind 5 treats target as a reflective Constructor; any other kind treats it as a String
        // and goes through the shaded copy of the helper, which is why both ObjectConstructor
        // interfaces are implemented.
        switch (kind) {
            case 5:
                return ConstructorConstructor.e((Constructor) target);
            default:
                return com.nimbusds.jose.shaded.gson.internal.ConstructorConstructor.i((String) target);
        }
    }

    @Override
    public void onMessage(Object param, BasicMessageChannel.Reply reply) {
        // Kinds 7 and 9 have dedicated forwards and all other kinds use the per-instance video
        // API; reply is passed through so the forwarded handler answers the channel itself.
        switch (kind) {
            case 7:
                GeneratedAndroidFirebaseCore.FirebaseAppHostApi.a(
                        (GeneratedAndroidFirebaseCore.FirebaseAppHostApi) target, param, reply);
                break;
            case 9:
                AndroidVideoPlayerApi.Companion.a((AndroidVideoPlayerApi) target, param, reply);
                break;
            default:
                VideoPlayerInstanceApi.Companion.h((VideoPlayerInstanceApi) target, param, reply);
                break;
        }
    }

    @Override
    public double valueAt(double t) {
        // Target must be a CurveSpec; the value at t is whatever CurveMath.evaluate returns for
        // that spec.
        CurveSpec spec = (CurveSpec) target;
        float[] table = CurveMath.table;
        return CurveMath.evaluate(spec, t);
    }

    @Override
    public void write(char[] chars, int offset, int length) {
        SafeContentHandler.b((SafeContentHandler) target, chars, offset, length);
    }

    /**
     * Roles are reversed from the other methods: target is the player and param is the listener,
     * which receives the player's current error field.
     */
    @Override
    public void invoke(Object param) {
        VideoPlayer player = (VideoPlayer) target;
        ((PlayerListener) param).onPlayerError(player.error);
    }
}
