/*
 * Sends transaction payloads to a transactions endpoint and reads transaction results back over
 * HTTP. submit serializes the payload with Gson, lets DeviceFingerprintTransport enrich the JSON
 * and add headers, then posts it, while fetch issues a GET for a single transaction id. Both run
 * on the IO dispatcher and share one OkHttpClient and the private execute extension. That
 * extension turns unsuccessful responses into DiditTransactionException subtypes and hands
 * successful bodies to parseResult, which builds a DiditTransactionResult.
 */
package me.didit.sdk.transactions

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.network.DeviceFingerprintTransport
import me.didit.sdk.core.utils.SdkLogger
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

object TransactionApi {
  private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(30L, TimeUnit.SECONDS)
    .readTimeout(60L, TimeUnit.SECONDS)
    .writeTimeout(60L, TimeUnit.SECONDS)
    .build()

  private val gson: Gson = Gson()
  private val jsonMediaType = "application/json".toMediaType()

  fun normalizedBaseUrl(baseUrl: String): String = baseUrl.trimEnd('/')

  /**
   * The path keeps a trailing slash, so fetch appends the id directly and then adds its own
   * closing slash.
   */
  private fun transactionsUrl(baseUrl: String): String =
    "${normalizedBaseUrl(baseUrl)}/v1/transactions/"

  suspend fun submit(
    baseUrl: String,
    transactionToken: String,
    payload: DiditTransactionPayload,
  ): DiditTransactionResult =
    withContext(Dispatchers.IO) {
      val context = DiditSdk.applicationContext
      // Enrichment works on the serialized JSON string, so the request body is built from the
      // enriched text rather than from the payload object.
      val enrichedJson = DeviceFingerprintTransport.enrichJsonString(
        gson.toJson(payload),
        context,
      )
      val body = enrichedJson.toRequestBody(jsonMediaType)
      val request = Request.Builder()
        .url(transactionsUrl(baseUrl))
        .post(body)
        .addHeader("Content-Type", "application/json")
        .addHeader("X-Transaction-Token", transactionToken)
      // Fingerprint headers are added to the builder before build, and the call then runs
      // synchronously on the IO thread chosen above.
      DeviceFingerprintTransport.addHeaders(request, context).build().execute()
    }

  suspend fun fetch(
    baseUrl: String,
    transactionToken: String,
    transactionId: String,
  ): DiditTransactionResult =
    withContext(Dispatchers.IO) {
      val context = DiditSdk.applicationContext
      val request = Request.Builder()
        .url("${transactionsUrl(baseUrl)}$transactionId/")
        .get()
        .addHeader("X-Transaction-Token", transactionToken)
      DeviceFingerprintTransport.addHeaders(request, context).build().execute()
    }

  private fun okhttp3.Request.execute(): DiditTransactionResult {
    // Only the call itself is wrapped here, so connection failures and timeouts surface as Network
    // exceptions carrying the original cause.
    val response = try {
      okHttpClient.newCall(this).execute()
    } catch (error: Exception) {
      throw DiditTransactionException.Network(error)
    }

    // use closes the response on every path, including the throw. The body is read once, before
    // the status check, so error handling can parse it too.
    response.use { result ->
      val body = result.body?.string()
      if (!result.isSuccessful) {
        if (SdkLogger.isEnabled) {
          Log.e("DiditSDK", "[TransactionApi] $url failed with status ${result.code}")
        }
        throw transactionError(result.code, body)
      }
      return parseResult(body)
    }
  }

  private fun parseResult(responseBody: String?): DiditTransactionResult {
    val response = parseObject(responseBody)
      ?: throw DiditTransactionException.Network(IllegalStateException("Empty transaction response"))
    // Falls back to "uuid" when transaction_id is absent or not a primitive; a successful reply
    // with neither still fails as a Network error.
    val transactionId = response.string("transaction_id") ?: response.string("uuid")
      ?: throw DiditTransactionException.Network(
        IllegalStateException("Transaction response missing transaction_id")
      )
    val travelRule = response["travel_rule"]?.takeIf { it.isJsonObject }?.asJsonObject
    val actionObj =
      response["action_required"]?.takeIf { it.isJsonObject }?.asJsonObject
    // An action_required object without a string "type" is dropped to null instead of failing the
    // parse.
    val actionRequired = actionObj?.let {
      val actionType = it.string("type") ?: return@let null
      DiditTransactionActionRequired(
        type = actionType,
        url = it.string("url"),
        sessionId = it.string("session_id"),
        sessionToken = it.string("session_token"),
        status = it.string("status"),
        widgetSessionId = it.string("widget_session_id"),
        expiresAt = it.string("expires_at"),
      )
    }

    val result = DiditTransactionResult(
      transactionId = transactionId,
      status = response.string("status"),
      travelRuleStatus = response.string("travel_rule_status")
        ?: travelRule?.string("status"),
      actionRequired = actionRequired,
    )
    if (SdkLogger.isEnabled) {
      Log.i(
        "DiditSDK",
        "[TransactionApi] ${result.transactionId} status=${result.status} " +
          "action=${result.actionRequired?.type ?: "none"}",
      )
    }
    return result
  }

  /**
   * Yields null for a null body, invalid JSON, or JSON that is not an object (such as an array),
   * so callers treat all three the same way.
   */
  private fun parseObject(body: String?): com.google.gson.JsonObject? =
    try {
      body?.let { JsonParser.parseString(it).takeIf { json -> json.isJsonObject }?.asJsonObject }
    } catch (_: Exception) {
      null
    }

  private fun transactionError(statusCode: Int, responseBody: String?): DiditTransactionException {
    val json = parseObject(responseBody)
    val detail = json?.let { it.string("detail") ?: it.string("message") }
    // Prefers detail, then message, then the raw body; a blank body with status 500 gives "HTTP
    // error: 500".
    val message = detail
      ?: if (responseBody.isNullOrBlank() == true) "HTTP error: $statusCode" else responseBody
    return when (statusCode) {
      401, 403 -> {
        // Only detail and code are searched, e.g. a 401 with code "token_expired" becomes
        // ExpiredToken, while the word appearing only in the raw body does not.
        val context = listOfNotNull(detail, json?.string("code")).joinToString(" ")
        if (context.contains("expired", ignoreCase = true)) {
          DiditTransactionException.ExpiredToken(message)
        } else {
          DiditTransactionException.InvalidToken(message)
        }
      }
      // Validation receives the whole error object as a map, which is empty when the body was not
      // a JSON object.
      400, 422 -> DiditTransactionException.Validation(toMap(json), message)
      else -> DiditTransactionException.Network(IllegalStateException(message))
    }
  }

  private fun toMap(json: com.google.gson.JsonObject?): Map<String, Any?> {
    if (json == null) return emptyMap()
    @Suppress("UNCHECKED_CAST")
    return gson.fromJson(json, Map::class.java) as Map<String, Any?>
  }

  /**
   * Returns null for missing keys, JSON null, objects and arrays; numbers and booleans come back
   * in their string form.
   */
  private fun com.google.gson.JsonObject.string(key: String): String? =
    get(key)?.takeIf { it.isJsonPrimitive }?.asString
}
