/*
 * Stand-in for the verification API that the SDK talks to: a small working server on this machine
 * (127.0.0.1) that creates sessions from the workflows in stubs/workflows.json, answers the current
 * step, records session events, reports session status over a WebSocket and walks each session
 * through its workflow's steps. Sessions live in memory. HTTP and WebSocket come from OkHttp's
 * MockWebServer, driven by the Dispatcher here; JSON from Gson.
 *
 * Start: mvn -q -f stubs/pom.xml compile exec:java [-Dexec.args="PORT [WORKFLOWS.json]"]
 * In-process: val server = VerificationServer(); val baseUrl = server.start(); ...; server.shutdown()
 * More endpoints: server.route("POST", "/v1/phone/verify/") { call -> ... server.advance(session) ... }
 */
package local.stub.server

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.io.File
import java.net.InetAddress
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class VerificationServer(val workflows: Map<String, Workflow> = loadWorkflows()) {

    /** One workflow of workflows.json; [steps] is [features] read in order, aliases kept. */
    class Workflow(
        val id: String,
        val label: String,
        val features: String,
        val steps: List<String>,
        /** Step name to that step's fields, under their wire names. */
        val settings: JsonObject,
        val environment: String?,
        val whiteLabel: JsonObject?,
        val maxRetryAttempts: Int?,
        val retryWindowDays: Int?,
        val requiresEmail: Boolean,
        /** Names that AML screening declines on (case-insensitive substring match). */
        val amlWatchlist: List<String>,
    ) {
        /** The fields of [step], or of the step it is an alias of. */
        fun settingsFor(step: String): JsonObject? =
            (settings.get(step) ?: settings.get(ALIASES[step] ?: step))?.takeIf { it.isJsonObject }?.asJsonObject
    }

    class Session(
        val id: String,
        val token: String,
        val workflow: Workflow,
        val vendorData: String?,
        val deviceId: String?,
        var language: String?,
        val clientIp: String,
        val createdAt: Instant = Instant.now(),
    ) {
        var status: String = NOT_STARTED
        var stepIndex: Int = 0
        /** The step the user is at; FINISHED once the session ended. */
        var currentStep: String = FINISHED
        /** The step the backend is at; differs from [currentStep] while the backend processes. */
        var currentStepV2: String = FINISHED
        var finishedAt: Instant? = null
        var browserSessionId: String? = null
        /** Fields the session gathered (phone_number, email, mrz_key, country, document_type, kyb_company, ...), sent with every step. */
        val data = JsonObject()
        /** Results of the backend-only steps, by step. */
        val checks = LinkedHashMap<String, CheckResult>()
        val declineReasons = mutableListOf<String>()
        val events = CopyOnWriteArrayList<JsonObject>()
        val isFinal: Boolean get() = status in FINAL_STATUSES
    }

    class CheckResult(val passed: Boolean, val details: JsonObject)

    /** An answer with a status and `{"detail": message}`, thrown from a handler. */
    class HttpError(val code: Int, val detail: String) : RuntimeException(detail)

    class Part(val name: String, val fileName: String?, val contentType: String?, val bytes: ByteArray) {
        val text: String get() = String(bytes, Charsets.UTF_8)
    }

    /** One request as a handler sees it: path parameters, query, headers, body and its session. */
    class Call(val server: VerificationServer, val request: RecordedRequest, val params: Map<String, String>) {
        val url: HttpUrl? = request.requestUrl
        val bytes: ByteArray by lazy { request.body.readByteArray() }
        fun query(name: String): String? = url?.queryParameter(name)
        fun header(name: String): String? = request.getHeader(name)
        /** The token of the `Session-Token` header, the one every SDK request sends. */
        val token: String? get() = header(SESSION_TOKEN_HEADER)
        val session: Session? get() = server.sessionForToken(token)
        fun requireSession(): Session = session
            ?: throw HttpError(403, if (token.isNullOrBlank()) "Authentication credentials were not provided." else "Invalid session token.")

        /** The body as a JSON object; an empty body reads as `{}`. */
        fun json(): JsonObject {
            if (bytes.isEmpty()) return JsonObject()
            return try {
                JsonParser.parseString(String(bytes, Charsets.UTF_8)).takeIf { it.isJsonObject }?.asJsonObject
            } catch (_: JsonParseException) {
                null
            } ?: throw HttpError(400, "JSON parse error: the body must be a JSON object.")
        }

        /** The parts of a multipart body, in order. */
        fun multipart(): List<Part> {
            val boundary = header("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
                ?: throw HttpError(400, "Expected a multipart/form-data body.")
            val parts = mutableListOf<Part>()
            MultipartReader(Buffer().write(bytes), boundary).use { reader ->
                while (true) {
                    val part = reader.nextPart() ?: break
                    val disposition = part.headers["Content-Disposition"].orEmpty()
                    val name = Regex("""(?:^|;)\s*name="([^"]*)"""").find(disposition)?.groupValues?.get(1) ?: continue
                    val fileName = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1)
                    parts += Part(name, fileName, part.headers["Content-Type"], part.body.readByteArray())
                }
            }
            return parts
        }
    }

    fun interface Handler {
        fun handle(call: Call): MockResponse
    }

    private class Route(val method: String, val pattern: String, val regex: Regex, val names: List<String>, val handler: Handler)

    private val lock = Any()
    private val routes = CopyOnWriteArrayList<Route>()
    private val sessions = LinkedHashMap<String, Session>()
    private val sessionsByToken = HashMap<String, Session>()
    private val sockets = ConcurrentHashMap<String, CopyOnWriteArrayList<WebSocket>>()
    private var server: MockWebServer? = null

    /** http://127.0.0.1:PORT once started, with no trailing slash (the SDK appends each path). */
    var baseUrl: String = ""
        private set

    /**
     * The backend-only steps (AML, DATABASE_VALIDATION, IP_ANALYSIS, KYB_COMPANY_AML, and FACE_MATCH
     * after a face capture) run here when a session reaches them; replace or add entries to change a
     * check. A failed check makes the session end Declined.
     */
    val backendChecks: MutableMap<String, (Session) -> CheckResult> = ConcurrentHashMap<String, (Session) -> CheckResult>().apply {
        put("IP_ANALYSIS") { s ->
            val address = runCatching { InetAddress.getByName(s.clientIp) }.getOrNull()
            CheckResult(true, obj("ip" to s.clientIp, "is_loopback" to (address?.isLoopbackAddress == true), "is_private" to (address?.isSiteLocalAddress == true)))
        }
        put("AML") { s -> screen(s, listOfNotNull(s.vendorData, s.data.str("full_name"), s.data.str("first_name")?.let { "$it ${s.data.str("last_name").orEmpty()}".trim() })) }
        put("KYB_COMPANY_AML") { s -> screen(s, listOfNotNull(s.data.getAsJsonObjectOrNull("kyb_company")?.str("company_name"))) }
        put("DATABASE_VALIDATION") { s ->
            val fields = s.data.keySet().filter { it in IDENTITY_FIELDS }
            CheckResult(true, obj("validated_fields" to JsonArray().apply { fields.forEach { add(it) } }))
        }
        put("FACE_MATCH") { s ->
            // A score that a face endpoint stored in the session decides; without one nothing is compared.
            val score = s.data.get("face_match_score")?.takeIf { it.isJsonPrimitive }?.asDouble
            val threshold = s.data.get("face_match_threshold")?.takeIf { it.isJsonPrimitive }?.asDouble ?: 0.5
            CheckResult(score == null || score >= threshold, obj("score" to score, "threshold" to threshold))
        }
    }

    /** Paths answered with this status instead of their route, e.g. to see the SDK meet a failing server. */
    val failing: MutableMap<String, Int> = ConcurrentHashMap()

    init {
        route("POST", "/v1/session/unilink/{workflowId}/", ::createSession)
        route("GET", "/v1/session/current-step/", ::currentStep)
        route("POST", "/v1/session/{sessionId}/events/create/", ::createEvent)
        route("GET", "/ws/session_status/", ::statusSocket)
        installPhoneEmailEndpoints()
        installWalletOwnershipEndpoints()
        installTransactionEndpoints()
        installPoaEndpoints()
        installDocumentAiEndpoints()
        installQuestionnaireEndpoints()
        installNfcEndpoints()
        installSandboxEndpoints()
        installOcrEndpoints()
        installKybEndpoints()
        installFaceEndpoints()
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────────────────────

    /** Starts on 127.0.0.1:[port] (0 picks a free port) and returns the base URL. */
    fun start(port: Int = 0): String {
        check(server == null) { "already started" }
        val mock = MockWebServer()
        mock.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = this@VerificationServer.dispatch(request)
        }
        mock.start(InetAddress.getByName("127.0.0.1"), port)
        server = mock
        baseUrl = "http://127.0.0.1:${mock.port}"
        return baseUrl
    }

    fun shutdown() {
        sockets.values.forEach { list -> list.forEach { it.close(1001, "server shutting down") } }
        sockets.clear()
        server?.shutdown()
        server = null
    }

    // ── Routing ───────────────────────────────────────────────────────────────────────────────

    /**
     * Adds a route; [pattern] is a path with `{name}` segments, e.g. "/v1/kyb/search/status/{id}/",
     * read in the handler as call.params["id"]. A route added later wins over an earlier one with
     * the same method and a matching pattern. A handler may throw [HttpError].
     */
    fun route(method: String, pattern: String, handler: Handler) {
        val names = mutableListOf<String>()
        val regex = Regex(pattern.split(Regex("""(?=\{)|(?<=\})""")).joinToString("") { piece ->
            if (piece.startsWith("{") && piece.endsWith("}")) {
                names += piece.substring(1, piece.length - 1)
                "([^/]+)"
            } else Regex.escape(piece)
        })
        routes.add(0, Route(method.uppercase(), pattern, regex, names, handler))
    }

    private fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath ?: request.path.orEmpty().substringBefore('?')
        val method = request.method.orEmpty()
        failing[path]?.let { return detail(it, "Service unavailable.") }
        val matching = routes.filter { it.regex.matches(path) }
        if (matching.isEmpty()) return detail(404, "Not found.")
        val route = matching.firstOrNull { it.method == method }
            ?: return detail(405, "Method \"$method\" not allowed.").setHeader("Allow", matching.joinToString(", ") { it.method })
        val values = route.regex.matchEntire(path)!!.groupValues.drop(1)
        val params = route.names.zip(values).toMap()
        return try {
            route.handler.handle(Call(this, request, params))
        } catch (e: HttpError) {
            detail(e.code, e.detail)
        } catch (e: Exception) {
            detail(500, "Server error: ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    // ── Sessions ──────────────────────────────────────────────────────────────────────────────

    fun sessions(): List<Session> = synchronized(lock) { sessions.values.toList() }
    fun session(id: String): Session? = synchronized(lock) { sessions[id] }
    fun sessionForToken(token: String?): Session? = token?.let { synchronized(lock) { sessionsByToken[it] } }
    fun events(sessionId: String): List<JsonObject> = session(sessionId)?.events?.toList().orEmpty()

    /** Declined sessions of [workflow] and [vendorData] that count against its retries, oldest first. */
    fun declinedSessions(workflow: Workflow, vendorData: String, now: Instant = Instant.now()): List<Session> = synchronized(lock) {
        val since = workflow.retryWindowDays?.let { now.minus(Duration.ofDays(it.toLong())) }
        sessions.values.filter {
            it.workflow.id == workflow.id && it.vendorData == vendorData && it.status == DECLINED &&
                (since == null || (it.finishedAt ?: it.createdAt).isAfter(since))
        }.sortedBy { it.finishedAt ?: it.createdAt }
    }

    /**
     * Moves [session] to its workflow's next step, running any backend-only steps on the way, or
     * finishes it after the last step (Declined when a check failed or [decline] was called, else
     * Approved; an armed sandbox scenario's status instead, SandboxEndpoints.kt). Returns the next-step answer: `valid`, `next_step`, `status` and the new step's
     * fields; [fields] are added on top.
     */
    fun advance(session: Session, fields: JsonObject? = null): JsonObject = synchronized(lock) {
        if (!session.isFinal) {
            markStarted(session)
            session.stepIndex++
            runBackendSteps(session)
            notifyStatus(session)
        }
        nextStep(session, fields)
    }

    /**
     * Puts [session] on [step] without leaving the current feature, e.g. OCR_BACK after the front
     * side, or one KYB phase to another; a step of the workflow also moves the step index there.
     */
    fun moveTo(session: Session, step: String, fields: JsonObject? = null): JsonObject = synchronized(lock) {
        if (!session.isFinal) {
            markStarted(session)
            session.workflow.steps.indexOf(step).takeIf { it >= 0 }?.let { session.stepIndex = it }
            session.currentStep = step
            session.currentStepV2 = step
            notifyStatus(session)
        }
        nextStep(session, fields)
    }

    /** Marks the backend as busy with [step] (current_step_v2) until the next [advance] or [moveTo]. */
    fun beginProcessing(session: Session, step: String) = synchronized(lock) {
        session.currentStepV2 = step
        notifyStatus(session)
    }

    /** Records a failed check: the session goes on, and ends Declined after its last step. */
    fun decline(session: Session, reason: String) = synchronized(lock) { session.declineReasons += reason }

    /** Ends [session] now with [status] (e.g. "Approved", "Declined", "In Review"). */
    fun finish(session: Session, status: String) = synchronized(lock) {
        session.status = status
        session.currentStep = FINISHED
        session.currentStepV2 = FINISHED
        session.finishedAt = Instant.now()
        notifyStatus(session)
    }

    fun markDeclined(session: Session, reason: String = "declined") {
        decline(session, reason)
        finish(session, DECLINED)
    }

    fun markApproved(session: Session) = finish(session, APPROVED)

    /** Stores a field the session gathered; it goes out with the current-step body and every next-step answer. */
    fun setData(session: Session, key: String, value: JsonElement?) = synchronized(lock) { session.data.add(key, value) }

    /** The next-step answer for where [session] is now. */
    fun nextStep(session: Session, fields: JsonObject? = null): JsonObject = synchronized(lock) {
        val o = JsonObject()
        o.addProperty("valid", true)
        o.addProperty("next_step", session.currentStep)
        o.addProperty("status", session.status)
        session.workflow.environment?.let { o.addProperty("environment", it) }
        if (!session.isFinal) stepFields(session, session.currentStep).entrySet().forEach { (k, v) -> o.add(k, v) }
        session.data.entrySet().forEach { (k, v) -> o.add(if (k == "email") "email_address" else k, v) }
        fields?.entrySet()?.forEach { (k, v) -> o.add(k, v) }
        o
    }

    /** The current-step body (the SDK's SessionStepRaw) of [session]. */
    fun stepBody(session: Session): JsonObject = synchronized(lock) {
        val wf = session.workflow
        val o = JsonObject()
        o.addProperty("session_id", session.id)
        o.addProperty("current_step", session.currentStep)
        o.addProperty("status", session.status)
        o.addProperty("features", wf.features)
        wf.whiteLabel?.let { o.add("white_label_customization", it.deepCopy()) }
        wf.environment?.let { o.addProperty("environment", it) }
        // Every step's fields, so a session resumed by a GET alone has them; the current step's win.
        (wf.steps + session.currentStep).forEach { step -> stepFields(session, step).entrySet().forEach { (k, v) -> o.add(k, v) } }
        session.data.entrySet().forEach { (k, v) -> o.add(k, v) }
        o
    }

    private fun stepFields(session: Session, step: String): JsonObject {
        val fields = session.workflow.settingsFor(if (step == "OCR_BACK") "OCR" else step)?.deepCopy() ?: return JsonObject()
        fields.getAsJsonObjectOrNull("questionnaire")?.let { fields.add("questionnaire", localizeQuestionnaire(it, session.language)) }
        return fields
    }

    private fun markStarted(session: Session) {
        if (session.status == NOT_STARTED) {
            session.status = IN_PROGRESS
            notifyStatus(session)
        }
    }

    /** From the step index on, runs backend-only steps until a user step or the end. */
    private fun runBackendSteps(session: Session) {
        val steps = session.workflow.steps
        while (session.stepIndex < steps.size && isBackendStep(steps, session.stepIndex)) {
            val step = steps[session.stepIndex]
            val result = backendChecks[step]?.invoke(session) ?: CheckResult(true, JsonObject())
            session.checks[step] = result
            if (!result.passed) session.declineReasons += "$step check failed"
            session.stepIndex++
        }
        if (session.stepIndex >= steps.size) {
            finish(session, sandboxOutcome(session) ?: if (session.declineReasons.isEmpty()) APPROVED else DECLINED)
        } else {
            session.currentStep = steps[session.stepIndex]
            session.currentStepV2 = session.currentStep
        }
    }

    private fun screen(session: Session, names: List<String>): CheckResult {
        val hits = session.workflow.amlWatchlist.filter { entry -> names.any { it.contains(entry, ignoreCase = true) } }
        return CheckResult(hits.isEmpty(), obj(
            "screened" to JsonArray().apply { names.forEach { add(it) } },
            "hits" to JsonArray().apply { hits.forEach { add(it) } },
        ))
    }

    // ── Endpoints ─────────────────────────────────────────────────────────────────────────────

    private fun createSession(call: Call): MockResponse {
        val workflowId = call.params.getValue("workflowId")
        val wf = workflows[workflowId] ?: throw HttpError(404, "Workflow $workflowId not found.")
        val body = call.json()
        val vendorData = body.str("vendor_data")?.takeIf { it.isNotBlank() }
        val deviceId = call.query("device_id")?.takeIf { it.isNotBlank() }
        val language = body.str("language")
        val clientIp = call.header("X-Forwarded-For")?.substringBefore(',')?.trim()?.takeIf { it.isNotEmpty() } ?: "127.0.0.1"
        synchronized(lock) {
            // The same user on the same device with a session still open gets that session back.
            if (vendorData != null) {
                sessions.values.lastOrNull { it.workflow.id == wf.id && it.vendorData == vendorData && it.deviceId == deviceId && !it.isFinal }
                    ?.let { open ->
                        language?.let { open.language = it }
                        return json(200, creationBody(open, existing = true, retry = retryFor(wf, vendorData), withStep = true))
                    }
            }
            val retry = retryFor(wf, vendorData)
            if (retry != null && !retry.canRetry) {
                // Out of retries: the answer is the latest declined session, which the SDK reports as RetryBlocked.
                val latest = retry.declined.last()
                return json(200, creationBody(latest, existing = true, retry = retry, withStep = false))
            }
            val session = Session(
                id = UUID.randomUUID().toString(),
                token = newToken(),
                workflow = wf,
                vendorData = vendorData,
                deviceId = deviceId,
                language = language,
                clientIp = clientIp,
            )
            session.browserSessionId = body.str("browser_session_id")
            sessions[session.id] = session
            sessionsByToken[session.token] = session
            runBackendSteps(session)
            return json(201, creationBody(session, existing = false, retry = retry, withStep = true))
        }
    }

    private class Retry(val used: Int, val max: Int, val windowDays: Int?, val declined: List<Session>, val resetsAt: Instant?) {
        val canRetry: Boolean get() = used < max
    }

    private fun retryFor(wf: Workflow, vendorData: String?): Retry? {
        val max = wf.maxRetryAttempts ?: return null
        vendorData ?: return null
        val declined = declinedSessions(wf, vendorData)
        val resetsAt = wf.retryWindowDays?.let { days -> declined.firstOrNull()?.let { (it.finishedAt ?: it.createdAt).plus(Duration.ofDays(days.toLong())) } }
        return Retry(declined.size, max, wf.retryWindowDays, declined, resetsAt)
    }

    private fun creationBody(session: Session, existing: Boolean, retry: Retry?, withStep: Boolean): JsonObject {
        val o = JsonObject()
        o.addProperty("session_id", session.id)
        o.addProperty("session_token", session.token)
        o.addProperty("url", "$baseUrl/session/${session.token}/")
        o.addProperty("status", session.status)
        o.addProperty("workflow_id", session.workflow.id)
        o.addProperty("workflow_label", session.workflow.label)
        o.addProperty("requires_email", session.workflow.requiresEmail)
        o.addProperty("is_existing_session", existing)
        if (retry != null) {
            o.addProperty("can_retry", retry.canRetry)
            o.addProperty("retry_attempts_used", retry.used)
            o.addProperty("max_retry_attempts", retry.max)
            retry.windowDays?.let { o.addProperty("retry_window_days", it) }
            retry.resetsAt?.let { o.addProperty("retry_resets_at", it.toString()) }
        }
        if (withStep) o.add("session_step", stepBody(session))
        return o
    }

    private fun currentStep(call: Call): MockResponse {
        val session = call.requireSession()
        call.query("lang")?.takeIf { it.isNotBlank() }?.let { synchronized(lock) { session.language = it } }
        return json(200, stepBody(session))
    }

    private fun createEvent(call: Call): MockResponse {
        val session = call.requireSession()
        val sessionId = call.params.getValue("sessionId")
        if (session(sessionId) == null) throw HttpError(404, "Session $sessionId not found.")
        if (session.id != sessionId) throw HttpError(403, "The session token does not belong to session $sessionId.")
        val parts = call.multipart()
        fun field(name: String) = parts.firstOrNull { it.name == name && it.fileName == null }?.text
        val eventType = field("event_type")?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "event_type is required.")
        if (eventType !in EVENT_TYPES) throw HttpError(400, "\"$eventType\" is not a valid event_type.")
        val step = field("step")?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "step is required.")
        fun parsed(name: String): JsonElement? = field(name)?.let {
            try { JsonParser.parseString(it) } catch (_: JsonParseException) { throw HttpError(400, "$name must be JSON.") }
        }
        val details = parsed("details")
        val event = JsonObject()
        event.addProperty("id", UUID.randomUUID().toString())
        event.addProperty("event_type", eventType)
        event.addProperty("component", field("component"))
        event.addProperty("feature_step", field("feature_step"))
        event.addProperty("step", step)
        event.addProperty("sent_at", field("sent_at")?.toLongOrNull())
        event.addProperty("created_at", Instant.now().toString())
        event.add("details", details)
        event.add("device_info", parsed("device_info"))
        event.addProperty("has_fingerprint", field("fingerprint_v2") != null)
        parts.firstOrNull { it.name == "file" }?.let { file ->
            val hash = sha256(file.bytes)
            event.add("file", obj("name" to file.fileName, "content_type" to file.contentType, "size" to file.bytes.size, "sha256" to hash))
            // The SDK sends the file's hash in details.file_hash; a mismatch means a corrupted upload.
            details?.takeIf { it.isJsonObject }?.asJsonObject?.str("file_hash")?.let { event.addProperty("file_hash_matches", it.equals(hash, ignoreCase = true)) }
        }
        synchronized(lock) {
            session.events += event
            markStarted(session)
        }
        return json(201, obj("id" to event.str("id"), "event_type" to eventType, "step" to step, "created_at" to event.str("created_at")))
    }

    private fun statusSocket(call: Call): MockResponse {
        if (!call.header("Upgrade").equals("websocket", ignoreCase = true)) throw HttpError(426, "WebSocket upgrade required.")
        val session = sessionForToken(call.query("session_token")) ?: throw HttpError(403, "Invalid session token.")
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                sockets.computeIfAbsent(session.id) { CopyOnWriteArrayList() }.add(webSocket)
                webSocket.send(statusMessage(session))
            }

            // Any message from the client asks for the state again.
            override fun onMessage(webSocket: WebSocket, text: String) {
                webSocket.send(statusMessage(session))
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                sockets[session.id]?.remove(webSocket)
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                sockets[session.id]?.remove(webSocket)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                sockets[session.id]?.remove(webSocket)
            }
        })
    }

    /** `{"session_id", "status", "current_step", "current_step_v2"}` as the status socket sends it. */
    fun statusMessage(session: Session): String = synchronized(lock) {
        gson.toJson(obj(
            "session_id" to session.id,
            "status" to session.status,
            "current_step" to session.currentStep,
            "current_step_v2" to session.currentStepV2,
        ))
    }

    private fun notifyStatus(session: Session) {
        val sent = statusMessage(session)
        sockets[session.id]?.forEach { it.send(sent) }
    }

    companion object {
        const val SESSION_TOKEN_HEADER = "Session-Token"
        const val NOT_STARTED = "Not Started"
        const val IN_PROGRESS = "In Progress"
        const val APPROVED = "Approved"
        const val DECLINED = "Declined"
        const val FINISHED = "FINISHED"
        val FINAL_STATUSES = setOf(APPROVED, DECLINED, "Expired", "Abandoned", "Kyc Expired")

        /** Step names a features string may hold; BUSINESS_VERIFICATION stands for the four KYB steps. */
        val STEPS = setOf(
            "OCR", "NFC", "LIVENESS", "FACE", "AGE_ESTIMATION", "FACE_MATCH", "PHONE_VERIFICATION", "PHONE",
            "EMAIL_VERIFICATION", "EMAIL", "PROOF_OF_ADDRESS", "DOCUMENT_AI", "QUESTIONNAIRE", "AML",
            "DATABASE_VALIDATION", "IP_ANALYSIS", "KYB_REGISTRY", "KYB_COMPANY_AML", "KYB_DOCUMENTS", "KYB_KEY_PEOPLE",
        )
        val ALIASES = mapOf("FACE" to "LIVENESS", "PHONE" to "PHONE_VERIFICATION", "EMAIL" to "EMAIL_VERIFICATION")
        val KYB_STEPS = listOf("KYB_REGISTRY", "KYB_COMPANY_AML", "KYB_DOCUMENTS", "KYB_KEY_PEOPLE")
        private val BACKEND_STEPS = setOf("AML", "DATABASE_VALIDATION", "IP_ANALYSIS", "KYB_COMPANY_AML")
        private val FACE_CAPTURE_STEPS = setOf("LIVENESS", "FACE", "AGE_ESTIMATION")
        private val IDENTITY_FIELDS = setOf("full_name", "first_name", "last_name", "date_of_birth", "document_number", "document_type", "country", "personal_number")
        val EVENT_TYPES = setOf(
            "SESSION_CREATED", "SESSION_COMPLETED", "LINK_OPENED", "FORM_SUBMITTED", "BUTTON_CLICKED", "FILE_UPLOADED",
            "ATTEMPT_FAILED", "STEP_CHANGED", "STEP_RENDERED", "NOTE_ADDED", "MANUAL_REVIEW_STARTED", "LOG",
        )
        const val WORKFLOWS_RESOURCE = "/local/stub/server/workflows.json"

        private val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

        /** Backend-only: AML and the like, and FACE_MATCH once a face was captured before it. */
        fun isBackendStep(steps: List<String>, index: Int): Boolean {
            val step = steps[index]
            return step in BACKEND_STEPS || (step == "FACE_MATCH" && steps.take(index).any { it in FACE_CAPTURE_STEPS })
        }

        /** The features string split as the SDK splits it, BUSINESS_VERIFICATION expanded, aliases of one step kept once. */
        fun stepsOf(features: String): List<String> {
            val seen = mutableSetOf<String>()
            val steps = mutableListOf<String>()
            for (token in features.split("+").map { it.trim() }.filter { it.isNotEmpty() }) {
                val expanded = when {
                    token == "BUSINESS_VERIFICATION" -> KYB_STEPS
                    token in STEPS -> listOf(token)
                    else -> throw IllegalArgumentException("unknown feature \"$token\" in \"$features\"")
                }
                expanded.filter { seen.add(ALIASES[it] ?: it) }.forEach { steps += it }
            }
            return steps
        }

        fun parseWorkflows(text: String): Map<String, Workflow> {
            val root = JsonParser.parseString(text).asJsonObject.getAsJsonObject("workflows")
                ?: throw IllegalArgumentException("workflows.json has no \"workflows\" object")
            return root.entrySet().associate { (id, element) ->
                val w = element.asJsonObject
                val features = w.str("features") ?: throw IllegalArgumentException("workflow $id has no features")
                val settings = w.getAsJsonObjectOrNull("settings") ?: JsonObject()
                settings.keySet().firstOrNull { it !in STEPS && it != "OCR_BACK" }?.let {
                    throw IllegalArgumentException("workflow $id has settings for unknown step \"$it\"")
                }
                id to Workflow(
                    id = id,
                    label = w.str("label") ?: id,
                    features = features,
                    steps = stepsOf(features),
                    settings = settings,
                    environment = w.str("environment"),
                    whiteLabel = w.getAsJsonObjectOrNull("white_label_customization"),
                    maxRetryAttempts = w.int("max_retry_attempts"),
                    retryWindowDays = w.int("retry_window_days"),
                    requiresEmail = w.get("requires_email")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false,
                    amlWatchlist = w.getAsJsonArrayOrNull("aml_watchlist")?.map { it.asString }.orEmpty(),
                )
            }
        }

        /** From [path], else the system property stub.workflows, else the class path, else stubs/workflows.json. */
        fun loadWorkflows(path: String? = System.getProperty("stub.workflows")): Map<String, Workflow> {
            val text = path?.let { File(it).readText() }
                ?: VerificationServer::class.java.getResource(WORKFLOWS_RESOURCE)?.readText()
                ?: File("stubs/workflows.json").takeIf { it.isFile }?.readText()
                ?: throw IllegalStateException("no workflows.json: pass its path or put it on the class path")
            return parseWorkflows(text)
        }

        /** `java ... local.stub.server.VerificationServer [PORT [WORKFLOWS.json]]`; the port defaults to 8765. */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.getOrNull(0)?.toInt() ?: 8765
            val server = VerificationServer(loadWorkflows(args.getOrNull(1) ?: System.getProperty("stub.workflows")))
            val url = server.start(port)
            println("Verification stand-in listening on $url (workflows: ${server.workflows.keys.joinToString(", ")})")
            val stopped = CountDownLatch(1)
            Runtime.getRuntime().addShutdownHook(Thread { server.shutdown(); stopped.countDown() })
            stopped.await()
        }

        fun json(code: Int, body: JsonElement): MockResponse = MockResponse()
            .setResponseCode(code)
            .setHeader("Content-Type", "application/json")
            .setBody(gson.toJson(body))

        fun detail(code: Int, message: String): MockResponse = json(code, obj("detail" to message))

        /** A JSON object of these pairs; null values are left out. */
        fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject().apply {
            for ((k, v) in pairs) when (v) {
                null -> {}
                is JsonElement -> add(k, v)
                is String -> addProperty(k, v)
                is Number -> addProperty(k, v)
                is Boolean -> addProperty(k, v)
                else -> add(k, gson.toJsonTree(v))
            }
        }

        fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        private fun newToken(): String = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "").take(16)

        /**
         * The questionnaire with its title, description and sections' texts resolved to [language]
         * (then its base language, the questionnaire's default, "en", the first given), and
         * languages, default_language and is_active filled in when absent; the graph keeps its
         * per-language texts, which the SDK resolves itself.
         */
        fun localizeQuestionnaire(q: JsonObject, language: String?): JsonObject {
            val out = q.deepCopy()
            val default = q.str("default_language") ?: "en"
            // Gson skips the SDK model's Kotlin defaults, so these always go out explicitly.
            if (!out.has("languages")) out.add("languages", JsonArray().apply { add(default) })
            if (!out.has("default_language")) out.addProperty("default_language", default)
            if (!out.has("is_active")) out.addProperty("is_active", true)
            val wanted = listOfNotNull(language, language?.substringBefore('-'), default, "en").distinct()
            fun resolve(o: JsonObject, key: String) {
                val v = o.get(key) ?: return
                if (!v.isJsonObject) return
                val map = v.asJsonObject
                val text = wanted.firstNotNullOfOrNull { map.get(it)?.takeIf { e -> e.isJsonPrimitive } }
                    ?: map.entrySet().firstOrNull()?.value
                o.add(key, text ?: JsonPrimitive(""))
            }
            resolve(out, "title")
            resolve(out, "description")
            out.getAsJsonArrayOrNull("sections")?.forEach { section ->
                if (!section.isJsonObject) return@forEach
                val s = section.asJsonObject
                resolve(s, "title")
                resolve(s, "description")
                s.getAsJsonArrayOrNull("items")?.forEach { item ->
                    if (!item.isJsonObject) return@forEach
                    val i = item.asJsonObject
                    listOf("title", "description", "placeholder", "value").forEach { resolve(i, it) }
                    i.getAsJsonArrayOrNull("choices")?.forEach { c -> if (c.isJsonObject) resolve(c.asJsonObject, "label") }
                }
            }
            return out
        }

        private fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString
        private fun JsonObject.int(key: String): Int? = get(key)?.takeIf { it.isJsonPrimitive }?.asInt
        private fun JsonObject.getAsJsonObjectOrNull(key: String): JsonObject? = get(key)?.takeIf { it.isJsonObject }?.asJsonObject
        private fun JsonObject.getAsJsonArrayOrNull(key: String): JsonArray? = get(key)?.takeIf { it.isJsonArray }?.asJsonArray
    }
}
