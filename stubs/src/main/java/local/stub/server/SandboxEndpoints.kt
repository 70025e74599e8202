/*
 * Part of the stand-in verification server: the sandbox scenarios. The catalogue (GET
 * /v1/sandbox/scenarios/) is the "sandbox" section of the data file (stubs/workflows.json): each
 * scenario's slug, title, description, the status a session armed with it ends with
 * (default_status) and the features it touches (warnings). Arming (POST
 * /v3/session/{id}/sandbox/arm/) stores a catalogue scenario on an unfinished session of a sandbox
 * workflow, as its sandbox_scenario field (sent with the current step and every next-step answer);
 * when that session finishes, its status is the armed scenario's default_status, not the outcome
 * of its checks.
 */
package local.stub.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.util.WeakHashMap
import local.stub.server.VerificationServer.Companion.json
import local.stub.server.VerificationServer.Companion.obj
import local.stub.server.VerificationServer.HttpError
import okhttp3.mockwebserver.MockResponse

private const val SANDBOX = "sandbox"

private val catalogues = WeakHashMap<VerificationServer, JsonArray>()

/** The scenario catalogue of the data file. */
fun VerificationServer.sandboxScenarios(): JsonArray = synchronized(catalogues) {
    catalogues.getOrPut(this) { stubDataSection("sandbox").getAsJsonArray("scenarios") ?: JsonArray() }
}

private fun VerificationServer.scenario(slug: String): JsonObject? =
    sandboxScenarios().map { it.asJsonObject }.firstOrNull { it.get("slug")?.asString == slug }

/** The status [session] ends with when it finishes: its armed scenario's default_status, or null when none is armed. */
fun VerificationServer.sandboxOutcome(session: VerificationServer.Session): String? {
    if (session.workflow.environment != SANDBOX) return null
    val slug = session.data.get("sandbox_scenario")?.takeIf { it.isJsonPrimitive }?.asString ?: return null
    return scenario(slug)?.get("default_status")?.asString
}

fun VerificationServer.installSandboxEndpoints() {
    route("GET", "/v1/sandbox/scenarios/") { call ->
        call.requireSession()
        json(200, obj("scenarios" to sandboxScenarios()))
    }
    route("POST", "/v3/session/{sessionId}/sandbox/arm/") { call -> arm(call) }
}

private fun VerificationServer.arm(call: VerificationServer.Call): MockResponse {
    val session = call.requireSession()
    val sessionId = call.params.getValue("sessionId")
    if (session(sessionId) == null) throw HttpError(404, "Session $sessionId not found.")
    if (session.id != sessionId) throw HttpError(403, "The session token does not belong to session $sessionId.")
    if (session.workflow.environment != SANDBOX) throw HttpError(403, "Scenarios can only be armed on sandbox sessions.")
    if (session.isFinal) throw HttpError(400, "The session has already finished.")
    val slug = call.json().get("scenario")?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }
        ?: throw HttpError(400, "scenario is required.")
    scenario(slug) ?: throw HttpError(400, "Unknown scenario \"$slug\".")
    setData(session, "sandbox_scenario", JsonPrimitive(slug))
    return json(200, obj("session_id" to session.id, "scenario" to slug, "status" to session.status))
}
