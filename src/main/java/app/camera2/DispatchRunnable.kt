/*
 * Packs a deferred call into a Runnable so it can be handed to an executor. The taskId picks the
 * branch, and target and argument are cast to the types that branch expects, so a wrong pairing
 * fails with ClassCastException only when run, not when built. Branch 3 chains into branch 4 by
 * posting a new DispatchRunnable on the capture session's executor, so a processing failure
 * reaches the session callback only after the request state is marked complete. Branch 5 prunes a
 * camera repository map while holding its lock.
 */
package app.camera2

import android.content.Context
import android.hardware.camera2.CameraCaptureSession
import android.media.metrics.PlaybackErrorEvent
import androidx.camera.core.ImageCaptureException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.playservices.controllers.identityauth.beginsignin.CredentialProviderBeginSignInController
import androidx.credentials.playservices.controllers.identityauth.createpublickeycredential.CredentialProviderCreatePublicKeyCredentialController
import androidx.credentials.playservices.controllers.identitycredentials.createpublickeycredential.CreatePublicKeyCredentialController
import app.bridge.OrientationEventStream
import app.core2.CameraIdentifier
import camera.CaptureCallbackAdapter
import cameraimpl.CallbackDispatcher
import cameraimpl.CameraRemovalListener
import com.appsflyer.internal.AFi1eSDK
import debug.DebugFlags
import imagecapture.CaptureSession
import imagecapture.PhotoRequest
import io.flutter.embedding.engine.systemchannels.PlatformChannel
import io.flutter.plugins.webviewflutter.JavaScriptChannel
import kotlin.jvm.internal.K_2
import metrics.NetworkReporter
import org.json.JSONException
import processing.Request2
import processing.RequestHandler
import serialization.OrientationSerializer
import threading.Tracer
import util.Preconditions

// Runs one of several deferred tasks, selected by taskId, on a target with one argument.
class DispatchRunnable(
  val taskId: Int,
  val target: Any?,
  val argument: Any?
) : Runnable {
  override fun run() {
    // Any taskId outside 0 to 11, negative ones included, falls to the else branch and is treated
    // as a NetworkReporter playback error.
    when (taskId) {
      // The target must be a CallbackDispatcher that is also a CaptureCallbackAdapter, and the
      // abort is reported with a fixed sequence id of -1.
      0 -> ((target as CallbackDispatcher) as CaptureCallbackAdapter).callback
        .onCaptureSequenceAborted(argument as CameraCaptureSession, -1)
      1 -> (target as RequestHandler).handleRequest(argument as Request2)
      2 -> {
        val stream = target as OrientationEventStream
        val orientation = argument as PlatformChannel.DeviceOrientation
        stream.eventSink?.success(OrientationSerializer.serialize(orientation))
      }
      3 -> {
        val request = target as PhotoRequest
        val exception = argument as ImageCaptureException
        // The failure is logged even when the request was already aborted.
        DebugFlags.logError("ProcessingRequest", "onProcessFailure: request ID = " + request.requestId, exception)
        val state = request.state
        Tracer.checkMainThread()
        // An aborted request stops here after logging, and its session callback gets no error.
        if (!state.aborted) {
          // Throws unless the image-captured future has already completed, so a final failure may
          // only follow that capture.
          Preconditions.checkState(
            state.captureTracker.future.isDone,
            "onImageCaptured() must be called before onFinalResult()"
          )
          state.markComplete()
          Tracer.checkMainThread()
          val session = state.session
          // The error is handed to branch 4 on the session's own executor, and this happens only
          // after the state is marked complete.
          session.executor.execute(DispatchRunnable(4, session, exception))
        }
      }
      4 -> {
        val session = target as CaptureSession
        val exception = argument as ImageCaptureException
        val callback = session.callback
          ?: throw IllegalStateException("One and only one callback is allowed.")
        callback.onError(exception)
      }
      5 -> {
        val repository = (target as CameraRemovalListener).repository
        val removedCameraIds = argument as Set<CameraIdentifier>
        Tracer.checkMainThread()
        // The lock keeps the cameras map from changing during the scan and the removal.
        synchronized(repository.lock) {
          for (removed in removedCameraIds) {
            // Matches are collected first and removed afterwards, because removing from the map
            // while iterating its key set can throw ConcurrentModificationException.
            val matching = ArrayList<CameraIdentifier>()
            for (key in repository.cameras.keys) {
              // Keys match on id alone, so if the map holds two keys with id "1" and the set holds
              // one identifier with id "1", both keys are removed.
              if (key.id == removed.id) {
                matching.add(key)
              }
            }
            for (key in matching) {
              repository.cameras.remove(key)
            }
          }
        }
      }
      // Branches 6 to 11 pass the target itself and the cast argument straight to a function on
      // the target's own type.
      6 -> CredentialProviderBeginSignInController.`$r8$lambda$bX94tmVfw35tJWeqEKGAQZzZkaQ`(
        target as CredentialProviderBeginSignInController,
        argument as K_2
      )
      7 -> CredentialProviderCreatePublicKeyCredentialController.`$r8$lambda$xG7aC36yEeU3rzUN41d2He3Ikvk`(
        target as CredentialProviderCreatePublicKeyCredentialController,
        argument as JSONException
      )
      8 -> CredentialProviderCreatePublicKeyCredentialController.`$r8$lambda$VUqNJAznfCJ24r3aYgFf05ZDxj0`(
        target as CredentialProviderCreatePublicKeyCredentialController,
        argument as Throwable
      )
      9 -> CreatePublicKeyCredentialController.`$r8$lambda$eKqAcBOVoI3C5613LPG_ls3vZIc`(
        target as CreatePublicKeyCredentialController,
        argument as CreateCredentialException
      )
      10 -> AFi1eSDK.a(target as AFi1eSDK, argument as Context)
      11 -> JavaScriptChannel.a(target as JavaScriptChannel, argument as String)
      else -> (target as NetworkReporter).playbackSession.reportPlaybackErrorEvent(argument as PlaybackErrorEvent)
    }
  }
}
