/*
 * Runs one deferred task per caseIndex, casting source to the type the branch expects; each call
 * repeats the work. The tasks include building camera metadata, completing an in-app update,
 * reading characteristic keys, fetching camera state and saving registry state into a bundle.
 * Others wrap an observer or map every session surface to a stream use case value.
 */
package app.camera.capture

import android.media.MediaCodec
import android.os.Trace
import android.util.Log
import app.activity.Observer
import app.activity.ObserverAdapter
import app.bundle.BundleUtils
import app.camera.pipe.CameraMetadata
import app.camera.pipe.IdFormatter
import app.camera.state.CameraStateHolder
import app.camera2.CameraProperties
import app.camera2.CaptureOptions
import app.camera4.CameraDeviceComponent
import app.camera4.FocusUtils
import app.inappupdate.InAppUpdater
import app.core2.CameraUseCase
import app.state.StateSaver
import com.appsflyer.internal.AFc1cSDK
import androidx.credentials.playservices.controllers.identitycredentials.createpublickeycredential.CreatePublicKeyCredentialController
import androidx.lifecycle.W_2
import androidx.lifecycle.k0_2
import camera.SessionConfigCollector
import java.util.LinkedHashMap

// The case index selects which deferred task this supplier runs.
class MiscTaskSupplier(
    val source: Any?,
    val caseIndex: Int
) : () -> Any? {
    override fun invoke(): Any? {
        when (caseIndex) {
            0 -> return (source as CameraProperties).let {
                CameraMetadata.create(it.cameraMetadata)
            }
            1 -> return (source as InAppUpdater).let {
                // Nothing happens when no update manager is set; Unit is returned in both cases.
                it.appUpdateManager?.completeUpdate()
                Unit
            }
            2 -> return (source as FocusUtils).let {
                val cameraId = IdFormatter.format(it.cameraId)
                // A null key list and an AssertionError both yield an empty set; the error is
                // logged with the camera ID.
                try {
                    val traceLabel = "$cameraId#keys"
                    try {
                        // endSection runs in finally so the trace section closes even when reading
                        // keys throws.
                        Trace.beginSection(traceLabel)
                        (it.characteristics.keys
                            ?: emptyList()).toSet()
                    } finally {
                        Trace.endSection()
                    }
                } catch (e: AssertionError) {
                    Log.w("CXCP", "Failed to getKeys from $cameraId}", e)
                    emptySet<Any?>()
                }
            }
            3 -> return (source as CameraDeviceComponent).let {
                it.stateProvider
                    .get() as CameraStateHolder
            }
            4 -> return (source as StateSaver).let {
                // Starts from an empty bundle so only entries the registry writes appear. Returns
                // null instead of an empty bundle when nothing was saved.
                val bundle = BundleUtils.bundleOf(
                    *arrayOf<Pair<String, Any?>>()
                )
                it.registry.saveInto(
                    bundle
                )
                if (bundle.isEmpty) null else bundle
            }
            5 -> return (source as androidx.compose.runtime.r_2).let {
                it.m()
            }
            6 -> return CreatePublicKeyCredentialController.`$r8$lambda$a_6C8FvoS0_mJrJ_QxqiYGSfhnQ`(
                source as CreatePublicKeyCredentialController
            )
            7 -> return (source as k0_2).let {
                W_2.i(it)
            }
            8 -> return (source as AFc1cSDK).let {
                AFc1cSDK.b(it)
            }
            9 -> return (source as Observer).let {
                ObserverAdapter(it)
            }
            else -> return (source as SessionConfigCollector)
                .let {
                    // Takes each use case's primary or secondary session config according to the
                    // collector's primary flag, then pairs every surface of that config with a
                    // stream use case value.
                    @Suppress("UNCHECKED_CAST")
                    (it.sessions as Iterable<CameraUseCase>).map { current ->
                        val config = if (
                            it.primary
                        ) {
                            current.sessionConfig
                        } else {
                            current.secondarySessionConfig
                        }
                        config
                    }.flatMap { config ->
                        val sessionConfig =
                            config.surfaces
                        val preProcessRequest =
                            config.repeatingCaptureConfig
                        sessionConfig.map { surface ->
                            val batterySavingPreprocessor =
                                preProcessRequest.implementationOptions
                            val extra =
                                CaptureOptions.STREAM_USE_CASE

                            // An explicit non-null STREAM_USE_CASE option on the repeating capture
                            // config wins. Otherwise a surface whose container class is MediaCodec
                            // gets 1L and any other surface gets 0L; with no option set, a
                            // MediaCodec surface maps to 1 and every other surface to 0.
                            val default =
                                if (batterySavingPreprocessor.options.containsKey(
                                        extra
                                    ) &&
                                    batterySavingPreprocessor.retrieveOption(
                                        extra
                                    ) != null
                                ) {
                                    batterySavingPreprocessor.retrieveOption(
                                        extra
                                    )!!
                                } else if (surface.containerClass ==
                                    MediaCodec::class.java
                                ) {
                                    1L
                                } else {
                                    0L
                                }
                            surface to default
                        }
                    }.toMap(LinkedHashMap())
                }
        }
    }
}
