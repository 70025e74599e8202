/*
 * Routes many callback interfaces through one object that holds a type code and a target. Each
 * method casts target to the class it needs, and onMessage, onSuccess and invoke also switch on
 * type to pick the receiver. The paths cover camera image arrival, timed cue writing, IME content
 * commits, colour-space clamping, player events, Flutter message channels and task results.
 * ContentCommitConnection calls onCommitContent, and its return value decides whether the wrapped
 * connection also sees the content.
 */
package app.input;

import app.camera.capture.DelegateWrapper;

import app.camera.reader.ImageAvailableListener;
import app.camera.reader.ImageReaderSource;

import app.capture.CaptureError;
import app.capture.CaptureNode;
import app.capture.PhotoRequest;

import app.color.RgbColorSpace;
import app.color.TransferFunction;

import app.compose.layout.Adapter;

import app.core2.CapturedImage;

import app.di.ScopedFactory;
import app.di.scope.FactoryContext;
import app.di.scope.ProvidedValue;

import app.events.EventConsumer;
import app.events.MessageReceiver;

import app.functions.Callback;

import app.logging.DebugFlags;

import app.media.CallbackAdapter;
import app.media.cues.EncodedSample;
import app.media.cues.TimedCues;
import app.media.cues.TimedSampleWriter;
import app.media.encoding.SampleFormat;
import app.media.util.CueEncoder;

import app.player.listeners.PlayerListener;
import app.player.video.VideoPlayer;

import app.ranges.IntRange2;

import app.view.content.AccessibilityViewCompat;
import app.view.content.ContentInfoBuilder;
import app.view.content.ContentInfoBuilderCompat;

import android.content.ClipData;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import androidx.appcompat.widget.B_2;
import androidx.camera.core.ImageCaptureException;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.ObjectConstructor;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin;
import io.flutter.plugins.firebase.core.GeneratedAndroidFirebaseCore;
import io.flutter.plugins.googlesignin.GoogleSignInApi;
import io.flutter.plugins.sharedpreferences.SharedPreferencesApi;
import io.flutter.plugins.sharedpreferences.SharedPreferencesAsyncApi;
import io.flutter.plugins.urllauncher.UrlLauncherApi;
import io.flutter.plugins.videoplayer.VideoPlayerInstanceApi;

import java.lang.reflect.Type;
import java.util.List;

public final class CallbackDispatcher implements OnSuccessListener, ImageAvailableListener, ObjectConstructor, OnCompleteListener, BasicMessageChannel.MessageHandler, TransferFunction, ScopedFactory, EventConsumer, MessageReceiver {
    /**
     * Read only by onMessage, onSuccess and invoke; the other methods ignore it.
     */
    public final int type;
    /**
     * The receiver or data each callback acts on; its actual class must match the method being
     * called, or the cast throws ClassCastException.
     */
    public final Object target;

    public CallbackDispatcher(Object obj, int i) {
        this.type = i;
        this.target = obj;
    }

    /**
     * Takes the newest image from the reader and hands it to the capture node. A null image, or an
     * IllegalStateException from the reader, becomes a capture error with code 2 for the current
     * request, and is dropped if no request is pending.
     */
    @Override
    public final void onImageAvailable(ImageReaderSource reader) {
        CaptureNode captureNode = (CaptureNode) this.target;
        try {
            CapturedImage image = reader.acquireLatestImage();
            StringBuilder builder = new StringBuilder("OnImageAvailableListener: mCurrentRequest ID = ");
            PhotoRequest photoRequest = (PhotoRequest) captureNode.currentRequest;
            // The log line shows the current request id, or null, and whether an image arrived,
            // before either outcome is handled.
            DebugFlags.log("CaptureNode", builder.append(photoRequest == null ? null : Integer.valueOf(photoRequest.requestId)).append(", image.isNull = ").append(image == null).toString());
            if (image != null) {
                captureNode.onImageProxyAvailable(image);
                return;
            }
            PhotoRequest photoRequest2 = (PhotoRequest) captureNode.currentRequest;
            if (photoRequest2 != null) {
                captureNode.sendCaptureError(new CaptureError(photoRequest2.requestId, new ImageCaptureException(2, "Failed to acquire latest image", null)));
            }
        } catch (IllegalStateException e) {
            PhotoRequest photoRequest3 = (PhotoRequest) captureNode.currentRequest;
            if (photoRequest3 != null) {
                captureNode.sendCaptureError(new CaptureError(photoRequest3.requestId, new ImageCaptureException(2, "Failed to acquire latest image", e)));
            }
        }
    }

    /**
     * Encodes a cue group into a sample stamped with the group's start time, and always stores
     * that sample in the writer's list.
     */
    @Override
    public final void accept(Object obj) {
        TimedSampleWriter writer = (TimedSampleWriter) this.target;
        TimedCues cues = (TimedCues) obj;
        long startTimeUs = cues.startTimeUs;
        SampleFormat format = cues.format;
        byte[] data = CueEncoder.encode(cues.items, format);
        EncodedSample sample = new EncodedSample(startTimeUs, data);
        writer.samples.add(sample);
        long writerStartTimeUs = writer.startTimeUs;
        // Cues ending before the writer's start time are kept but not written.
        if (writerStartTimeUs != -9223372036854775807L && cues.endTimeUs < writerStartTimeUs) {
            return;
        }
        writer.write(sample);
    }

