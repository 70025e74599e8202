/*
 * Builds a multipart form POST of questionnaire answers for one session, sends it, and turns the
 * reply into a Result. submitQuestionnaire walks the answers and uses each answer's question to
 * pick an encoding by question type. It also adds a locale part plus device fingerprint parts and
 * headers, then runs the call on the IO dispatcher with a client shared by this singleton. A
 * successful body is parsed into NextStepResponse. An error status becomes an ApiException with
 * the status code, a detail message and per-question messages, and exceptions caught along the way
 * also come back as a failure.
 */
package me.didit.sdk.features.questionnaire

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.network.ApiConfig
import me.didit.sdk.core.network.ApiException
import me.didit.sdk.core.network.DeviceFingerprintTransport
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.QuestionType
import me.didit.sdk.models.session.QuestionnaireAnswerValue
import me.didit.sdk.models.session.QuestionnaireQuestion
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/**
 * API client for submitting questionnaire answers.
 *
 * Uses OkHttp with multipart form data:
 * - Non-file answers → JSON string parts
 * - File answers → binary file parts
 * - Phone → special JSON `{"value":{"countryCode":"XX","callingCode":"XX","number":"XX"}}`
 *
 * All calls are on [Dispatchers.IO].
 */
object QuestionnaireApiClient {

    /**
     * One Gson instance encodes every JSON part value and decodes both success and error bodies.
     */
    private val gson = Gson()

