/*
 * Stand-in for the verification API's Document AI endpoint (POST /v3/document-ai/documents/): it
 * keeps each session's accepted document keys, reads the fields of an uploaded document from its
 * text (a PDF's text layer, read with PDFBox, as "Field name: value" lines; this stand-in has no
 * OCR, so an image has no text it can read), rejects a document of a type the step does not
 * allow, without text, or missing a required field, with its reasons and the retries left, and
 * moves the session on once every document is in. The step's document_ai_max_attempts (default
 * 3) bounds the tries per document. On a sandbox session the contents are not read (the sandbox
 * sample is an image without text).
 */
package local.stub.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap
import local.stub.server.VerificationServer.Companion.json
import local.stub.server.VerificationServer.Companion.obj
import local.stub.server.VerificationServer.HttpError
import okhttp3.mockwebserver.MockResponse
import org.apache.pdfbox.text.PDFTextStripper

/** Failed tries by session id, then document key. */
private val documentAiAttempts = ConcurrentHashMap<String, MutableMap<String, Int>>()

private val EXTENSION_TYPES = mapOf("pdf" to "application/pdf", "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "webp" to "image/webp", "tif" to "image/tiff", "tiff" to "image/tiff")

fun VerificationServer.installDocumentAiEndpoints() {
    route("POST", "/v3/document-ai/documents/") { call -> documentAiUpload(call) }
}

private fun VerificationServer.documentAiUpload(call: VerificationServer.Call): MockResponse {
    val session = call.requireSession()
    if (session.currentStep != "DOCUMENT_AI") throw HttpError(400, "The session is not at the Document AI step.")
    val parts = call.multipart()
    val key = parts.firstOrNull { it.name == "document_key" && it.fileName == null }?.text?.takeIf { it.isNotBlank() }
        ?: throw HttpError(400, "document_key is required.")
    val settings = session.workflow.settingsFor("DOCUMENT_AI") ?: JsonObject()
    val documents = settings.get("document_ai_documents")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asJsonObject }.orEmpty()
    val spec = documents.firstOrNull { it.get("document_key")?.asString == key } ?: throw HttpError(400, "Unknown document_key \"$key\".")
    val document = parts.firstOrNull { it.name == "document" && it.fileName != null } ?: throw HttpError(400, "document is required.")
    val maxAttempts = settings.get("document_ai_max_attempts")?.takeIf { it.isJsonPrimitive }?.asInt ?: 3
    val attempts = documentAiAttempts.computeIfAbsent(session.id) { ConcurrentHashMap() }
    val uploaded = session.data.get("uploaded_document_keys")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }.orEmpty()

    val reasons = mutableListOf<String>()
    val missing = mutableListOf<String>()
    val used = attempts[key] ?: 0
    val type = UploadedDocuments.mimeType(document.bytes)
    when {
        used >= maxAttempts -> reasons += "DOCUMENT_AI_MAX_ATTEMPTS_REACHED"
        type == null || type !in allowedTypes(spec) -> reasons += "DOCUMENT_AI_UNSUPPORTED_FILE"
        session.workflow.environment == "sandbox" -> {} // Contents are not read in a sandbox: its armed scenario decides.
        else -> {
            val text = if (type == "application/pdf") pdfText(document.bytes) else null
            if (text.isNullOrBlank()) {
                reasons += "DOCUMENT_AI_UNREADABLE_DOCUMENT"
            } else {
                spec.getAsJsonArray("fields")?.map { it.asJsonObject }.orEmpty()
                    .filter { it.get("required")?.asBoolean == true && !hasField(text, it) }
                    .forEach { missing += it.get("name")?.asString ?: it.get("key").asString }
                if (missing.isNotEmpty()) reasons += "DOCUMENT_AI_MISSING_REQUIRED_FIELDS"
            }
        }
    }
    if (reasons.isNotEmpty()) {
        val usedNow = minOf(used + 1, maxAttempts)
        attempts[key] = usedNow
        val rejection = obj(
            "can_retry" to (usedNow < maxAttempts), "retries_left" to maxAttempts - usedNow,
            "attempts_used" to usedNow, "max_attempts" to maxAttempts,
            "reasons" to strings(reasons), "missing_fields" to strings(missing),
        )
        return json(200, nextStep(session, obj("valid" to false, "document_ai_status" to "REJECTED", "rejection" to rejection)))
    }

    val keys = (uploaded + key).distinct()
    setData(session, "uploaded_document_keys", strings(keys))
    val required = documents.map { it.get("document_key").asString }
    val fields = obj("required_document_keys" to strings(required))
    return if (keys.containsAll(required)) {
        json(200, advance(session, fields.apply { addProperty("document_ai_status", "COMPLETED") }))
    } else {
        json(200, nextStep(session, fields.apply { addProperty("document_ai_status", "IN_PROGRESS") }))
    }
}

/** The document's allowed_file_types as MIME types (extensions mapped); all known types when none are given. */
private fun allowedTypes(spec: JsonObject): Set<String> {
    val given = spec.get("allowed_file_types")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString.lowercase().removePrefix(".") }.orEmpty()
    return given.ifEmpty { EXTENSION_TYPES.keys.toList() }.map { if ("/" in it) it else EXTENSION_TYPES[it] ?: "application/$it" }.toSet()
}

/** The PDF's text layer; null when it can't be opened without a password or is broken. */
private fun pdfText(bytes: ByteArray): String? =
    runCatching { UploadedDocuments.openPdf(bytes, null).use { PDFTextStripper().getText(it) } }.getOrNull()

/** A line "Name: value" (or "key: value") with a value after the colon. */
private fun hasField(text: String, field: JsonObject): Boolean {
    val names = listOfNotNull(field.get("name")?.asString, field.get("key")?.asString).joinToString("|") { Regex.escape(it) }
    return Regex("""(?im)^\s*(?:$names)\s*:\s*\S""").containsMatchIn(text)
}

private fun strings(values: List<String>) = JsonArray().apply { values.forEach { add(it) } }
