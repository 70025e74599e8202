/*
 * Stand-in for the verification API's business verification (KYB) endpoints, installed on the
 * VerificationServer: a small company registry (stubs/kyb-registry.json) searched per country by
 * name or registration number, a search that resolves once the SDK has polled it twice, the chosen
 * company's registry record with its officers and owners, and the company, key-people and
 * document submissions, each checked and moving the session through KYB_REGISTRY,
 * KYB_COMPANY_AML (the AML screening runs once the SDK has polled the current step twice),
 * KYB_DOCUMENTS and KYB_KEY_PEOPLE.
 */
package local.stub.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeParseException
import java.util.Collections
import java.util.Locale
import java.util.UUID
import java.util.WeakHashMap
import local.stub.server.VerificationServer.Companion.json
import local.stub.server.VerificationServer.Companion.obj

/** Polls of the search status, and of the current step during KYB_COMPANY_AML, before each resolves. */
const val KYB_POLLS_TO_RESOLVE = 2

/** From the system property stub.kyb.registry, else the class path, else stubs/kyb-registry.json. */
val kybRegistry: List<JsonObject> by lazy {
    val text = System.getProperty("stub.kyb.registry")?.let { File(it).readText() }
        ?: VerificationServer::class.java.getResource("/local/stub/server/kyb-registry.json")?.readText()
        ?: File("stubs/kyb-registry.json").readText()
    JsonParser.parseString(text).asJsonObject.getAsJsonArray("companies").map { it.asJsonObject }
}

private class KybSearch(val results: List<Pair<String, JsonObject>>, val searchedBy: String) {
    var polls = 0
}

/** What a session went through in KYB: its searches, the chosen registry company, AML polls, documents by group. */
private class KybState {
    var search: KybSearch? = null
    val found = HashMap<String, JsonObject>()
    var selected: JsonObject? = null
    var amlPolls = 0
    val groups = LinkedHashMap<String, IntArray>()
}

private val kybStates: MutableMap<VerificationServer.Session, KybState> = Collections.synchronizedMap(WeakHashMap())

private fun kybState(session: VerificationServer.Session): KybState = synchronized(kybStates) { kybStates.getOrPut(session) { KybState() } }

private val US_STATES = ("AL AK AZ AR CA CO CT DE DC FL GA HI ID IL IN IA KS KY LA ME MD MA MI MN MS MO MT NE NV NH NJ NM NY " +
    "NC ND OH OK OR PA RI SC SD TN TX UT VT VA WA WV WI WY").split(" ").toSet()
private val KEY_PERSON_ROLES = setOf(
    "director", "non_executive_director", "secretary", "chairman", "ubo", "shareholder", "representative", "founder",
    "legal_advisor", "authorized_signatory", "trustee", "beneficiary", "settlor", "protector", "other",
)
private val EMAIL = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")

