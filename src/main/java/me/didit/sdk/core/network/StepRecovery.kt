/*
 * Recovers the server's view of the session step. It offers a single fetch that returns null on
 * any failure, a loop that repeats that fetch with growing delays until one succeeds, and a rule
 * deciding whether a failed POST warrants recovery. Each successful fetch is stored through
 * DiditSdk.updateSessionStepData before being returned.
 */
package me.didit.sdk.core.network

import android.util.Log

import kotlinx.coroutines.delay

import me.didit.sdk.DiditSdk
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.session.SessionStepData

/**
 * Fetches the current session step from the server and stores it in the SDK.
 */
internal object StepRecovery {
    suspend fun fetchCurrentStep(reason: String): SessionStepData? {
        return try {
            // Throwing here routes a missing API service into the shared catch, so it yields null
            // like any network error.
            val service = DiditSdk.apiService ?: throw IllegalStateException("API service unavailable")
            val response = service.getSessionStep(DiditSdk.languageCode)
            if (response.isSuccessful) {
                // A successful response with an empty body yields null without logging.
                response.body()?.let { raw ->
                    val data = SessionStepData.from(raw)
                    DiditSdk.updateSessionStepData(data)
                    if (SdkLogger.isEnabled) {
                        Log.i(
                            "VerificationSDK",
                            "[StepRecovery] Fetched current step=${data.currentStep.value}, reason=$reason"
                        )
                    }
                    data
                }
            } else {
                if (SdkLogger.isEnabled) {
                    Log.w("VerificationSDK", "[StepRecovery] current-step failed (${response.code()}) for $reason")
                }
                null
            }
        } catch (error: Exception) {
            if (SdkLogger.isEnabled) {
                Log.e("VerificationSDK", "[StepRecovery] current-step error for $reason: ${error.message}")
            }
            null
        }
    }

    suspend fun refreshCurrentStepUntilSuccess(reason: String): SessionStepData {
        var attempt = 0
        while (true) {
            fetchCurrentStep(reason)?.let { return it }
            attempt += 1
            // Waits grow linearly: 7 s after the first failure, 9 s after the second, then 2 s
            // more each time. The loop ends only on success or coroutine cancellation.
            delay(5_000L + (attempt * 2_000L))
        }
    }

    fun shouldRecoverAfterPostFailure(error: Throwable): Boolean {
        // Errors other than ApiException, such as I/O failures, always trigger recovery.
        val apiError = error as? ApiException ?: return true
        // Client errors skip recovery: 404 returns false, while 500 returns true.
        return apiError.statusCode !in 400..499
    }
}
