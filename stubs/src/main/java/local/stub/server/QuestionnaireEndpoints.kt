/*
 * Stand-in for the questionnaire endpoint of the verification API. POST /v2/questionnaire/submit/
 * takes the multipart answers the SDK sends: one JSON part per question, named by its uuid
 * ({"value": ..., "text": ...}), and each file as a part named uuid__N with uuid__N_mimetype and
 * uuid__N_password beside it. Every question the user can reach (the graph's path from its start
 * node, the question's condition) is checked against the session's questionnaire as the workflow
 * defines it: required and required_if, the value's type, choices among the options (and their
 * extra text), validation bounds, the number and kind of files. Any failure answers 400 with
 * {"detail": first message, "errors": {uuid: message}}; else the answers are recorded in the
 * session (questionnaire_answers, questionnaire_files) and the session moves on.
 */
package local.stub.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import java.time.LocalDate
import java.time.LocalTime
import java.util.Locale
import local.stub.server.VerificationServer.Companion.json
import local.stub.server.VerificationServer.Companion.obj
import local.stub.server.VerificationServer.HttpError

fun VerificationServer.installQuestionnaireEndpoints() {
    route("POST", "/v2/questionnaire/submit/") { call ->
        val session = call.requireSession()
        if (session.currentStep != "QUESTIONNAIRE") throw HttpError(400, "The session is not at its questionnaire step.")
        val definition = session.workflow.settingsFor("QUESTIONNAIRE")?.get("questionnaire")?.takeIf { it.isJsonObject }
            ?: throw HttpError(400, "The workflow has no questionnaire.")
        val questionnaire = VerificationServer.localizeQuestionnaire(definition.asJsonObject, session.language)
        val parts = call.multipart()
        val answers = LinkedHashMap<String, JsonObject>()
        parts.filter { it.fileName == null }.forEach { part ->
            val parsed = try { JsonParser.parseString(part.text) } catch (_: JsonParseException) { null }
            if (parsed != null && parsed.isJsonObject && parsed.asJsonObject.has("value")) answers[part.name] = parsed.asJsonObject
        }
        val files = parts.filter { it.fileName != null }.groupBy { it.name.substringBeforeLast("__") }
        fun field(name: String) = parts.firstOrNull { it.name == name && it.fileName == null }?.text

        val items = questionnaire.getAsJsonArray("sections")?.mapNotNull { it as? JsonObject }
            ?.filter { it.get("delimiter")?.let { d -> d.isJsonPrimitive && d.asBoolean } != true }
            ?.flatMap { it.getAsJsonArray("items")?.mapNotNull { i -> i as? JsonObject }.orEmpty() }.orEmpty()
        // Rules name a question by its node id (the item's "value"), else by its uuid.
        val byNode = HashMap<String, JsonElement>()
        items.forEach { item ->
            val value = answers[item.text("uuid")]?.get("value") ?: return@forEach
            item.text("uuid")?.let { byNode[it] = value }
            item.text("value")?.let { byNode[it] = value }
        }
        val graph = questionnaire.get("graph")?.takeIf { it.isJsonObject }?.asJsonObject
        val path = graph?.let { reachableNodes(it, byNode) }

        val errors = LinkedHashMap<String, String>()
        for (item in items) {
            val uuid = item.text("uuid") ?: continue
            val type = item.text("element_type") ?: "SHORT_TEXT"
            if (type in DISPLAY_ONLY) continue
            val nodeId = item.text("value")
            val condition = if (graph != null && nodeId != null) {
                if (nodeId !in path!!) continue
                graph.getAsJsonObject("nodes")?.getAsJsonObject(nodeId)?.get("condition")
            } else item.get("condition")
            if (condition is JsonObject && !holds(condition, byNode, whenNoRules = true)) continue
            val required = item.get("is_required")?.asBoolean == true ||
                (item.get("required_if") as? JsonObject)?.let { holds(it, byNode, whenNoRules = false) } == true
            val problem = if (type == "FILE_UPLOAD" || type == "IMAGE") {
                checkFiles(item, type, required, files[uuid].orEmpty())
            } else {
                checkAnswer(item, type, required, answers[uuid])
            }
            if (problem != null) errors[uuid] = problem
        }
        if (errors.isNotEmpty()) {
            val first = errors.entries.first()
            val title = items.first { it.text("uuid") == first.key }.text("title")
            return@route json(400, obj(
                "detail" to (if (title.isNullOrEmpty()) first.value else "$title: ${first.value}"),
                "errors" to obj(*errors.map { it.key to it.value }.toTypedArray()),
            ))
        }

        val recordedFiles = JsonArray()
        files.forEach { (uuid, list) ->
            list.forEach { f ->
                recordedFiles.add(obj(
                    "question" to uuid, "name" to f.fileName, "content_type" to (field("${f.name}_mimetype") ?: f.contentType),
                    "size" to f.bytes.size, "sha256" to VerificationServer.sha256(f.bytes), "password" to field("${f.name}_password"),
                ))
            }
        }
        setData(session, "questionnaire_answers", JsonObject().apply { answers.forEach { (k, v) -> add(k, v) } })
        setData(session, "questionnaire_files", recordedFiles)
        json(200, advance(session))
    }
}

