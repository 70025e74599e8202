/*
 * Lazily produces one of several camera values, chosen by the caseIndex given at construction.
 * Source must be the type that branch casts to, or invoke throws ClassCastException. The branches
 * cover the control handle, zoom defaults, the available capture-request keys, a filled session
 * validator and camcorder resolutions.
 */
package app.camera.capture

import android.os.Trace
import android.util.Log
import android.util.Size
import androidx.camera.camera2.compat.quirk.CamcorderProfileResolutionQuirk
import app.camera.core.SessionConfigValidator
import app.camera.pipe.IdFormatter
import app.camera2.CameraControlHandle
import app.camera2.CameraProperties
import app.camera2.ZoomRange
import app.camera4.FocusUtils
import app.common.Utils
import app.core2.CameraUseCase
import app.logging.DebugFlags
import camera.SessionConfigCollector
import camera.ZoomValue

// The case index selects which deferred value this supplier produces.
class CaptureKeysSupplier(
    val source: Any?,
    val caseIndex: Int
) : () -> Any? {
    override fun invoke(): Any? {
        when (caseIndex) {
            0 -> return (source as ControlModule).let {
                it.controlProvider.get() as CameraControlHandle
            }
            1 -> return Utils.fromCameraProperties(source as CameraProperties)
            2 -> return (source as ZoomRange).let {
                // The starting zoom ratio is 1.0, with the range's bounds as limits; a range of
                // 0.5 to 10 gives ZoomValue(1.0f, 0.5f, 10.0f).
                ZoomValue(
                    1.0f,
                    it.minZoomRatio,
                    it.maxZoomRatio
                )
            }
            3 -> return (source as FocusUtils).let { it ->
                val cameraId = IdFormatter.format(it.cameraId)
                // An AssertionError while reading characteristics is logged with the camera ID and
                // yields an empty set, so callers see no keys instead of a crash. A null key list
                // also yields an empty set.
                try {
                    val traceLabel = "$cameraId#availableCaptureRequestKeys"
                    try {
                        // The trace section wraps only the characteristics read; endSection sits
                        // in finally so begin and end stay paired even when the read throws.
                        Trace.beginSection(traceLabel)
                        (it.characteristics.availableCaptureRequestKeys
                            ?: emptyList()).toSet()
                    } finally {
                        Trace.endSection()
                    }
                } catch (e: AssertionError) {
                    Log.w("CXCP", "Failed to getAvailableCaptureRequestKeys from $cameraId", e)
                    emptySet<Any?>()
                }
            }
            4 -> return (source as androidx.compose.runtime.r_2).let {
                it.m()
            }
            5 -> return (source as SessionConfigCollector).let {
                val validator = SessionConfigValidator()
                @Suppress("UNCHECKED_CAST")
                val sessionConfigs = it.sessions as Collection<CameraUseCase>
                // Adds each use case's primary or secondary session config to a new validator,
                // depending on the collector's primary flag. The filled validator is returned
                // without being checked here.
                for (element in sessionConfigs) {
                    val config = if (
                        it.primary
                    ) {
                        element.sessionConfig
                    } else {
                        element.secondarySessionConfig
                    }
                    validator.add(config)
                }
                validator
            }
            else -> return (source as CamcorderProfileResolutionQuirk).let {
                val quirk = it
                // Asks the quirk for sizes with argument 34. A null array becomes an empty list,
                // and the list is logged only when debug logging for the tag is enabled.
                val sizes: Array<Size>? =
                    quirk.a.a(34)
                (sizes?.asList()
                    ?: emptyList())
                    .apply {
                        if (DebugFlags.isLoggable(
                                "CXCP"
                            )
                        ) {
                            Log.d(
                                "CXCP",
                                "supportedResolutions = $this"
                            )
                        }
                    }
            }
        }
    }
}
