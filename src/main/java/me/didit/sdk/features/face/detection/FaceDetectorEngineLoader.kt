package me.didit.sdk.features.face.detection

import android.util.Log
import me.didit.sdk.core.utils.SdkLogger

/**
 * Resolves the [FaceDetectorEngine] implementation at runtime.
 *
 * The MediaPipe-backed implementation lives in the optional
 * `didit-sdk-autodetection` module. When that module is on the consumer's
 * classpath the loader instantiates it via reflection; otherwise we return
 * `null` and only manual capture is available.
 */
internal object FaceDetectorEngineLoader {

    /**
     * Kept as a string so this module builds without the autodetection module; renaming that class
     * quietly leaves only manual capture.
     */
    private const val IMPL_CLASS = "me.didit.sdk.autodetection.ml.MediaPipeFaceDetector"

    /**
     * Attempt to create a [FaceDetectorEngine] backed by MediaPipe.
     *
     * @return a ready-to-initialize engine, or `null` if the autodetection
     *   module is not present at runtime or fails to load. Logging happens
     *   only when [SdkLogger] is enabled.
     */
    fun create(): FaceDetectorEngine? {
        return try {
            val clazz = Class.forName(IMPL_CLASS)
            // Needs a no-argument constructor; otherwise the reflection error falls to the
            // Throwable branch and null is returned.
            val ctor = clazz.getDeclaredConstructor()
            val instance = ctor.newInstance()
            instance as FaceDetectorEngine
        } catch (e: ClassNotFoundException) {
            if (SdkLogger.isEnabled()) {
                Log.i("DiditSDK", "[FaceDetectorEngineLoader] MediaPipe auto-detection not bundled; manual capture only. Add 'me.didit:didit-sdk-autodetection' to enable.")
            }
            null
        } catch (e: Throwable) {
            // Any other load failure also yields no engine instead of propagating.
            if (SdkLogger.isEnabled()) {
                Log.e("DiditSDK", "[FaceDetectorEngineLoader] Failed to load MediaPipe face detector: ${e.message}")
            }
            null
        }
    }
}