private val DISPLAY_ONLY = setOf("SECTION_HEADER", "SEPARATOR", "HEADING", "PARAGRAPH")
private val EMAIL = Regex("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,64}")
private val ALPHA3 = Locale.getISOCountries(Locale.IsoCountryCode.PART1_ALPHA3)

private fun JsonObject.text(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString

private fun isEmpty(value: JsonElement?): Boolean = when {
    value == null || value is JsonNull -> true
    value.isJsonPrimitive -> value.asJsonPrimitive.isString && value.asString.isBlank()
    value.isJsonArray -> value.asJsonArray.isEmpty
    else -> value.asJsonObject.entrySet().all { isEmpty(it.value) }
}

/** Node ids on the graph's path: a node with branches is passed only once it has an answer. */
private fun reachableNodes(graph: JsonObject, answers: Map<String, JsonElement>): Set<String> {
    val nodes = graph.getAsJsonObject("nodes") ?: JsonObject()
    val seen = LinkedHashSet<String>()
    var id = graph.text("start_node")
    while (id != null && seen.add(id)) {
        val node = nodes.get(id) as? JsonObject ?: break
        val branches = node.getAsJsonArray("branches")
        id = if (branches == null || branches.isEmpty) node.text("next") else {
            if (isEmpty(answers[id])) break
            branches.mapNotNull { it as? JsonObject }.firstOrNull { holds(it, answers, whenNoRules = true) }?.text("goto")
                ?: node.text("next")
        }
    }
    return seen
}

/** Whether the rules of a condition, required_if or branch hold ("and" unless logic is "or"). */
private fun holds(set: JsonObject, answers: Map<String, JsonElement>, whenNoRules: Boolean): Boolean {
    val rules = set.getAsJsonArray("rules")?.mapNotNull { it as? JsonObject }.orEmpty()
    if (rules.isEmpty()) return whenNoRules
    val results = rules.map { rule(it, answers) }
    return if (set.text("logic") == "or") results.any { it } else results.all { it }
}

private fun rule(rule: JsonObject, answers: Map<String, JsonElement>): Boolean {
    val answer = answers[rule.text("field")]
    val operator = rule.text("operator")
    if (isEmpty(answer)) return operator == "is_empty"
    val wanted = rule.get("value")
    val items = when {
        answer!!.isJsonArray -> answer.asJsonArray.map { it.asString }
        answer.isJsonPrimitive -> listOf(answer.asString)
        else -> emptyList()
    }
    val wantedItems = if (wanted != null && wanted.isJsonArray) wanted.asJsonArray.map { it.asString } else listOfNotNull(wanted?.takeIf { it.isJsonPrimitive }?.asString)
    fun number(e: JsonElement?) = e?.takeIf { it.isJsonPrimitive }?.asString?.toDoubleOrNull()
    fun compare(test: (Int) -> Boolean): Boolean {
        val a = if (answer.isJsonArray) items.size.toDouble() else number(answer)
        val b = number(wanted)
        return a != null && b != null && test(a.compareTo(b))
    }
    fun same(): Boolean = if (answer.isJsonArray || wanted?.isJsonArray == true) items == wantedItems
        else number(answer)?.let { a -> number(wanted)?.let { it == a } } ?: (items.firstOrNull() == wantedItems.firstOrNull())
    return when (operator) {
        "not_equals" -> !same()
        "contains" -> wantedItems.firstOrNull()?.let { w -> items.any { it.contains(w, ignoreCase = true) } } == true
        "greater_than" -> compare { it > 0 }
        "greater_than_or_equals" -> compare { it >= 0 }
        "less_than" -> compare { it < 0 }
        "less_than_or_equals" -> compare { it <= 0 }
        "in" -> items.any { it in wantedItems }
        "not_in" -> items.none { it in wantedItems }
        "is_empty" -> false
        "is_not_empty" -> true
        else -> same()
    }
}

/** The problem with one answer, or null when it fits its question. */
private fun checkAnswer(item: JsonObject, type: String, required: Boolean, answer: JsonObject?): String? {
    val value = answer?.get("value")
    if (isEmpty(value)) return if (required) "This field is required." else null
    value!!
    val validation = item.get("validation") as? JsonObject
    val choices = item.getAsJsonArray("choices")?.mapNotNull { it as? JsonObject }.orEmpty()
    fun needsText(picked: List<String>) = choices.any { it.text("value") in picked && it.get("requires_text_input")?.asBoolean == true } &&
        answer.text("text").isNullOrBlank()
    fun string(): String? = value.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
    return when (type) {
        "NUMBER" -> {
            val n = value.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asDouble ?: return "A number is expected."
            val min = validation?.get("min")?.asDouble
            val max = validation?.get("max")?.asDouble
            if ((min != null && n < min) || (max != null && n > max)) "The number must be between ${min ?: "-∞"} and ${max ?: "∞"}." else null
        }
        "CONSENT" -> when {
            !(value.isJsonPrimitive && value.asJsonPrimitive.isBoolean) -> "A yes or no answer is expected."
            required && !value.asBoolean -> "This field is required."
            else -> null
        }
        "SINGLE_CHOICE", "DROPDOWN" -> {
            val picked = string() ?: return "One option is expected."
            when {
                choices.none { it.text("value") == picked } -> "\"$picked\" is not one of the options."
                needsText(listOf(picked)) -> "Details are required for this option."
                else -> null
            }
        }
        "MULTIPLE_CHOICE" -> {
            val picked = value.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString } ?: return "A list of options is expected."
            val unknown = picked.firstOrNull { p -> choices.none { it.text("value") == p } }
            when {
                unknown != null -> "\"$unknown\" is not one of the options."
                needsText(picked) -> "Details are required for this option."
                else -> null
            }
        }
        "PHONE" -> {
            val phone = value as? JsonObject ?: return "A phone number is expected."
            val digits = phone.text("number").orEmpty().filter { it.isDigit() }
            if (phone.text("callingCode").isNullOrBlank() || digits.length < 4) "The phone number is not valid." else null
        }
        "ADDRESS" -> {
            val address = value as? JsonObject ?: return "An address is expected."
            val missing = listOf("street", "city", "state", "postalCode", "country").firstOrNull { address.text(it).isNullOrBlank() }
            when {
                required && missing != null -> "The address has no $missing."
                !address.text("country").isNullOrBlank() && address.text("country") !in ALPHA3 -> "The country must be an ISO alpha-3 code."
                else -> null
            }
        }
        "COUNTRY" -> if (string() !in ALPHA3) "The country must be an ISO alpha-3 code." else null
        "DATE_PICKER" -> if (runCatching { LocalDate.parse(string()) }.isFailure) "A date (YYYY-MM-DD) is expected." else null
        "TIME" -> if (runCatching { LocalTime.parse(string()) }.isFailure) "A time (HH:MM) is expected." else null
        else -> {
            val text = string() ?: return "Text is expected."
            val min = validation?.get("min_length")?.asInt
            val max = validation?.get("max_length")?.asInt
            val pattern = validation?.text("pattern")?.takeIf { it.isNotEmpty() }
            when {
                type == "EMAIL" && !EMAIL.matches(text.trim()) -> "The e-mail address is not valid."
                (min != null && text.length < min) || (max != null && text.length > max) -> "The text must be ${min ?: 0} to ${max ?: "any number of"} characters long."
                pattern != null && !Regex(pattern).matches(text) -> "The text is not in the expected format."
                else -> null
            }
        }
    }
}

/** The problem with a question's files: none when required, more than max_files, or not images for an IMAGE question. */
private fun checkFiles(item: JsonObject, type: String, required: Boolean, files: List<VerificationServer.Part>): String? {
    val max = item.get("max_files")?.asInt ?: 1
    return when {
        files.isEmpty() -> if (required) "This field is required." else null
        files.size > max -> "At most $max files are accepted."
        type == "IMAGE" && files.any { it.contentType?.startsWith("image/") != true } -> "Only images are accepted."
        else -> null
    }
}
