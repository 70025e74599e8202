/*
 * Runnable holding a kind and two operands, which run dispatches to one of many unrelated
 * two-argument actions. These include replying to a method channel with camera start details,
 * dispatching a playback update to listeners, subscribing an observer to camera state, forwarding
 * credential errors to their controllers and finishing a scheduled job. Each branch casts first
 * and second to the types it needs, so the operands must match the kind or the cast fails when run
 * executes. Kinds 0 to 9 have branches, and every other kind builds a filter set for an analysis
 * session.
 */
package app.bridge;

import app.camera.filter.FilterSet;

import app.camerastate.CameraStateSource;
import app.camerastate.StateObserver;

import app.core.ComponentCallbackListener;

import app.core2.AnalysisSession;
import app.core2.StateSource;

import app.credentials.CreateRequestHandler;

import app.media.common.Platform;
import app.media.engine.PlaybackUpdate;
import app.media.engine.PlayerEngine;
import app.media.session.PlayerSession;

import app.scanner.ResultPayload;

import android.app.job.JobParameters;
import android.app.job.JobService;

import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialUnknownException;
import androidx.credentials.playservices.controllers.identityauth.beginsignin.CredentialProviderBeginSignInController;
import androidx.credentials.playservices.controllers.identityauth.createpublickeycredential.CredentialProviderCreatePublicKeyCredentialController;
import androidx.credentials.playservices.controllers.identityauth.getsigninintent.CredentialProviderGetSignInIntentController;
import androidx.credentials.playservices.controllers.identitycredentials.createpasswordcredential.CreatePasswordCredentialController;
import androidx.credentials.playservices.controllers.identitycredentials.createpublickeycredential.CreatePublicKeyCredentialController;

import com.appsflyer.internal.AFj1rSDK;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.Z_2;

// Two-argument action selected by kind.
public final class TaskRunner implements Runnable {

    /**
     * Values without a case take the default branch.
     */
    public final int kind;

    /**
     * The operand types depend on kind; for example, kind 9 needs the scheduler's job service
     * first and its JobParameters second.
     */
    public final Object first;
    public final Object second;

    public TaskRunner(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }


    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // Replies with the started camera's details.
                MethodChannel.Result result = (MethodChannel.Result) first;
                // Eight top-level entries: textureId, size, naturalDeviceOrientation,
                // handlesCropAndRotation, sensorOrientation, currentTorchState, numberOfCameras
                // and cameraDirection.
                Pair[] pairs = new Pair[8];
                Pair[] sizePairs = new Pair[2];
                ResultPayload payload = (ResultPayload) second;
                Long textureId = payload.textureId;
                Pair texturePair = new Pair<>("textureId", textureId);
                Double width = payload.width;
                sizePairs[0] = new Pair<>("width", width);
                Double height = payload.height;
                sizePairs[1] = new Pair<>("height", height);
                pairs[0] = texturePair;
                // Width and height arrive nested in a Map under the size key rather than at the
                // top level.
                Map size = Z_2.g(sizePairs);
                pairs[1] = new Pair<>("size", size);
                String naturalDeviceOrientation = payload.naturalDeviceOrientation;
                pairs[2] = new Pair<>("naturalDeviceOrientation", naturalDeviceOrientation);
                Boolean handlesCropAndRotation = payload.handlesCropAndRotation;
                pairs[3] = new Pair<>("handlesCropAndRotation", handlesCropAndRotation);
                Integer sensorOrientation = payload.sensorOrientation;
                pairs[4] = new Pair<>("sensorOrientation", sensorOrientation);
                Integer currentTorchState = payload.currentTorchState;
                pairs[5] = new Pair<>("currentTorchState", currentTorchState);
                Integer numberOfCameras = payload.numberOfCameras;
                pairs[6] = new Pair<>("numberOfCameras", numberOfCameras);
                Integer cameraDirection = payload.cameraDirection;
                pairs[7] = new Pair<>("cameraDirection", cameraDirection);
                // This branch replies exactly once, with success, and has no error path.
                result.success(Z_2.g(pairs));
                break;
            }
            case 1: {
                PlayerSession session = (PlayerSession) first;
                PlaybackUpdate update = (PlaybackUpdate) second;
                PlayerEngine engine = session.engine;
                String tag = Platform.deviceTag;
                // The update goes to the engine core's listener collection on whatever thread runs
                // this task.
                ComponentCallbackListener.dispatch(engine.core.listeners, update);
                break;
            }
            case 2: {
                StateSource source = (CameraStateSource) first;
                StateObserver observer = (StateObserver) second;
                // observeForever registers the observer without a lifecycle owner, so it stays
                // attached until it is removed.
                source.getState().observeForever(observer);
                break;
            }
            case 3: {
                // Kinds 3 to 7 each hand a credential exception to the controller that owns the
                // request; kinds 3 and 5 take get-credential exceptions, and kinds 4, 6 and 7 take
                // CreateCredentialException.
                CredentialProviderBeginSignInController.$r8$lambda$_RaDe6ZUbrDHSJWX8gfn1FerUD0(
                        (CredentialProviderBeginSignInController) first, (GetCredentialUnknownException) second);
                break;
            }
            case 4: {
                CredentialProviderCreatePublicKeyCredentialController.$r8$lambda$hifV1KO6O5d6x10tHqihqNqiriQ(
                        (CredentialProviderCreatePublicKeyCredentialController) first,
                        (CreateCredentialException) second);
                break;
            }
            case 5: {
                CredentialProviderGetSignInIntentController.$r8$lambda$75cMnGZobBgp8TqBJX_EmYRaSjg(
                        (CredentialProviderGetSignInIntentController) first, (GetCredentialException) second);
                break;
            }
            case 6: {
                CreatePasswordCredentialController.$r8$lambda$eaMWeJGgmTAdp_rnPfcm8sJpXI8(
                        (CreatePasswordCredentialController) first, (CreateCredentialException) second);
                break;
            }
            case 7: {
                CreatePublicKeyCredentialController.$r8$lambda$BRPev__kVq7w295qbsSiomk3uFU(
                        (CreateRequestHandler) first, (CreateCredentialException) second);
                break;
            }
            case 8: {
                AFj1rSDK.b((AFj1rSDK) first, (Runnable) second);
                break;
            }
            case 9: {
                JobService service = (JobInfoSchedulerService) first;
                JobParameters parameters = (JobParameters) second;
                int unusedCode = JobInfoSchedulerService.a;
                // Passing false to jobFinished tells the scheduler that the job is complete and
                // should not be rescheduled.
                service.jobFinished(parameters, false);
                break;
            }
            default: {
                FilterSet filters = (FilterSet) first;
                AnalysisSession session = (AnalysisSession) second;
                Set set = new HashSet<>();
                // A null filter set is accepted and leaves the set empty; otherwise all of its
                // items are copied in.
                if (filters != null) {
                    set.addAll(filters.items);
                }
                // A null config throws NullPointerException here.
                session.config.getClass();
                break;
            }
        }
    }


}
