package me.didit.sdk.features.sandbox

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Log
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.document.camera.ImageProcessor

/**
 * Loads the bundled sandbox sample documents as upload-ready bytes.
 */
object SandboxSampleLoader {

    /**
     * Decodes the image at [resId] and returns it as JPEG bytes via the shared
     * compression pipeline [ImageProcessor.compressForFileUpload]. Returns
     * `null` if the resource cannot be decoded or an exception is thrown.
     */
    fun loadJpegBytes(context: Context, resId: Int): ByteArray? {
        return try {
            // decodeResource returns null for an undecodable resource, and this early return
            // yields null from the function.
            val bitmap = BitmapFactory.decodeResource(context.resources, resId) ?: return null
            ImageProcessor.compressForFileUpload(bitmap)
        } catch (e: Exception) {
            // Exceptions from decoding or compression both end here. The caller sees only null.
            if (SdkLogger.isEnabled())
                Log.e(
                    "DiditSDK",
                    "[SandboxSampleLoader] Failed to decode sample resource: ${e.message}"
                )
            null
        }
    }
}