fun VerificationServer.installKybEndpoints() {
    route("POST", "/v1/kyb/search/") { call ->
        val session = call.requireKybStep("KYB_REGISTRY")
        val body = call.json()
        val (country, region) = searchCountry(session, body.text("country_code"))
        val number = body.text("registration_number")
        val name = body.text("name") ?: body.text("query")
        if (number == null && name == null) throw VerificationServer.HttpError(400, "Give a company name or a registration number.")
        val inCountry = kybRegistry.filter { it.text("country") == country && (region == null || it.text("region") == region) }
        val matches = if (number != null) inCountry.filter { normalized(it.text("registration_number")) == normalized(number) }
        else inCountry.filter { normalized(it.text("name")).contains(normalized(name)) }
        val search = KybSearch(matches.map { UUID.randomUUID().toString() to it }, if (number != null) "registration_number" else "name")
        val state = kybState(session)
        synchronized(state) {
            state.search = search
            search.results.forEach { (id, company) -> state.found[id] = company }
        }
        json(200, searchBody(search))
    }

    route("GET", "/v1/kyb/search/status/") { call ->
        val session = call.requireSession()
        val search = kybState(session).search ?: throw VerificationServer.HttpError(404, "No company search for this session.")
        synchronized(search) { search.polls++ }
        json(200, searchBody(search))
    }

    route("POST", "/v1/kyb/select/") { call ->
        val session = call.requireKybStep("KYB_REGISTRY")
        val id = call.json().text("kyb_response_id") ?: throw VerificationServer.HttpError(400, "kyb_response_id is required.")
        val state = kybState(session)
        val company = synchronized(state) { state.found[id] } ?: throw VerificationServer.HttpError(404, "No search result $id.")
        state.selected = company
        setData(session, "kyb_company", companySummary(company, fromRegistry = true))
        setData(session, "kyb_registry_sub_step", JsonPrimitive("confirmation"))
        if (session.workflow.settingsFor("KYB_KEY_PEOPLE")?.get("kyb_key_people_prefill_from_registry")?.asBoolean == true) {
            setData(session, "prefilled_parties", prefilledParties(company))
        }
        json(200, checkBody(id, company))
    }

    route("POST", "/v1/kyb/submit/") { call ->
        val session = call.requireKybStep("KYB_REGISTRY")
        val data = call.json().get("company_data")?.takeIf { it.isJsonObject }?.asJsonObject
            ?: throw VerificationServer.HttpError(400, "company_data is required.")
        val errors = companyErrors(session, data)
        if (errors.size() > 0) return@route json(400, obj("company_data" to errors))
        val registry = kybState(session).selected
        val fromRegistry = registry != null && normalized(registry.text("registration_number")) == normalized(data.text("registration_number")) &&
            registry.text("country") == data.text("country_code")?.uppercase()
        val company = data.deepCopy().apply {
            add("registered_address", remove("legal_address"))
            addProperty("is_from_registry", fromRegistry)
        }
        setData(session, "kyb_company", company)
        setData(session, "kyb_registry_sub_step", JsonPrimitive("completed"))
        kybState(session).amlPolls = 0
        val steps = session.workflow.steps
        val answer = if (steps.getOrNull(steps.indexOf("KYB_REGISTRY") + 1) == "KYB_COMPANY_AML") moveTo(session, "KYB_COMPANY_AML") else advance(session)
        json(200, answer)
    }

    // The current step as the server answers it, but a session at KYB_COMPANY_AML is screened on its second poll.
    route("GET", "/v1/session/current-step/") { call ->
        val session = call.requireSession()
        call.query("lang")?.takeIf { it.isNotBlank() }?.let { session.language = it }
        if (session.currentStep == "KYB_COMPANY_AML" && ++kybState(session).amlPolls >= KYB_POLLS_TO_RESOLVE) {
            val result = backendChecks["KYB_COMPANY_AML"]?.invoke(session) ?: VerificationServer.CheckResult(true, JsonObject())
            session.checks["KYB_COMPANY_AML"] = result
            if (!result.passed) decline(session, "KYB_COMPANY_AML check failed")
            advance(session)
        }
        json(200, stepBody(session))
    }

    route("POST", "/v1/kyb/key-people/") { call ->
        val session = call.requireKybStep("KYB_KEY_PEOPLE")
        val body = call.json()
        val parties = body.get("parties")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asJsonObject }
        if (parties.isNullOrEmpty()) throw VerificationServer.HttpError(400, "parties must list at least one party.")
        val settings = session.workflow.settingsFor("KYB_KEY_PEOPLE")
        val roleSettings = settings?.getAsJsonArray("kyb_role_settings")?.map { it.asJsonObject }.orEmpty()
        fun setting(role: String?) = roleSettings.firstOrNull { it.text("role").equals(role, ignoreCase = true) }
        val errors = JsonArray()
        parties.forEachIndexed { i, p ->
            val company = p.text("entity_type") == "company"
            val role = p.text("role")?.lowercase()
            when {
                p.text("entity_type") !in setOf("person", "company") -> errors.add("$i: entity_type must be person or company")
                company && p.text("company_name") == null -> errors.add("$i: company_name is required")
                !company && p.text("full_name") == null && p.text("first_name") == null -> errors.add("$i: full_name is required")
                !company && role !in KEY_PERSON_ROLES -> errors.add("$i: role must be one of ${KEY_PERSON_ROLES.sorted()}")
                setting(role)?.get("enabled")?.asBoolean == false -> errors.add("$i: role $role is not enabled")
            }
            val ownership = p.get("ownership_percent")?.takeIf { it.isJsonPrimitive }?.asDouble
            if (ownership != null && ownership !in 0.0..100.0) errors.add("$i: ownership_percent must be between 0 and 100")
            if (ownership == null && settings?.get("kyb_key_people_ownership_required")?.asBoolean == true) errors.add("$i: ownership_percent is required")
            p.text("email")?.let { if (!EMAIL.matches(it)) errors.add("$i: email is not valid") }
            if (needsVerification(setting(role), p) && p.text("email") == null) errors.add("$i: email is required for role $role")
        }
        if (parties.none { it.text("entity_type") == "person" && it.text("role")?.lowercase() !in setOf("ubo", "shareholder") }) {
            errors.add("at least one representative is required")
        }
        if (errors.size() > 0) return@route json(400, obj("parties" to errors))

        val pending = JsonArray()
        parties.filter { needsVerification(setting(it.text("role")), it) }.forEach { p ->
            val uuid = UUID.randomUUID().toString()
            val workflow = setting(p.text("role"))?.text("verification_workflow")
            pending.add(obj(
                "uuid" to uuid,
                "entity_type" to p.text("entity_type"),
                "name" to (p.text("full_name") ?: p.text("company_name")),
                "role" to p.text("role"),
                "position" to p.text("position"),
                "nationality" to p.text("nationality"),
                "ownership_percent" to p.get("ownership_percent"),
                "status" to "pending",
                "sub_flow" to if (p.text("entity_type") == "company") "KYB" else "KYC",
                "verification_link" to "$baseUrl/verify/$uuid/" + (workflow?.let { "?workflow=$it" } ?: ""),
                "email_sent" to (p.text("email") != null),
            ))
        }
        setData(session, "key_people", JsonArray().apply { parties.forEach { add(it) } })
        val answer = if (pending.size() > 0) {
            setData(session, "key_people_pending", pending)
            finish(session, "Awaiting User")
            nextStep(session)
        } else advance(session)
        json(200, answer)
    }

    route("POST", "/v1/kyb/documents/") { call ->
        val session = call.requireKybStep("KYB_DOCUMENTS")
        val parts = call.multipart()
        parts.firstOrNull { it.name == "locale" && it.fileName == null }?.text?.takeIf { it.isNotBlank() }?.let { session.language = it }
        val files = parts.filter { it.name == "documents" && it.fileName != null }
        if (files.isEmpty()) throw VerificationServer.HttpError(400, "documents must hold at least one file.")
        files.forEach { f ->
            val kind = fileKind(f.bytes)
            if (kind == null || kind != f.contentType?.substringBefore(';')?.trim()) {
                return@route json(400, obj("documents" to JsonArray().apply { add("${f.fileName}: not a JPEG, PNG, WebP or PDF file of type ${f.contentType}") }))
            }
        }
        val required = session.workflow.settingsFor("KYB_DOCUMENTS")?.getAsJsonArray("kyb_required_document_groups")?.map { it.asString }.orEmpty()
        val state = kybState(session)
        // [total, approved, pending, other] per group; each file goes to the first group not yet approved.
        val groups = synchronized(state) {
            required.forEach { state.groups.getOrPut(it) { IntArray(4) } }
            files.forEach { _ ->
                val counts = required.firstOrNull { state.groups.getValue(it)[1] == 0 }?.let { state.groups.getValue(it) }
                    ?: state.groups.getOrPut("OTHER") { IntArray(4) }
                counts[0]++
                counts[1]++
            }
            state.groups.mapValues { it.value.clone() }
        }
        val done = required.all { groups.getValue(it)[1] > 0 }
        val nextStep = if (done) advance(session).get("next_step").asString else "KYB_DOCUMENTS"
        json(200, obj(
            "document_status" to if (done) "approved" else "pending",
            "required_document_groups" to JsonArray().apply { required.forEach { add(it) } },
            "document_groups" to JsonObject().apply {
                groups.forEach { (g, c) -> add(g, obj("total" to c[0], "approved" to c[1], "pending" to c[2], "other" to c[3])) }
            },
            "next_step" to nextStep,
            "valid" to true,
        ))
    }
}

