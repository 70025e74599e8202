/*
 * Maps capture-method strings to enum entries, ignoring case, and lets Gson read them by the same
 * names.
 */
package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

/**
 * Image capture methods available for step elements.
 */
enum class ImageCaptureMethod(val value: String) {
    @SerializedName("CAMERA_SCAN") CAMERA_SCAN("CAMERA_SCAN"),
    @SerializedName("UPLOAD") UPLOAD("UPLOAD");

    companion object {
        fun from(value: String): ImageCaptureMethod? {
            return entries.firstOrNull { it.value.equals(value, ignoreCase = true) }
        }

        fun fromList(values: List<String>?): List<ImageCaptureMethod> {
            // A null list defaults to CAMERA_SCAN, but unknown strings are dropped, so ["x"]
            // yields an empty list.
            return values?.mapNotNull { from(it) } ?: listOf(CAMERA_SCAN)
        }
    }
}
