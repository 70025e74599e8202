/*
 * Runnable that packs many unrelated deferred steps into one type: run casts target according to
 * kind and performs one short action, such as clearing a busy flag, notifying a prepared source,
 * requesting layout, or posting work to another handler. Nothing is returned, and the only state
 * left behind is what the step writes into target. Kinds 0 to 13 each have a branch; any other
 * value shows the soft keyboard for a View target.
 */
package app.bridge;

import app.compose.layout.LayoutHolder;

import app.dispatch.DispatchAction;

import app.events.EventAction;

import app.media.analytics.AnalyticsDispatcher;
import app.media.audio.SparseMerger;
import app.media.common.AudioState;
import app.media.common.EventHandler;
import app.media.common.Platform;
import app.media.engine.PlayerEngine;
import app.media.engine.PlayerImpl;
import app.media.output.OutputQueue;
import app.media.session.PlayerSession;
import app.media.session.SessionController;
import app.media.source.SourceCallback;
import app.media.source.SourceNode;

import app.sync.SyncTask;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.credentials.playservices.controllers.identityauth.createpassword.CredentialProviderCreatePasswordController;

import com.appsflyer.internal.AFd1wSDK;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.installations.FirebaseInstallations;
import com.yubico.yubikit.android.ui.YubiKeyPromptActivity;

// Deferred action selected by kind.
public final class DeferredTask implements Runnable {

    /**
     * Fixed at construction; it alone decides which branch run takes.
     */
    public final int kind;
    public final Object target;

    /**
     * The argument order differs between the two constructors: kind comes first here and target
     * first in the other, and this constructor does not store its third argument.
     */
    public DeferredTask(int kind, Object target, Object unused) {
        this.kind = kind;
        this.target = target;
    }

    public DeferredTask(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                ((ScanThrottle) target).busy = false;
                break;
            }
            case 1: {
                SourceNode node = (SourceNode) target;
                // A node that has already been released gets no prepared callback, so a release
                // that happens before this task runs suppresses the notification.
                if (!node.released) {
                    SourceCallback currentPosition = node.callback;
                    // getClass() acts as a null check: a missing callback throws
                    // NullPointerException before onPrepared is reached.
                    currentPosition.getClass();
                    currentPosition.onPrepared(node);
                }
                break;
            }
            case 2: {
                ((SessionController) ((LayoutHolder) target).content).listener.onChanged();
                break;
            }
            case 3: {
                PlayerEngine controller = ((PlayerSession) target).engine;
                String tag = Platform.deviceTag;
                AnalyticsDispatcher analyticsLogger = controller.core.analytics;
                // Sends event code 1030, stamped with the dispatcher's current event time; kind 12
                // has the same shape with code 1007.
                analyticsLogger.send(analyticsLogger.currentEventTime(), 1030, new EventAction(14));
                break;
            }
            case 4: {
                CredentialProviderCreatePasswordController.$r8$lambda$vcaMDUUzv8I9b2oK0q8enPFn_gQ(
                        (CredentialProviderCreatePasswordController) target);
                break;
            }
            case 5: {
                ((SyncTask) target).perform();
                break;
            }
            case 6: {
                AFd1wSDK.d((AFd1wSDK) target);
                break;
            }
            case 7: {
                com.google.android.material.textfield.q_2 dropdown = (com.google.android.material.textfield.q_2) target;
                // The popup state is read once, so the call and the stored field receive the same
                // value even if the popup changes in between.
                boolean isPopupShowing = dropdown.h.isPopupShowing();
                dropdown.t(isPopupShowing);
                dropdown.m = isPopupShowing;
                break;
            }
            case 8: {
                ((TextInputLayout) target).d.requestLayout();
                break;
            }
            case 9: {
                FirebaseInstallations.d((FirebaseInstallations) target);
                break;
            }
            case 10: {
                ((YubiKeyPromptActivity) target).g.setText(2131953384);
                break;
            }
            case 11: {
                PlayerImpl fullHorizontalImplementation = (PlayerImpl) target;
                AudioState multiTouchController = fullHorizontalImplementation.audioState;
                Context context = fullHorizontalImplementation.context;
                String tag = Platform.deviceTag;
                int sessionId = SparseMerger.audioManager(context).generateAudioSessionId();
                // -1 means no session could be generated
                if (sessionId == -1) {
                    // Falls back to 0, so listeners receive 0 rather than -1.
                    sessionId = 0;
                }
                Integer num = sessionId;
                // The id is stored on the audio state before the task is posted, so it is already
                // set when the posted task runs.
                multiTouchController.sessionId = num;
                DispatchTask task = new DispatchTask(15, multiTouchController, num);
                EventHandler renderHandler = multiTouchController.eventHandler;
                Thread thread = renderHandler.handler.getLooper().getThread();
                // If the handler's looper thread has died, the task is dropped instead of posted;
                // the session id stays stored either way.
                if (!thread.isAlive()) {
                    break;
                }
                renderHandler.post(task);
                break;
            }
            case 12: {
                PlayerEngine controller = ((PlayerSession) target).engine;
                String tag = Platform.deviceTag;
                AnalyticsDispatcher analyticsLogger = controller.core.analytics;
                analyticsLogger.send(analyticsLogger.currentEventTime(), 1007, new DispatchAction(13));
                break;
            }
            case 13: {
                ((OutputQueue) target).drain();
                break;
            }
            default: {
                // In the default branch target must be a View, and the input method service is
                // fetched from that view's context.
                View view = (View) target;
                ((InputMethodManager) view.getContext().getSystemService("input_method")).showSoftInput(view, 0);
                break;
            }
        }
    }
}