private fun VerificationServer.Call.requireKybStep(step: String): VerificationServer.Session {
    val session = requireSession()
    if (session.currentStep != step) throw VerificationServer.HttpError(400, "The session is at ${session.currentStep}, not $step.")
    return session
}

/** The search's country and US state from "ES" or "US-CA", checked against the workflow's accepted countries. */
private fun searchCountry(session: VerificationServer.Session, code: String?): Pair<String, String?> {
    code ?: throw VerificationServer.HttpError(400, "country_code is required.")
    val country = alpha2(code.substringBefore('-'))
    val region = code.substringAfter('-', "").uppercase().ifEmpty { null }
    if (country == null || !isAccepted(session, country)) throw VerificationServer.HttpError(400, "Country $code is not accepted.")
    if (country == "US" && region !in US_STATES) throw VerificationServer.HttpError(400, "A US search needs a state, e.g. US-CA.")
    return country to region
}

private fun isAccepted(session: VerificationServer.Session, alpha2: String): Boolean {
    val accepted = session.workflow.settingsFor("KYB_REGISTRY")?.getAsJsonArray("kyb_accepted_countries") ?: return true
    return accepted.any { alpha2(it.asString) == alpha2 }
}

private fun alpha2(code: String): String? {
    val c = code.trim().uppercase()
    val all = Locale.getISOCountries()
    return when (c.length) {
        2 -> c.takeIf { it in all }
        3 -> all.firstOrNull { Locale("", it).isO3Country == c }
        else -> null
    }
}