    /**
     * Ignores the context and returns the stored target as the provided value.
     */
    @Override
    public final Object create(FactoryContext context) {
        return (ProvidedValue) this.target;
    }

    /**
     * Turns committed IME content into a ClipData payload with source 2 and offers it to the view.
     * It returns true only when performReceiveContent returns null, meaning the view consumed
     * everything.
     */
    public final boolean onCommitContent(DelegateWrapper delegateWrapper, int i, Bundle bundle) {
        B_2 view = (B_2) this.target;
        int sdkInt = Build.VERSION.SDK_INT;
        // On API 25 and later with flag bit 0 set, permission is requested first; if that throws,
        // the method logs and returns false so the caller can fall back.
        if (sdkInt >= 25 && (i & 1) != 0) {
            try {
                ((ContentInfoImpl) delegateWrapper.impl).requestPermission();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return false;
            }
            Parcelable parcelable = (Parcelable) ((ContentInfoImpl) delegateWrapper.impl).getInputContentInfo();
            // The caller's bundle is copied rather than modified before the content info is added,
            // and a null bundle is replaced by an empty one.
            if (bundle == null) {
                bundle = new Bundle();
            } else {
                bundle = new Bundle(bundle);
            }
            bundle.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", parcelable);
        }
        ContentInfoImpl contentInfo = (ContentInfoImpl) delegateWrapper.impl;
        ClipData clipData = new ClipData(contentInfo.getDescription(), new ClipData.Item(contentInfo.getContentUri()));
        ContentInfoBuilder builder;
        // API 31 and later use the Adapter builder; earlier versions fill the compat builder's
        // clip and source fields directly, both with source 2.
        if (sdkInt >= 31) {
            builder = new Adapter(clipData, 2);
        } else {
            ContentInfoBuilderCompat compatBuilder = new ContentInfoBuilderCompat();
            builder = compatBuilder;
            compatBuilder.clip = clipData;
            compatBuilder.source = 2;
        }
        builder.setLinkUri(contentInfo.getLinkUri());
        builder.setExtras(bundle);
        return AccessibilityViewCompat.performReceiveContent(view, builder.build()) == null;
    }

    @Override
    public final Object construct() {
        return ConstructorConstructor.b((Type) this.target);
    }

    /**
     * Clamps the input into the colour space's range before the raw EOTF; e.g. with min 0 and max
     * 1, an input of 1.3 is evaluated as 1.0 and -0.2 as 0.
     */
    @Override
    public final double apply(double d) {
        RgbColorSpace colorSpace = (RgbColorSpace) this.target;
        return colorSpace.rawEotf.apply(IntRange2.coerceIn(d, colorSpace.min, colorSpace.max));
    }

    /**
     * Type 14 forwards the video player's playWhenReady and playback state; every other type
     * treats the target as a cue list and forwards it.
     */
    @Override
    public final void invoke(Object obj) {
        switch (this.type) {
            case 14:
                VideoPlayer videoPlayer = (VideoPlayer) this.target;
                ((PlayerListener) obj).onPlayerStateChanged(videoPlayer.playWhenReady, videoPlayer.playbackState);
                break;
            default:
                ((PlayerListener) obj).onCues((List) this.target);
                break;
        }
    }

    /**
     * Passes the stored result holder and the finished task together to the Firebase core plugin
     * helper.
     */
    @Override
    public final void onComplete(Task task) {
        FlutterFirebaseCorePlugin.h((GeneratedAndroidFirebaseCore.VoidResult) this.target, task);
    }

    /**
     * Types 6 to 9 route the message and reply to the sign-in, shared preferences, async shared
     * preferences and URL launcher APIs; any other type goes to the video player instance API.
     */
    @Override
    public final void onMessage(Object obj, BasicMessageChannel.Reply reply) {
        switch (this.type) {
            case 6:
                GoogleSignInApi.Companion.g((GoogleSignInApi) this.target, obj, reply);
                break;
            case 7:
                SharedPreferencesApi.Companion.c((SharedPreferencesApi) this.target, obj, reply);
                break;
            case 8:
                SharedPreferencesAsyncApi.Companion.i((SharedPreferencesAsyncApi) this.target, obj, reply);
                break;
            case 9:
                UrlLauncherApi.Companion.a((UrlLauncherApi) this.target, obj, reply);
                break;
            default:
                VideoPlayerInstanceApi.Companion.k((VideoPlayerInstanceApi) this.target, obj, reply);
                break;
        }
    }

    /**
     * Type 1 passes the result to a generic callback; any other type expects a Location and
     * forwards it to the adapter.
     */
    @Override
    public final void onSuccess(Object obj) {
        switch (this.type) {
            case 1:
                ((Callback) this.target).invoke(obj);
                break;
            default:
                ((CallbackAdapter) this.target).onLocation((Location) obj);
                break;
        }
    }
}
