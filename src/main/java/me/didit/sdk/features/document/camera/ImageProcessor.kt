/*
 * Turns camera bitmaps and picked image bytes into JPEG byte arrays for upload, and checks file
 * sizes and pixel dimensions before that. Camera captures go from prepareForUpload to
 * cropToDocumentFrame, then compress, then resizeForUpload, then compressToJpeg. Guide-frame crops
 * map on-screen coordinates into image pixels through a visible-area rectangle. Bitmaps a method
 * creates along the way are recycled by it, but bitmaps passed in by the caller are left alone.
 * The one exception is the bitmap that processForUpload decodes itself. Failures are logged only
 * when SdkLogger is enabled, and the method then returns its input, the original bytes or null.
 */
package me.didit.sdk.features.document.camera

import androidx.exifinterface.media.ExifInterface

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.util.Log

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.DocumentType

internal object ImageProcessor {

    /**
     * Limit checked by isFileSizeValid: 10 × 1024 × 1024 = 10,485,760 bytes.
     */
    const val MAX_FILE_SIZE_BYTES = 10 * 1024 * 1024

    /**
     * The proof-of-address limits are 6 MiB for images and 15 MiB for PDFs, and isPoaFileSizeValid
     * returns the matching megabyte figure.
     */
    const val MAX_POA_IMAGE_SIZE_BYTES = 6 * 1024 * 1024

    const val MAX_POA_PDF_SIZE_BYTES = 15 * 1024 * 1024

    /**
     * Width divided by height. cropToDocumentFrame derives the crop height as width / ratio.
     */
    const val ID_CARD_ASPECT_RATIO = 1.586f

    const val PASSPORT_ASPECT_RATIO = 1.42f

    /**
     * resizeForUpload scales down so that width ≤ 2500 and height ≤ 3000, keeping the aspect
     * ratio.
     */
    private const val MAX_UPLOAD_WIDTH = 2500

    private const val MAX_UPLOAD_HEIGHT = 3000

    /**
     * Used by prepareForUpload: 300 KB is a target of 307,200 bytes.
     */
    private const val UPLOAD_TARGET_SIZE_KB = 300

    /**
     * Both sides must reach 300 px for the dimension checks to pass.
     */
    private const val MIN_DIMENSION = 300

    private const val MAX_FILE_UPLOAD_DIMENSION = 1200

    private const val FILE_UPLOAD_JPEG_QUALITY = 80

    private const val MAX_DISPLAY_DIMENSION = 4096

    /**
     * Each side of the guide frame is widened by 15% of its width or height before cropping.
     */
    private const val GUIDE_DISPLAY_MARGIN_RATIO = 0.15f

    private const val MIN_RESIZE_DIMENSION = 400

    /**
     * Passports get 1.42, and every other document type uses the ID-card ratio.
     */
    fun aspectRatio(documentType: DocumentType): Float = when (documentType) {
        DocumentType.PASSPORT -> PASSPORT_ASPECT_RATIO
        else -> ID_CARD_ASPECT_RATIO
    }

    /**
     * Returns null if any step throws. The crop always finishes, because on failure it falls back
     * to the original image.
     */
    fun prepareForUpload(image: Bitmap, documentType: DocumentType): ByteArray? = try {
        val cropped = cropToDocumentFrame(image, aspectRatio(documentType))
        val compressed = compress(cropped, UPLOAD_TARGET_SIZE_KB)
        if (compressed == null && SdkLogger.isEnabled) {
            Log.e("DiditSDK", "[ImageProcessor] Compression failed")
        }
        // The crop can be the input itself (full-frame crop or failed crop), so only a separate
        // bitmap is recycled.
        if (cropped !== image && !cropped.isRecycled) cropped.recycle()
        compressed
    } catch (e: Exception) {
        if (SdkLogger.isEnabled) Log.e("DiditSDK", "[ImageProcessor] prepareForUpload failed: ${e.message}")
        null
    }