private fun companyErrors(session: VerificationServer.Session, data: JsonObject): JsonObject {
    val errors = JsonObject()
    fun fail(field: String, message: String) = errors.add(field, JsonArray().apply { add(message) })
    if (data.text("company_name") == null) fail("company_name", "This field is required.")
    val country = data.text("country_code")?.let(::alpha2)
    if (country == null) fail("country_code", "\"${data.text("country_code").orEmpty()}\" is not a country code.")
    else if (!isAccepted(session, country)) fail("country_code", "Country $country is not accepted.")
    if (country == "US" && data.text("region")?.uppercase() !in US_STATES) {
        fail("region", "\"${data.text("region").orEmpty()}\" is not a US state code.")
    }
    data.text("incorporation_date")?.let { date ->
        val parsed = try { LocalDate.parse(date) } catch (_: DateTimeParseException) { null }
        if (parsed == null || parsed.isAfter(LocalDate.now())) fail("incorporation_date", "\"$date\" is not a past date (YYYY-MM-DD).")
    }
    data.text("email")?.let { if (!EMAIL.matches(it)) fail("email", "Enter a valid email address.") }
    return errors
}

private fun needsVerification(setting: JsonObject?, party: JsonObject): Boolean =
    setting != null && setting.get("enabled")?.asBoolean != false && setting.get("require_kyc")?.asBoolean == true &&
        party.get("skip_verification")?.takeIf { it.isJsonPrimitive }?.asBoolean != true

private fun searchBody(search: KybSearch): JsonObject {
    val resolved = search.polls >= KYB_POLLS_TO_RESOLVE
    // Each poll finds one more result until the search resolves.
    val shown = if (resolved) search.results else search.results.take(search.polls)
    return obj(
        "companies" to JsonArray().apply {
            shown.forEach { (id, c) ->
                add(obj(
                    "kyb_response_id" to id, "name" to c.text("name"), "registration_number" to c.text("registration_number"),
                    "status" to c.text("status"), "type" to c.text("company_type"), "risk_level" to "low", "fetch_status" to "completed",
                ))
            }
        },
        "pagination" to obj("total" to shown.size, "page" to 1, "per_page" to 20),
        "search_status" to if (resolved) "completed" else "in_progress",
        "search_resolved" to resolved,
        "searched_by" to search.searchedBy,
    )
}

