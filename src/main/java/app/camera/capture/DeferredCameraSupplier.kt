/*
 * Lazily produces one deferred value per caseIndex, casting source to the type each branch
 * expects. The branches cover an ultra-wide flash quirk check, the session collector, a camera's
 * physical camera IDs, a holder's stored value, construction of Z_2 for an activity, camera
 * metadata, and the surfaces of the merged session config. The surfaces branch requires a valid
 * validator first.
 */
package app.camera.capture

import app.camera.core.CaptureSessionConfig
import app.camera.core.SessionConfigValidator
import app.camera.core.SurfaceHandle
import app.camera.pipe.CameraMetadata
import app.camera.pipe.IdFormatter
import android.os.Build
import android.os.Trace
import android.util.Log
import androidx.camera.camera2.compat.quirk.UltraWideFlashCaptureUnderexposureQuirk
import androidx.credentials.playservices.controllers.identityauth.createpassword.CredentialProviderCreatePasswordController
import androidx.lifecycle.Z_2
import app.activity.HostActivity
import app.camera.config.QuirksProvider
import app.camera2.CameraGraphModule
import app.camera4.FocusUtils
import app.state.ValueHolder
import camera.CameraBinding
import camera.SessionConfigCollector
import java.util.Collections

// The case index selects which deferred value this supplier produces.
class DeferredCameraSupplier(
    val source: Any?,
    val caseIndex: Int
) : () -> Any? {
    override fun invoke(): Any? {
        when (caseIndex) {
            // Reads keySize of a TorchFlashCipher as a QuirksProvider; the result is true when the
            // ultra-wide flash underexposure quirk is registered.
            0 -> return (source as TorchFlashCipher).keySize.let {
                it as QuirksProvider
                it.quirks().containsQuirk(UltraWideFlashCaptureUnderexposureQuirk::class.java)
            }
            1 -> return (source as CameraGraphModule)
                .sessionCollectorProvider.get() as SessionConfigCollector
            2 -> return (source as FocusUtils).let {
                val cameraId = IdFormatter.format(it.cameraId)
                // physicalCameraIds needs API 28 (P), so earlier versions return an empty set
                // without touching characteristics.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    emptySet<IdFormatter>()
                } else {
                    try {
                        val traceLabel = "$cameraId#physicalCameraIds"
                        try {
                            Trace.beginSection(traceLabel)
                            val physicalIds: Set<String> = it.characteristics.physicalCameraIds
                            Log.i(
                                "CXCP",
                                "Loaded physicalCameraIds from ${cameraId}: $physicalIds"
                            )
                            (physicalIds ?: emptySet()).map { value ->
                                IdFormatter.validate(value)
                                IdFormatter(value)
                            }.toSet()
                        } finally {
                            Trace.endSection()
                        }
                    } catch (e: AssertionError) {
                        Log.w(
                            "CXCP",
                            "Failed to getPhysicalCameraIds from $cameraId",
                            e
                        )
                        emptySet<IdFormatter>()
                    } catch (e: NullPointerException) {
                        Log.w(
                            "CXCP",
                            "Failed to getPhysicalCameraIds from $cameraId",
                            e
                        )
                        emptySet<IdFormatter>()
                    }
                }
            }
            3 -> return (source as ValueHolder).let {
                val valueReader = it.reader
                // Throws IllegalArgumentException while the value is still null; otherwise the
                // reader receives both the holder and its value.
                val value = it.value
                    ?: throw IllegalArgumentException("Value should be initialized")
                valueReader.read(it, value)
            }
            4 -> return CredentialProviderCreatePasswordController.`$r8$lambda$GFlJXL_70gAT0nTUSI_7R5m2R5o`(
                source as CredentialProviderCreatePasswordController
            )
            5 -> return (source as HostActivity).let {
                // Passes the intent's extras, or null when there is no intent or it has no extras.
                Z_2(it.application, it, it.intent?.extras)
            }
            6 -> return (source as CameraBinding).let {
                CameraMetadata.create(it.holder.metadata)
            }
            else -> return (source as SessionConfigCollector)
                .let {
                    // The validator must report valid, or IllegalStateException is thrown. With an
                    // output config, its surface is appended after the config's surfaces: [s1, s2]
                    // plus o gives a read-only [s1, s2, o]. Without one, the config's own surface
                    // list is returned as is.
                    val mergedConfig = it.mergedConfig
                    val sessionConfigs =
                        if (!(
                                it.validator.value as SessionConfigValidator
                                )
                                .isValid()
                        ) throw IllegalStateException("Check failed.")
                        else (mergedConfig.value as CaptureSessionConfig).outputConfig
                            ?.let { outputConfig ->
                                val surfaces = ArrayList<SurfaceHandle>()
                                surfaces.addAll((mergedConfig.value as CaptureSessionConfig).surfaces)
                                surfaces.add(outputConfig.surface)
                                Collections.unmodifiableList(surfaces)
                            } ?: (mergedConfig.value as CaptureSessionConfig).surfaces
                    sessionConfigs
                }
        }
    }
}
