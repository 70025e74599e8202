/*
 * Declares the suspending Retrofit calls to the verification backend: reading the session's
 * current step, creating a session, and listing and arming sandbox scenarios. Each returns a raw
 * Response, so callers check the status and body themselves. Session creation and scenario arming
 * take their full target address at call time through @Url rather than a fixed path.
 */
package me.didit.sdk.core.network

import me.didit.sdk.features.sandbox.SandboxArmPayload
import me.didit.sdk.features.sandbox.SandboxArmResponseRaw
import me.didit.sdk.features.sandbox.SandboxCatalogRaw
import me.didit.sdk.models.SessionCreationPayload
import me.didit.sdk.models.SessionCreationResponse
import me.didit.sdk.models.session.SessionStepRaw

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

internal interface VerificationApiService {

    /**
     * A null language leaves out the lang query parameter, because Retrofit skips null query
     * values.
     */
    @GET("/v1/session/current-step/")
    suspend fun getSessionStep(@Query("lang") language: String? = null): Response<SessionStepRaw>

    @POST
    suspend fun createSession(
        @Url url: String,
        @Query("device_id") deviceId: String,
        @Body payload: SessionCreationPayload
    ): Response<SessionCreationResponse>

    @GET("/v1/sandbox/scenarios/")
    suspend fun getSandboxScenarios(): Response<SandboxCatalogRaw>

    @POST
    suspend fun armSandboxScenario(
        @Url url: String,
        @Body payload: SandboxArmPayload
    ): Response<SandboxArmResponseRaw>
}