private fun companySummary(c: JsonObject, fromRegistry: Boolean): JsonObject = obj(
    "company_name" to c.text("name"), "registration_number" to c.text("registration_number"), "country_code" to c.text("country"),
    "region" to c.text("region"), "is_from_registry" to fromRegistry, "status" to c.text("status"),
    "company_type" to c.text("company_type"), "incorporation_date" to c.text("incorporation_date"),
    "registered_address" to c.text("registered_address"), "tax_number" to c.text("tax_number"), "phone" to c.text("phone"),
    "email" to c.text("email"), "website" to c.text("website"), "nature_of_business" to c.text("nature_of_business"),
)

private fun checkBody(id: String, c: JsonObject): JsonObject = companySummary(c, fromRegistry = true).apply {
    addProperty("uuid", id)
    addProperty("node_id", "KYB_REGISTRY")
    addProperty("fetch_status", "completed")
    addProperty("registry_status", c.text("status"))
    addProperty("data_resolved", true)
    addProperty("is_editable", true)
    add("officers", JsonArray().apply {
        c.list("officers").forEach { o -> add(o.deepCopy().apply { addProperty("uuid", UUID.randomUUID().toString()) }) }
    })
    add("beneficial_owners", JsonArray().apply { c.list("beneficial_owners").forEach { add(it.deepCopy()) } })
    add("addresses", JsonArray().apply { c.text("registered_address")?.let { add(obj("type" to "registered", "address" to it)) } })
}

/** The registry's active officers and owners as the parties the key-people step starts from. */
private fun prefilledParties(c: JsonObject): JsonArray = JsonArray().apply {
    c.list("officers").filter { it.get("is_active")?.asBoolean != false }.forEach { o ->
        add(obj(
            "source" to "registry", "entity_type" to "person", "full_name" to o.text("name"), "role" to o.text("role"),
            "roles" to JsonArray().apply { add(o.text("role")) }, "position" to o.text("designation"), "nationality" to o.text("nationality"),
        ))
    }
    c.list("beneficial_owners").filter { it.get("is_active")?.asBoolean != false }.forEach { b ->
        val company = b.text("entity_type") == "company"
        val share = b.get("effective_ownership_percent")?.asDouble?.let { if (it <= 1.0) it * 100 else it }
        add(obj(
            "source" to "registry", "entity_type" to b.text("entity_type"), "full_name" to b.text("name"),
            "company_name" to if (company) b.text("name") else null, "roles" to b.get("roles"),
            "ownership_min_shares" to share?.let { "%.0f".format(Locale.ROOT, it) }, "ownership_max_shares" to share?.let { "%.0f".format(Locale.ROOT, it) },
            "nationality" to if (company) c.text("country") else null,
        ))
    }
}

/** JPEG, PNG, WebP or PDF by the file's first bytes, as a MIME type; null for anything else. */
private fun fileKind(b: ByteArray): String? {
    fun starts(vararg sig: Int) = b.size >= sig.size && sig.indices.all { (b[it].toInt() and 0xff) == sig[it] }
    return when {
        starts(0xff, 0xd8, 0xff) -> "image/jpeg"
        starts(0x89, 0x50, 0x4e, 0x47) -> "image/png"
        starts(0x52, 0x49, 0x46, 0x46) && b.size >= 12 && String(b, 8, 4, Charsets.US_ASCII) == "WEBP" -> "image/webp"
        starts(0x25, 0x50, 0x44, 0x46) -> "application/pdf"
        else -> null
    }
}

private fun normalized(s: String?): String = s.orEmpty().lowercase().replace(Regex("[^\\p{L}\\p{N} ]"), "").replace(Regex("\\s+"), " ").trim()

private fun JsonObject.text(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString?.trim()?.ifEmpty { null }

private fun JsonObject.list(key: String): List<JsonObject> = get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asJsonObject }.orEmpty()