    /**
     * Binary-searches JPEG quality for the largest file within the target. With the target 307,200
     * bytes, suppose quality 100 overshoots but 50 fits. Then the search narrows 50..100 to 75
     * (fits), 75..100 to 87 (too big), 75..87 to 81 (fits), 81..87 to 84 (too big), and stops at
     * 81..84 with the quality-81 bytes.
     */
    fun compress(image: Bitmap, targetSizeKB: Int): ByteArray? {
        val targetBytes = targetSizeKB * 1024

        val uploadReady = resizeForUpload(image)

        var bytes = compressToJpeg(uploadReady, 100)
        if (bytes.size <= targetBytes) {
            if (uploadReady !== image && !uploadReady.isRecycled) uploadReady.recycle()
            return bytes
        }

        var lowQuality = 50
        var highQuality = 100
        // Falls back to the quality-50 result when no tried quality fits the target
        var bestBytes: ByteArray? = compressToJpeg(uploadReady, 50)

        // If quality 50 is already too large, the search moves to the 10..50 window instead.
        if (bestBytes!!.size > targetBytes) {
            lowQuality = 10
            highQuality = 50
        }

        // Stops once the bounds are within 3. bestBytes changes only when a tried quality fits, so
        // the result is never larger than the last fitting attempt.
        while (highQuality - lowQuality > 3) {
            val midQuality = (lowQuality + highQuality) / 2
            bytes = compressToJpeg(uploadReady, midQuality)

            if (bytes.size <= targetBytes) {
                bestBytes = bytes
                lowQuality = midQuality
            } else {
                highQuality = midQuality
            }
        }

        if (uploadReady !== image && !uploadReady.isRecycled) uploadReady.recycle()
        return bestBytes
    }

    /**
     * Portrait images keep the full width. Others take 80% of the height. For 1080×1920 at 1.586,
     * the crop is 1080×680 at y=619. For 1920×1080, the crop is 1370×864 at x=274, y=108.
     */
    fun cropToDocumentFrame(image: Bitmap, aspectRatio: Float): Bitmap {
        val w = image.width.toFloat()
        val h = image.height.toFloat()

        val cropW: Float
        val cropH: Float

        if (h > w) {
            cropW = w
            cropH = w / aspectRatio
        } else {
            cropH = h * 0.8f
            cropW = cropH * aspectRatio
        }

        val x = ((w - cropW) / 2f).toInt().coerceAtLeast(0)
        val y = ((h - cropH) / 2f).toInt().coerceAtLeast(0)
        // Clamps so the crop never runs past the right or bottom edge when the computed frame is
        // wider or taller than the image.
        val width = cropW.toInt().coerceAtMost(image.width - x)
        val height = cropH.toInt().coerceAtMost(image.height - y)

        // Returns the input unchanged on failure, which is why callers compare identity before
        // recycling.
        return try {
            Bitmap.createBitmap(image, x, y, width, height)
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[ImageProcessor] cropToDocumentFrame failed: ${e.message}")
            image
        }
    }

    /**
     * Maps a guide rectangle in view coordinates to a crop of the image. Returns null for an empty
     * guide, a non-positive view size, a degenerate area, a result narrower than 2 px, or a failed
     * bitmap creation.
     */
    fun cropToGuideFrame(
        image: Bitmap,
        guideFrame: RectF,
        viewWidth: Float,
        viewHeight: Float,
        visibleRect: Rect?
    ): Bitmap? {
        if (guideFrame.isEmpty || viewWidth <= 0f || viewHeight <= 0f) return null

        // A supplied visibleRect is used only if it lies inside the image and is smaller than the
        // full image in some direction. Otherwise a centre-crop fill is assumed.
        val mappingRect = visibleRect?.let {
            if (it.isEmpty ||
                it.left < 0 || it.top < 0 ||
                it.right > image.width || it.bottom > image.height ||
                it.width() >= image.width && it.height() >= image.height
            ) {
                null
            } else {
                it
            }
        } ?: fillCenterVisibleRect(
            imageWidth = image.width,
            imageHeight = image.height,
            viewWidth = viewWidth,
            viewHeight = viewHeight
        )

        // With an 800 px wide guide, 120 px is added on each side, clamped to the view bounds.
        val marginX = guideFrame.width() * GUIDE_DISPLAY_MARGIN_RATIO
        val marginY = guideFrame.height() * GUIDE_DISPLAY_MARGIN_RATIO
        val left = (guideFrame.left - marginX).coerceAtLeast(0f)
        val top = (guideFrame.top - marginY).coerceAtLeast(0f)
        val right = (guideFrame.right + marginX).coerceAtMost(viewWidth)
        val bottom = (guideFrame.bottom + marginY).coerceAtMost(viewHeight)

        if (right <= left || bottom <= top) return null

        // One view pixel spans this many image pixels. A 1800×4000 mapping rectangle over a
        // 1080×2400 view gives about 1.667 on both axes.
        val scaleX = mappingRect.width().toFloat() / viewWidth
        val scaleY = mappingRect.height().toFloat() / viewHeight

        // Clamping right and bottom to at least x and y keeps width and height non-negative.
        val x = (mappingRect.left + left * scaleX).toInt().coerceIn(0, image.width)
        val y = (mappingRect.top + top * scaleY).toInt().coerceIn(0, image.height)
        val safeRight = (mappingRect.left + right * scaleX).toInt().coerceIn(x, image.width)
        val safeBottom = (mappingRect.top + bottom * scaleY).toInt().coerceIn(y, image.height)
        val width = safeRight - x
        val height = safeBottom - y

        if (width < 2 || height < 2) return null

        return try {
            Bitmap.createBitmap(image, x, y, width, height)
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[ImageProcessor] cropToGuideFrame failed: ${e.message}")
            null
        }
    }

