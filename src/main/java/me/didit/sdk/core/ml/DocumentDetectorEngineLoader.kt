package me.didit.sdk.core.ml

import android.util.Log

import me.didit.sdk.core.utils.SdkLogger

/**
 * Reflective loader for the opt-in `didit-sdk-autodetection` module. When
 * the module is not on the consumer's classpath we degrade gracefully to
 * manual capture.
 */
object DocumentDetectorEngineLoader {

    private const val IMPL_CLASS =
        "me.didit.sdk.autodetection.ml.MediaPipeDocumentDetector"

    /**
     * Returns a fresh [DocumentDetectorEngine] if the autodetection module
     * is bundled, or `null` when it isn't — the caller should fall back
     * to manual capture in that case.
     */
    fun create(): DocumentDetectorEngine? {
        return try {
            // The class is looked up by name so this module needs no compile-time dependency on
            // the autodetection module. The class must have a no-argument constructor.
            val instance = Class.forName(IMPL_CLASS)
                .getDeclaredConstructor()
                .newInstance()
            // If the class is present but does not implement DocumentDetectorEngine, this throws
            // ClassCastException, and the Throwable branch below turns that into null.
            instance as DocumentDetectorEngine
        } catch (e: ClassNotFoundException) {
            if (SdkLogger.isEnabled()) {
                Log.i(
                    "DiditSDK",
                    "[DocumentDetectorEngineLoader] MediaPipe auto-detection not bundled; manual capture only. " +
                        "Add 'me.didit:didit-sdk-autodetection' to enable.",
                )
            }
            null
        } catch (t: Throwable) {
            if (SdkLogger.isEnabled()) {
                Log.e(
                    "DiditSDK",
                    "[DocumentDetectorEngineLoader] Failed to load MediaPipe document detector: ${t.message}",
                )
            }
            null
        }
    }
}
