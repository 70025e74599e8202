/*
 * Builds a snapshot of the device from android.os.Build, the context's display metrics and the JVM
 * default locale, together with a heuristic emulator check, and serialises it to JSON with a
 * shared Gson. Properties with multi-word names are given snake_case keys through @SerializedName,
 * and the rest keep their property names. current must be called with a Context, while
 * isRunningOnEmulator reads only Build fields and can be called on its own.
 */
package me.didit.sdk.core.utils

import android.content.Context
import android.os.Build
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.util.Locale

/**
 * Snapshot of the device, sent with session events as `device_info`.
 */
data class DeviceInfo(
    val platform: String,
    val manufacturer: String?,
    val brand: String?,
    val model: String?,
    @SerializedName("os_version")
    val osVersion: String?,
    @SerializedName("sdk_int")
    val sdkInt: Int,
    @SerializedName("screen_width")
    val screenWidth: Int,
    @SerializedName("screen_height")
    val screenHeight: Int,
    @SerializedName("screen_density")
    val screenDensity: Float,
    val locale: String,
    @SerializedName("is_emulator")
    val isEmulator: Boolean,
) {
    /**
     * Gson leaves out null fields by default, so a null manufacturer, brand, model or osVersion is
     * missing from the JSON rather than written as null.
     */
    fun toJson(): String = gson.toJson(this)

    companion object {
        private val gson = Gson()

        // Pixel sizes and density come from this context's resources. The locale is the JVM
        // default, not the SDK's language.
        fun current(context: Context): DeviceInfo {
            val metrics = context.resources.displayMetrics
            return DeviceInfo(
                platform = "android",
                manufacturer = Build.MANUFACTURER,
                brand = Build.BRAND,
                model = Build.MODEL,
                osVersion = Build.VERSION.RELEASE,
                sdkInt = Build.VERSION.SDK_INT,
                screenWidth = metrics.widthPixels,
                screenHeight = metrics.heightPixels,
                screenDensity = metrics.density,
                locale = Locale.getDefault().toLanguageTag(),
                isEmulator = isRunningOnEmulator(),
            )
        }

        /**
         * Heuristic over the build fields that emulator images set.
         */
        fun isRunningOnEmulator(): Boolean {
            // orEmpty turns a null Build field into "", so every check on that field is false
            // instead of throwing.
            val fingerprint = Build.FINGERPRINT.orEmpty()
            val model = Build.MODEL.orEmpty()
            val product = Build.PRODUCT.orEmpty()
            val hardware = Build.HARDWARE.orEmpty()
            // One match is enough to report an emulator. The checks are case-sensitive, so
            // "Emulator" in the model and "emulator" in the fingerprint are tested separately.
            return fingerprint.startsWith("generic") ||
                fingerprint.startsWith("unknown") ||
                fingerprint.contains("emulator") ||
                model.contains("google_sdk") ||
                model.contains("Emulator") ||
                model.contains("Android SDK built for") ||
                Build.MANUFACTURER.orEmpty().contains("Genymotion") ||
                (Build.BRAND.orEmpty().startsWith("generic") && Build.DEVICE.orEmpty().startsWith("generic")) ||
                product.contains("sdk") ||
                product.contains("emulator") ||
                product.contains("simulator") ||
                hardware == "goldfish" ||
                hardware == "ranchu"
        }
    }
}