    /**
     * Computes the image area a view shows when the image fills it centre-cropped. A 3000×4000
     * image in a 1080×2400 view (aspect 0.45) keeps 1800 px of width, giving Rect(600, 0, 2400,
     * 4000).
     */
    private fun fillCenterVisibleRect(
        imageWidth: Int,
        imageHeight: Int,
        viewWidth: Float,
        viewHeight: Float
    ): Rect {
        val viewAspect = viewWidth / viewHeight
        val imageAspect = imageWidth.toFloat() / imageHeight.toFloat()

        return if (imageAspect > viewAspect) {
            val visibleWidth = (imageHeight * viewAspect).toInt()
            val left = (imageWidth - visibleWidth) / 2
            Rect(left, 0, left + visibleWidth, imageHeight)
        } else {
            val visibleHeight = (imageWidth / viewAspect).toInt()
            val top = (imageHeight - visibleHeight) / 2
            Rect(0, top, imageWidth, top + visibleHeight)
        }
    }

    /**
     * Returns the unscaled input if scaling throws.
     */
    private fun createScaledBitmap(bitmap: Bitmap, width: Int, height: Int): Bitmap {
        return try {
            Bitmap.createScaledBitmap(bitmap, width, height, true)
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[ImageProcessor] createScaledBitmap failed: ${e.message}")
            bitmap
        }
    }