    /**
     * A single client is reused by every submission. A connect stalled past 30 seconds, or a read
     * or write stalled past 60, throws into the outer catch and returns as a failure.
     */
    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Submit questionnaire answers to the API.
     *
     * @param sessionToken Session token.
     * @param questionnaireId ID of the questionnaire.
     * @param answers Map of questionId → answer value.
     * @param questionsMap Map of questionId → QuestionnaireQuestion (for type-specific formatting).
     * @param context Context used for the device fingerprint.
     * @return The next workflow step, or the failure.
     */
    suspend fun submitQuestionnaire(
        sessionToken: String,
        questionnaireId: String,
        answers: Map<String, QuestionnaireAnswerValue>,
        questionsMap: Map<String, QuestionnaireQuestion>,
        context: Context,
    ): Result<NextStepResponse> = withContext(Dispatchers.IO) {
        // The try spans URL building, body building and the network call, so a throw from any of
        // them becomes Result.failure instead of escaping to the caller.
        try {
            val baseUrl = ApiConfig.url("/v2/questionnaire/submit/")

            val multipartBuilder = MultipartBody.Builder()
                .setType(MultipartBody.FORM)

            // Locale field
            multipartBuilder.addFormDataPart("locale", DiditSdk.baseLanguageCode)

            // Parts are added in the iteration order of the answers map.
            for ((questionId, value) in answers) {
                // An answer whose id has no entry in questionsMap is skipped and sends nothing,
                // because the question type is needed to choose its encoding.
                val question = questionsMap[questionId] ?: continue

                when (question.type) {
                    // For these types only a Files value is encoded; any other value type for such
                    // a question adds no part.
                    QuestionType.IMAGE, QuestionType.FILE_UPLOAD -> {
                        // File-based answer
                        if (value is QuestionnaireAnswerValue.Files) {
                            for ((index, fileInfo) in value.value.withIndex()) {
                                // Each file gets its own indexed part name. For question "q1" with
                                // two files this yields q1__0 and q1__1, each followed by a
                                // matching _mimetype part.
                                val filename = "${questionId}__$index"
                                multipartBuilder.addFormDataPart(
                                    filename,
                                    fileInfo.fileName,
                                    fileInfo.data.toRequestBody(fileInfo.mimeType.toMediaType()),
                                )
                                multipartBuilder.addFormDataPart(
                                    "${filename}_mimetype",
                                    fileInfo.mimeType,
                                )
                                // PDF password
                                val pwd = fileInfo.password
                                // The password part is added only for files that carry one, so a
                                // file without a password has just two parts.
                                if (pwd != null) {
                                    multipartBuilder.addFormDataPart("${filename}_password", pwd)
                                }
                            }
                        }
                    }

                    // A non-Phone value for a phone question adds no part.
                    QuestionType.PHONE -> {
                        // Special JSON format: {"value":{"countryCode":"XX","callingCode":"XX","number":"XX"}}
                        if (value is QuestionnaireAnswerValue.Phone) {
                            val phoneJson = mapOf(
                                "value" to mapOf(
                                    "countryCode" to value.value.countryCode,
                                    "callingCode" to value.value.callingCode,
                                    "number" to value.value.number,
                                )
                            )
                            multipartBuilder.addFormDataPart(questionId, gson.toJson(phoneJson))
                        }
                    }

                    QuestionType.COUNTRY -> {
                        // Country: send alpha-3 code wrapped in {"value":"AAA"}
                        if (value is QuestionnaireAnswerValue.Text && value.value.isNotEmpty()) {
                            // When the lookup returns null, the text as entered is sent unchanged
                            // inside the wrapper. A blank country is skipped by the isNotEmpty
                            // check above.
                            val alpha3 = CountryUtils.alpha2ToAlpha3(value.value) ?: value.value
                            val countryJson = mapOf("value" to alpha3)
                            multipartBuilder.addFormDataPart(questionId, gson.toJson(countryJson))
                        }
                    }

                    QuestionType.ADDRESS -> {
                        // Address: send as JSON {"value": {... with alpha-3 country ...}}
                        if (value is QuestionnaireAnswerValue.Address) {
                            // The address country goes through the same alpha-3 lookup, falling
                            // back to the stored value when the lookup returns null.
                            val countryAlpha3 = CountryUtils.alpha2ToAlpha3(value.value.country) ?: value.value.country
                            val addressJson = mapOf("value" to mapOf(
                                "street" to value.value.street,
                                "streetExtraInfo" to value.value.streetExtraInfo,
                                "city" to value.value.city,
                                "state" to value.value.state,
                                "postalCode" to value.value.postalCode,
                                "country" to countryAlpha3,
                            ))
                            multipartBuilder.addFormDataPart(questionId, gson.toJson(addressJson))
                        }
                    }

                    else -> {
                        // Standard JSON wrapping
                        val jsonValue = value.toSubmissionValue(question)
                        // A null from toSubmissionValue means this answer contributes no part at
                        // all.
                        if (jsonValue != null) {
                            multipartBuilder.addFormDataPart(
                                questionId,
                                gson.toJson(jsonValue),
                            )
                        }
                    }
                }
            }

            // Device fingerprint in multipart payload + headers
            DeviceFingerprintTransport.addMultipartPayload(multipartBuilder, context)

            // The body is built only after the fingerprint parts have been added to the same
            // builder, so they are part of the payload.
            val requestBody = multipartBuilder.build()

            val requestBuilder = Request.Builder()
                .url(baseUrl)
                .post(requestBody)
                .addHeader("Session-Token", sessionToken)

            // Add device fingerprint headers
            val request = DeviceFingerprintTransport.addHeaders(requestBuilder, context).build()

            // The log line names only the questionnaire id and URL, not answer values or the
            // session token.
            if (SdkLogger.isEnabled()) {
                Log.d("DiditSDK", "[QuestionnaireApiClient] Submitting questionnaire $questionnaireId to $baseUrl")
            }

            // execute() blocks the thread, which is why the whole function runs inside
            // withContext(Dispatchers.IO).
            val response = okHttpClient.newCall(request).execute()
            // The body is read into a string once here and reused both for the success parse and
            // for the error parse.
            val body = response.body?.string()

            // Success needs a 2xx status and a non-null body. A 2xx with no body takes the error
            // branch and is reported as "Server error (code)".
            if (response.isSuccessful && body != null) {
                Result.success(gson.fromJson(body, NextStepResponse::class.java))
            } else {
                // Parse detail field from error JSON
                @Suppress("UNCHECKED_CAST")
                val errorMap = try {
                    // A body that is not a JSON object fails the cast or throws inside this inner
                    // try, and either way leaves errorMap null.
                    gson.fromJson(body, Map::class.java) as? Map<String, Any>
                } catch (_: Exception) { null }
                // For a 400 with body {"detail":"Invalid token"} the message is "Invalid token".
                // With no string detail it becomes "Server error (400)".
                val errorMessage = errorMap?.get("detail") as? String ?: "Server error (${response.code})"
                // Per-question messages, keyed by question uuid.
                val fieldErrors = (errorMap?.get("errors") as? Map<*, *>).orEmpty()
                    .entries.associate { (k, v) -> k.toString() to ((v as? List<*>)?.firstOrNull() ?: v).toString() }
                if (SdkLogger.isEnabled()) {
                    Log.e("DiditSDK", "[QuestionnaireApiClient] Error: $errorMessage")
                }
                // Field errors are keyed by question id. {"errors":{"abc":["Required","Too
                // short"]}} gives "abc" to "Required", and a non-list value is stringified as is.
                Result.failure(ApiException(response.code, errorMessage, fieldErrors))
            }
        } catch (e: Exception) {
            if (SdkLogger.isEnabled()) {
                Log.e("DiditSDK", "[QuestionnaireApiClient] Exception: ${e.message}")
            }
            // This also catches a malformed success body, because gson.fromJson throws here rather
            // than returning a partial response.
            Result.failure(e)
        }
    }

}
