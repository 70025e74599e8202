/*
 * Calls the wallet-ownership endpoints of a travel-rule widget: it fetches the widget context,
 * starts a proof for a chosen method, and verifies a proof with either a JSON payload or an
 * uploaded JPEG image. Each public suspend function builds its URL from the base URL and token and
 * switches to the IO dispatcher. It then adds the device fingerprint headers through withHeaders
 * and passes the request to execute. execute runs the request synchronously on one shared OkHttp
 * client and turns HTTP statuses and parse failures into WalletOwnershipException subtypes.
 */
package me.didit.sdk.walletownership

import android.util.Log
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.network.DeviceFingerprintTransport
import me.didit.sdk.core.utils.SdkLogger
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

internal object WalletOwnershipApi {
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()
    private val jsonMediaType = "application/json".toMediaType()

    /**
     * The body string is read before any status check, and response.use closes it on every path. A
     * 404 or 410 becomes NotFound or Expired before the generic non-2xx check, so those two codes
     * never surface as Network. Any other non-2xx code becomes Network with the code in its
     * message, and a Gson failure becomes Network("Unexpected response").
     */
    private fun <T> execute(
        request: Request,
        responseType: Class<T>,
    ): T {
        val response: Response =
            try {
                okHttpClient.newCall(request).execute()
            } catch (e: Exception) {
                throw WalletOwnershipException.Network(e.message ?: "Network error")
            }

        response.use { resp ->
            val bodyStr = resp.body?.string()
            if (resp.code == 404) {
                throw WalletOwnershipException.NotFound()
            }
            if (resp.code == 410) {
                throw WalletOwnershipException.Expired()
            }
            if (!resp.isSuccessful) {
                if (SdkLogger.isEnabled()) {
                    Log.e("DiditSDK", "[WalletOwnershipApi] ${request.url} failed ${resp.code}")
                }
                throw WalletOwnershipException.Network("HTTP error: ${resp.code}")
            }
            return try {
                gson.fromJson(bodyStr, responseType)
            } catch (e: Exception) {
                throw WalletOwnershipException.Network("Unexpected response")
            }
        }
    }

    private fun normalized(baseUrl: String): String = baseUrl.trim('/')

    private fun widgetUrl(
        baseUrl: String,
        token: String,
    ): String = "${normalized(baseUrl)}/v3/travel-rule/widget/$token/"

    private fun proofsUrl(
        baseUrl: String,
        token: String,
    ): String = "${widgetUrl(baseUrl, token)}proofs/"

    private fun verifyUrl(
        baseUrl: String,
        token: String,
        proofId: String,
    ): String = "${proofsUrl(baseUrl, token)}$proofId/verify/"

    /**
     * This calls build(), so it must come last in a builder chain. The headers come from
     * DeviceFingerprintTransport and use the SDK's application context.
     */
    private fun Request.Builder.withHeaders(): Request {
        val ctx = DiditSdk.applicationContext
        return DeviceFingerprintTransport.addHeaders(this, ctx).build()
    }

    suspend fun context(
        baseUrl: String,
        token: String,
    ): WalletOwnershipContext =
        withContext(Dispatchers.IO) {
            val req =
                Request.Builder()
                    .url(widgetUrl(baseUrl, token))
                    .get()
                    .withHeaders()
            execute(req, WalletOwnershipContext::class.java)
        }

    suspend fun initiateProof(
        baseUrl: String,
        token: String,
        method: WalletProofMethod,
    ): WalletProofInitiateResponse =
        withContext(Dispatchers.IO) {
            // The request body is the JSON object {"method": <method.raw>}.
            val json = gson.toJson(mapOf("method" to method.raw))
            val body = json.toRequestBody(jsonMediaType)
            val req =
                Request.Builder()
                    .url(proofsUrl(baseUrl, token))
                    .post(body)
                    .addHeader("Content-Type", "application/json")
                    .withHeaders()
            execute(req, WalletProofInitiateResponse::class.java)
        }

    suspend fun verifyProof(
        baseUrl: String,
        token: String,
        proofId: String,
        payload: Map<String, Any>,
    ): WalletProofVerifyResponse =
        withContext(Dispatchers.IO) {
            // The payload map is serialized as given, so each key becomes a top-level field of the
            // JSON body.
            val json = gson.toJson(payload)
            val body = json.toRequestBody(jsonMediaType)
            val req =
                Request.Builder()
                    .url(verifyUrl(baseUrl, token, proofId))
                    .post(body)
                    .addHeader("Content-Type", "application/json")
                    .withHeaders()
            execute(req, WalletProofVerifyResponse::class.java)
        }

    suspend fun verifyScreenshot(
        baseUrl: String,
        token: String,
        proofId: String,
        imageBytes: ByteArray,
        fileName: String,
    ): WalletProofVerifyResponse =
        withContext(Dispatchers.IO) {
            // The image is sent as the single form field "file" under the given file name, always
            // labelled image/jpeg whatever the bytes actually contain.
            val multipart =
                MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart(
                        "file",
                        fileName,
                        imageBytes.toRequestBody("image/jpeg".toMediaType()),
                    )
                    .build()
            val req =
                Request.Builder()
                    .url(verifyUrl(baseUrl, token, proofId))
                    .post(multipart)
                    .withHeaders()
            execute(req, WalletProofVerifyResponse::class.java)
        }
}