    /**
     * Encodes into an in-memory stream and returns the resulting bytes.
     */
    fun compressToJpeg(bitmap: Bitmap, quality: Int): ByteArray {
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)
        return stream.toByteArray()
    }

    /**
     * Fits width first, then height, each time keeping the aspect ratio. 4000×3000 becomes
     * 2500×1875, and 2000×4000 becomes 1500×3000.
     */
    private fun resizeForUpload(bitmap: Bitmap): Bitmap {
        var result = bitmap

        if (bitmap.width > MAX_UPLOAD_WIDTH) {
            val newHeight = (MAX_UPLOAD_WIDTH * (bitmap.height.toFloat() / bitmap.width)).toInt()
            val scaled = createScaledBitmap(bitmap, MAX_UPLOAD_WIDTH, newHeight)
            if (result !== bitmap && !result.isRecycled) result.recycle()
            result = scaled
        }

        if (result.height > MAX_UPLOAD_HEIGHT) {
            val newWidth = (MAX_UPLOAD_HEIGHT * (result.width.toFloat() / result.height)).toInt()
            val scaled = createScaledBitmap(result, newWidth, MAX_UPLOAD_HEIGHT)
            // Only intermediate bitmaps are recycled, never the caller's input
            if (result !== bitmap && !result.isRecycled) result.recycle()
            result = scaled
        }

        return result
    }

    /**
     * Returns null only when the bytes cannot be decoded. If the orientation is normal or unknown,
     * or reading EXIF fails, the decoded bitmap comes back unrotated.
     */
    private fun decodeBitmapWithOrientation(data: ByteArray): Bitmap? {
        val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size) ?: return null

        return try {
            val inputStream = ByteArrayInputStream(data)
            val exif = ExifInterface(inputStream)
            val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

            // EXIF orientation values
            val matrix = Matrix()
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
                // On the fresh identity matrix, preScale and postScale give the same single flip.
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.preScale(-1f, 1f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.preScale(1f, -1f)
                // Rotates the image before mirroring it, because postScale is applied after the
                // earlier postRotate.
                ExifInterface.ORIENTATION_TRANSPOSE -> {
                    matrix.postRotate(90f)
                    matrix.postScale(-1f, 1f)
                }
                // Transverse uses a 270° rotation followed by a horizontal mirror.
                ExifInterface.ORIENTATION_TRANSVERSE -> {
                    matrix.postRotate(270f)
                    matrix.postScale(-1f, 1f)
                }
                else -> return bitmap
            }

            val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            // Recycle the pre-rotation bitmap (rotated bitmap is a separate allocation in normal case)
            if (rotatedBitmap !== bitmap && !bitmap.isRecycled) {
                bitmap.recycle()
            }
            rotatedBitmap
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[ImageProcessor] EXIF orientation correction failed: ${e.message}")
            bitmap
        }
    }

    /**
     * Re-encodes at quality 80 after orientation correction and size capping. It returns the
     * original bytes if decoding fails or anything throws.
     */
    fun processForUpload(imageData: ByteArray): ByteArray {
        return try {
            val bitmap = decodeBitmapWithOrientation(imageData) ?: return imageData

            val uploadReady = resizeForUpload(bitmap)

            val result = compressToJpeg(uploadReady, 80)
            if (uploadReady !== bitmap && !uploadReady.isRecycled) uploadReady.recycle()
            // This method owns the decoded bitmap, so it recycles it too, including when resizing
            // returned it unchanged.
            if (!bitmap.isRecycled) bitmap.recycle()
            result
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[ImageProcessor] processForUpload failed: ${e.message}")
            imageData
        }
    }

    /**
     * Caps the longest side at 1200 px and encodes at quality 80. Returns null on an exception.
     */
    fun compressForFileUpload(bitmap: Bitmap): ByteArray? {
        return try {
            val resized = resizeIfNeeded(bitmap, MAX_FILE_UPLOAD_DIMENSION)
            val result = compressToJpeg(resized, FILE_UPLOAD_JPEG_QUALITY)
            if (resized !== bitmap && !resized.isRecycled) resized.recycle()
            result
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[ImageProcessor] compressForFileUpload failed: ${e.message}")
            null
        }
    }

    /**
     * The first value says whether the data is within the limit, and the second is that limit in
     * megabytes.
     */
    fun isPoaFileSizeValid(data: ByteArray, isPdf: Boolean): Pair<Boolean, Int> =
        if (isPdf) Pair(data.size <= MAX_POA_PDF_SIZE_BYTES, 15)
        else Pair(data.size <= MAX_POA_IMAGE_SIZE_BYTES, 6)

    fun isFileSizeValid(data: ByteArray): Boolean = data.size <= MAX_FILE_SIZE_BYTES

    /**
     * Reads only the header bounds without allocating pixels. Unreadable data gives null, which
     * callers can tell apart from false for a too-small image.
     */
    fun isImageDimensionsValid(data: ByteArray): Boolean? {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(data, 0, data.size, options)
        val width = options.outWidth
        val height = options.outHeight
        if (width <= 0 || height <= 0) return null
        return width >= MIN_DIMENSION && height >= MIN_DIMENSION
    }

    fun isImageDimensionsValid(bitmap: Bitmap): Boolean {
        return bitmap.width >= MIN_DIMENSION && bitmap.height >= MIN_DIMENSION
    }

    internal fun resizeForDisplay(bitmap: Bitmap): Bitmap =
        resizeIfNeeded(bitmap, MAX_DISPLAY_DIMENSION)

    /**
     * Scales so the longest side equals maxDimension. 5000×3000 with 4096 becomes 4096×2457, and
     * with 1200 it becomes 1200×720.
     */
    internal fun resizeIfNeeded(bitmap: Bitmap, maxDimension: Int): Bitmap {
        val maxSide = maxOf(bitmap.width, bitmap.height)
        if (maxSide <= maxDimension) return bitmap

        val scale = maxDimension.toFloat() / maxSide
        val newWidth = (bitmap.width * scale).toInt()
        val newHeight = (bitmap.height * scale).toInt()

        return try {
            Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[ImageProcessor] resizeIfNeeded failed: ${e.message}")
            bitmap
        }
    }
}
