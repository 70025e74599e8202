package me.didit.sdk.core.ml

import android.content.Context
import android.util.Log

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

import me.didit.sdk.core.network.ApiConfig
import me.didit.sdk.core.utils.SdkLogger

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads and caches ML models from the backend on-demand.
 *
 * Models are cached in the app's cache directory.
 */
object ModelDownloader {

    private const val DOCUMENT_MODEL_FILENAME = "model_float16_5.tflite"
    private const val FACE_MODEL_FILENAME = "blaze_face_short_range.tflite"
    private const val CACHE_DIR = "DiditModels"

    // Expected model file sizes in bytes
    private const val DOCUMENT_MODEL_EXPECTED_SIZE = 5_716_024L
    private const val FACE_MODEL_EXPECTED_SIZE = 193_536L

    /**
     * One client is shared by both models. The read timeout applies to each socket read, not to
     * the whole transfer.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    /**
     * Gets the local path to the document detection model.
     * Downloads it if not already cached.
     *
     * @param context Application context
     * @return File pointing to the model, or null if download failed
     */
    suspend fun ensureModelAvailable(context: Context): File? {
        val cacheDir = File(context.cacheDir, CACHE_DIR)
        val modelFile = File(cacheDir, DOCUMENT_MODEL_FILENAME)

        // Check if model already exists and is valid
        if (modelFile.exists() && modelFile.length() == DOCUMENT_MODEL_EXPECTED_SIZE) {
            if (SdkLogger.isEnabled()) Log.d("DiditSDK", "[ModelDownloader] Using cached model: ${modelFile.absolutePath} (${modelFile.length()} bytes)")
            return modelFile
        }

        // Download the model
        return try {
            // execute() inside is synchronous and no dispatcher switch happens here, so the
            // network call runs on the caller's thread.
            downloadModel(context, modelFile)
        } catch (e: Exception) {
            if (SdkLogger.isEnabled()) Log.e("DiditSDK", "[ModelDownloader] Failed to download model: ${e.message}")
            null
        }
    }

    @Throws(IOException::class)
    private fun downloadModel(context: Context, targetFile: File, filename: String = DOCUMENT_MODEL_FILENAME): File? {
        // Both models are fetched from ApiConfig.webUrl with the file name appended.
        val modelUrl = "${ApiConfig.webUrl}/$filename"

        if (SdkLogger.isEnabled()) Log.i("DiditSDK", "[ModelDownloader] Downloading model from: $modelUrl")

        // Ensure parent directory exists
        targetFile.parentFile?.mkdirs()

        val request = Request.Builder()
            .url(modelUrl)
            .build()

        // An IOException here is thrown before the try below, so the caller's catch turns it into
        // null.
        val response = httpClient.newCall(request).execute()

        if (!response.isSuccessful) {
            if (SdkLogger.isEnabled()) Log.e("DiditSDK", "[ModelDownloader] Download failed: HTTP ${response.code}")
            response.close()
            return null
        }

        // Every return path from here on closes the response to release the connection.
        val body = response.body
        if (body == null) {
            if (SdkLogger.isEnabled()) Log.e("DiditSDK", "[ModelDownloader] Download failed: empty response body")
            response.close()
            return null
        }

        // Download to temporary file first
        val tempFile = File(targetFile.parentFile, "${filename}.tmp")

        try {
            // This is -1 when the server sends no length, in which case progress logging is
            // skipped.
            val contentLength = body.contentLength()

            tempFile.outputStream().use { output ->
                body.byteStream().use { input ->
                    val buffer = ByteArray(8192)
                    var bytesRead: Int
                    var totalBytesRead = 0L

                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        output.write(buffer, 0, bytesRead)
                        totalBytesRead += bytesRead

                        // Log progress
                        if (contentLength > 0) {
                            val progress = (totalBytesRead * 100 / contentLength).toInt()
                            // Several 8 KB chunks can map to the same percentage, so one step may
                            // be logged more than once.
                            if (progress % 20 == 0) { // Log every 20%
                                if (SdkLogger.isEnabled()) Log.d("DiditSDK", "[ModelDownloader] Download progress: $progress%")
                            }
                        }
                    }
                }
            }

            // Only the two known file names have an expected size; other names skip this check.
            val expectedSize = expectedSizeFor(filename)
            if (expectedSize != null && tempFile.length() != expectedSize) {
                if (SdkLogger.isEnabled()) Log.e("DiditSDK", "[ModelDownloader] Unexpected model size: ${tempFile.length()} bytes (expected $expectedSize)")
                tempFile.delete()
                response.close()
                return null
            }

            // Move temp file to final location
            if (tempFile.renameTo(targetFile)) {
                if (SdkLogger.isEnabled()) Log.i("DiditSDK", "[ModelDownloader] Model downloaded successfully: ${targetFile.length()} bytes")
                response.close()
                return targetFile
            } else {
                if (SdkLogger.isEnabled()) Log.e("DiditSDK", "[ModelDownloader] Failed to rename temp file")
                tempFile.delete()
                response.close()
                return null
            }

        } catch (e: Exception) {
            if (SdkLogger.isEnabled()) Log.e("DiditSDK", "[ModelDownloader] Download error: ${e.message}")
            tempFile.delete()
            response.close()
            return null
        }
    }

    /**
     * These are the same constants the cache-hit checks use, so a size change must update both.
     */
    private fun expectedSizeFor(filename: String): Long? = when (filename) {
        DOCUMENT_MODEL_FILENAME -> DOCUMENT_MODEL_EXPECTED_SIZE
        FACE_MODEL_FILENAME -> FACE_MODEL_EXPECTED_SIZE
        else -> null
    }

    /**
     * Clears cached models to force re-download.
     */
    fun clearCache(context: Context) {
        val cacheDir = File(context.cacheDir, CACHE_DIR)
        if (cacheDir.exists()) {
            // This removes both models and any leftover .tmp files, so the next ensure call
            // downloads again.
            cacheDir.deleteRecursively()
            if (SdkLogger.isEnabled()) Log.i("DiditSDK", "[ModelDownloader] Cache cleared")
        }
    }

    /**
     * Clears cached face detection model.
     */
    fun clearFaceModelCache(context: Context) {
        val cacheDir = File(context.cacheDir, CACHE_DIR)
        val faceModelFile = File(cacheDir, FACE_MODEL_FILENAME)
        if (faceModelFile.exists()) {
            // Only the face model is removed; the document model and any .tmp files stay.
            faceModelFile.delete()
            if (SdkLogger.isEnabled()) Log.i("DiditSDK", "[ModelDownloader] Face model cache cleared")
        }
    }

    /**
     * Gets the local path to the face detection model.
     * Downloads it if not already cached.
     *
     * @param context Application context
     * @return File pointing to the model, or null if download failed
     */
    suspend fun ensureFaceModelAvailable(context: Context): File? {
        val cacheDir = File(context.cacheDir, CACHE_DIR)
        val modelFile = File(cacheDir, FACE_MODEL_FILENAME)

        // Check if model already exists and is valid
        if (modelFile.exists() && modelFile.length() == FACE_MODEL_EXPECTED_SIZE) {
            if (SdkLogger.isEnabled()) Log.d("DiditSDK", "[ModelDownloader] Using cached face model: ${modelFile.absolutePath} (${modelFile.length()} bytes)")
            return modelFile
        }

        // Download the model
        return try {
            downloadModel(context, modelFile, FACE_MODEL_FILENAME)
        } catch (e: Exception) {
            if (SdkLogger.isEnabled()) Log.e("DiditSDK", "[ModelDownloader] Failed to download face model: ${e.message}")
            null
        }
    }
}
