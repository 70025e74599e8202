/*
 * Runs one of several camera lookups, picked by the kind code, when the instance is invoked as a
 * no-argument function. The source must have the type that the chosen kind casts to, or invoke
 * throws ClassCastException.
 */
package app.camera2

import android.hardware.camera2.CameraCharacteristics
import android.os.Build
import android.os.Trace
import android.util.Log
import app.camera4.CameraDescriptor
import app.concurrent.ResultBox
import camera.CameraSetup

class CameraQueryFunction(val source: Any?, val kind: Int) : () -> Any? {

    override fun invoke(): Any? =
        when (kind) {
            0 -> (source as CameraComponents).cameraHandleProvider.get() as CameraHandle
            1 -> {
                val descriptor = source as CameraDescriptor
                val cameraId = descriptor.cameraId

                // Session keys need API 28, so older releases get an empty set without calling the
                // platform.
                if (Build.VERSION.SDK_INT < 28) {
                    emptySet<Any>()
                } else {
                    try {
                        try {
                            Trace.beginSection("Camera-$cameraId#availableSessionKeys")
                            val characteristics = descriptor.characteristics
                            // the platform call can return null
                            (characteristics.availableSessionKeys ?: emptyList()).toSet()
                        } finally {
                            Trace.endSection()
                        }
                    } catch (e: AssertionError) {
                        Log.w("CXCP", "Failed to getAvailableSessionKeys from Camera-$cameraId", e)
                        emptySet<Any>()
                    }
                }
            }

            2 -> source

            // Only the first box in the list is read, and an empty list throws
            // IndexOutOfBoundsException.
            3 -> (source as List<ResultBox<Unit>>)[0].result()

            else ->
                ((source as CameraSetup).metadata as CameraDescriptor).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                    ?: throw IllegalStateException("Required value was null.")
        }
}
