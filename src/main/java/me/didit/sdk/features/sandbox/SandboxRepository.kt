package me.didit.sdk.features.sandbox

import android.util.Log
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.network.ApiConfig
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.session.SessionStepData

/**
 * Arms a sandbox scenario for the active session, then refreshes the
 * in-memory step data.
 */
object SandboxRepository {

    /**
     * Arm [scenario] for the active session.
     *
     * @return `true` if the arm request succeeded (HTTP 2xx); `false` if there
     *         is no active session or the arm request failed.
     */
    suspend fun armScenario(scenario: String): Boolean {
        val sdk = DiditSdk
        // Both checks return false before any network call, so a missing API service or session
        // never reaches the server.
        val apiService = sdk.apiService ?: return false
        val sessionId = sdk.sessionId ?: return false

        // Arm the scenario for this session.
        try {
            val url = ApiConfig.url(ApiConfig.Endpoints.sandboxArm(sessionId))
            val resp = apiService.armSandboxScenario(url, SandboxArmPayload(scenario))
            // A non-2xx arm response returns false before the local step data is touched.
            if (!resp.raw().isSuccessful) {
                if (SdkLogger.isEnabled())
                    Log.w(
                        "DiditSDK",
                        "[SandboxRepository] Arm failed (${resp.raw().code}) for scenario=$scenario"
                    )
                return false
            }
        } catch (e: Exception) {
            if (SdkLogger.isEnabled())
                Log.e(
                    "DiditSDK",
                    "[SandboxRepository] Failed to arm scenario '$scenario': ${e.message}"
                )
            // Any exception while arming also leaves the local step data unchanged.
            return false
        }

        // Keep the local step data consistent with the armed scenario.
        sdk.sessionStepData?.let { data ->
            sdk.updateSessionStepData(data.withUpdatedSandboxScenario(scenario))
        }

        // Refresh the full step after arming.
        try {
            // From here on the result stays true: the arm already succeeded, and a failed refresh
            // is only logged.
            val lang = sdk.languageCode
            val stepResp = apiService.getSessionStep(lang)
            if (stepResp.raw().isSuccessful) {
                // A successful response with a null body keeps the locally patched step data from
                // above.
                stepResp.body()?.let { raw ->
                    sdk.updateSessionStepData(SessionStepData.from(raw))
                }
            }
        } catch (e: Exception) {
            if (SdkLogger.isEnabled())
                Log.w(
                    "DiditSDK",
                    "[SandboxRepository] Refresh after arm failed: ${e.message}"
                )
        }

        return true
    }
}
