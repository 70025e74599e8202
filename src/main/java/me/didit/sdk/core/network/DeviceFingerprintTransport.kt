/*
 * Attaches device-identification data to outgoing OkHttp requests, either as headers on a
 * Request.Builder or as a fingerprint_v2 field in multipart or JSON bodies. Every value comes from
 * DeviceIdentifier. Without a Context, only the device id and model headers are sent, and each
 * body method returns its input unchanged.
 */
package me.didit.sdk.core.network

import android.content.Context
import android.os.Build

import com.google.gson.Gson
import com.google.gson.JsonParser

import me.didit.sdk.core.utils.DeviceIdentifier

import okhttp3.MultipartBody
import okhttp3.Request

object DeviceFingerprintTransport {

    fun addHeaders(
        builder: Request.Builder,
        context: Context?,
        fallbackDeviceId: String? = null
    ): Request.Builder {
        // A Context takes priority; the fallback id is used only when context is null or
        // getDeviceId returns null.
        val persistentId: String? = context
            ?.let { DeviceIdentifier.getDeviceId(it) }
            ?: fallbackDeviceId

        if (!persistentId.isNullOrBlank()) {
            builder.addHeader("device_id", persistentId)
            // The same id goes out under two header names, and neither is added when the id is
            // null or blank.
            builder.addHeader(LEGACY_HEADER, persistentId)
        }

        Build.MODEL?.takeIf { it.isNotBlank() }?.let {
            builder.addHeader(MODEL_HEADER, it)
        }

        // The remaining headers need a Context, so a null context stops after the id and model
        // headers.
        if (context == null) return builder

        // V2 headers
        builder.addHeader(PID_HEADER, DeviceIdentifier.getPersistentDeviceId(context))
        builder.addHeader(FP_VERSION_HEADER, "1")
        builder.addHeader(FP_HASH_HEADER, DeviceIdentifier.compositeHash())

        // The SSAID and Widevine headers are added only when their lookups return non-null.
        DeviceIdentifier.ssaid(context)?.let { builder.addHeader(SSAID_HEADER, it) }
        DeviceIdentifier.widevineId()?.let { builder.addHeader(WIDEVINE_HEADER, it) }

        return builder
    }

    fun addMultipartPayload(builder: MultipartBody.Builder, context: Context?) {
        context ?: return
        builder.addFormDataPart("fingerprint_v2", payloadJson(context))
    }

    fun enrichJsonPayload(payload: Map<String, Any>, context: Context?): Map<String, Any> {
        context ?: return payload
        // An existing fingerprint_v2 entry is kept and never overwritten.
        if (payload.containsKey("fingerprint_v2")) return payload
        return payload + ("fingerprint_v2" to DeviceIdentifier.makePayload(context))
    }

    fun enrichJsonString(body: String, context: Context?): String {
        context ?: return body
        return try {
            val element = JsonParser.parseString(body)
            // Arrays, primitives and JSON null come back untouched; malformed JSON throws into the
            // catch, which also returns the original body.
            if (!element.isJsonObject) return body
            val obj = element.asJsonObject
            if (!obj.has("fingerprint_v2")) {
                obj.add("fingerprint_v2", gson.toJsonTree(DeviceIdentifier.makePayload(context)))
            }
            // The result is re-serialised by Gson, so its formatting can differ from the input
            // even when no field was added.
            gson.toJson(obj)
        } catch (_: Exception) {
            body
        }
    }

    fun payloadJson(context: Context): String {
        return gson.toJson(DeviceIdentifier.makePayload(context))
    }

    private const val LEGACY_HEADER = "X-Didit-FP-Legacy"
    private const val MODEL_HEADER = "X-Didit-Device-Model"
    private const val PID_HEADER = "X-Didit-PID"
    private const val FP_VERSION_HEADER = "X-Didit-FP-V2"
    private const val FP_HASH_HEADER = "X-Didit-FP-Hash"
    private const val SSAID_HEADER = "X-Didit-SSAID"
    private const val WIDEVINE_HEADER = "X-Didit-Widevine"

    private val gson = Gson()
}
