/*
 * Stand-in for the verification API's proof-of-address endpoint (POST /v2/poa/ocr/): it checks the
 * uploaded document against its stated type, opens a PDF with the password the SDK sends, takes
 * the document's date from its metadata (a PDF's creation date, an image's EXIF/TIFF date), refuses
 * a document older than the step allows with POA_DOCUMENT_EXPIRED, and otherwise moves the
 * session on. PDFs are read with PDFBox.
 */
package local.stub.server

import com.google.gson.JsonObject
import java.io.IOException
import java.time.LocalDate
import java.time.ZoneId
import local.stub.server.VerificationServer.Companion.json
import local.stub.server.VerificationServer.Companion.obj
import local.stub.server.VerificationServer.HttpError
import okhttp3.mockwebserver.MockResponse
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException

private const val PDF = "application/pdf"
private val POA_TYPES = setOf(PDF, "image/jpeg", "image/png", "image/webp", "image/tiff")

// The SDK matches these texts to its own messages and, for the first two, asks for the password.
private const val PDF_ENCRYPTED = "The PDF is encrypted. Please upload a decrypted PDF or a photo instead."
private const val PDF_WRONG_PASSWORD = "The PDF password is incorrect. Please provide the correct password."
private const val PDF_UNREADABLE = "We couldn't process your PDF. Please upload another document or a photo instead."

fun VerificationServer.installPoaEndpoints() {
    route("POST", "/v2/poa/ocr/") { call -> poaUpload(call) }
}

private fun VerificationServer.poaUpload(call: VerificationServer.Call): MockResponse {
    val session = call.requireSession()
    if (session.currentStep != "PROOF_OF_ADDRESS") throw HttpError(400, "The session is not at the proof of address step.")
    val parts = call.multipart()
    val document = parts.firstOrNull { it.name == "document" && it.fileName != null } ?: throw HttpError(400, "document is required.")
    val stated = (parts.firstOrNull { it.name == "document_mimetype" }?.text ?: document.contentType)?.substringBefore(';')?.trim()
    val actual = UploadedDocuments.mimeType(document.bytes)
    if (actual == null || actual !in POA_TYPES) throw HttpError(400, "POA_DOCUMENT_NOT_SUPPORTED")
    if (stated != actual) throw HttpError(400, "The document is $actual, not $stated.")
    val password = parts.firstOrNull { it.name == "document_password" }?.text
    val issued = if (actual == PDF) UploadedDocuments.openPdf(document.bytes, password).use { pdfDate(it) } else exifDate(document.bytes)
    val limit = poaAgeLimitMonths(session)
    if (issued != null && limit != null && issued.isBefore(LocalDate.now().minusMonths(limit.toLong()))) {
        return json(400, obj("detail" to "POA_DOCUMENT_EXPIRED", "max_age_months" to limit))
    }
    return json(200, advance(session))
}

/** What the upload endpoints read off an uploaded file. */
object UploadedDocuments {
    /** The type the bytes show by their leading signature, or null when none fits. */
    fun mimeType(b: ByteArray): String? {
        fun at(i: Int, vararg v: Int) = b.size >= i + v.size && v.indices.all { b[i + it] == v[it].toByte() }
        return when {
            at(0, 0x25, 0x50, 0x44, 0x46) -> PDF // %PDF
            at(0, 0xFF, 0xD8, 0xFF) -> "image/jpeg"
            at(0, 0x89, 0x50, 0x4E, 0x47) -> "image/png"
            at(0, 0x49, 0x49, 0x2A, 0x00) || at(0, 0x4D, 0x4D, 0x00, 0x2A) -> "image/tiff"
            at(0, 0x52, 0x49, 0x46, 0x46) && at(8, 0x57, 0x45, 0x42, 0x50) -> "image/webp" // RIFF....WEBP
            else -> null
        }
    }

    /** Opens a PDF with [password]; a locked one without it, a wrong password or a broken file answer 400. */
    fun openPdf(bytes: ByteArray, password: String?): PDDocument = try {
        Loader.loadPDF(bytes, password.orEmpty())
    } catch (_: InvalidPasswordException) {
        throw HttpError(400, if (password == null) PDF_ENCRYPTED else PDF_WRONG_PASSWORD)
    } catch (_: IOException) {
        throw HttpError(400, PDF_UNREADABLE)
    }
}

private fun pdfDate(doc: PDDocument): LocalDate? =
    (doc.documentInformation.creationDate ?: doc.documentInformation.modificationDate)
        ?.toInstant()?.atZone(ZoneId.systemDefault())?.toLocalDate()

/** EXIF and TIFF write their dates as "YYYY:MM:DD HH:MM:SS"; the first valid one is taken. */
private fun exifDate(bytes: ByteArray): LocalDate? =
    Regex("""(\d{4}):(\d{2}):(\d{2}) \d{2}:\d{2}:\d{2}""").findAll(String(bytes, Charsets.ISO_8859_1)).firstNotNullOfOrNull { m ->
        val (y, mo, d) = m.destructured
        runCatching { LocalDate.of(y.toInt(), mo.toInt(), d.toInt()) }.getOrNull()
    }

/**
 * The most months any enabled document type of the expected country (all countries when none is
 * expected) allows: the upload does not say which type it is, so an older document fits none.
 * A type without age_months allows 3, as the SDK shows it; -1 (unlimited) means no limit.
 */
private fun poaAgeLimitMonths(session: VerificationServer.Session): Int? {
    val settings = session.workflow.settingsFor("PROOF_OF_ADDRESS") ?: return null
    val allowed = settings.get("poa_documents_allowed")?.takeIf { it.isJsonObject }?.asJsonObject ?: return null
    val expected = settings.get("country_expected")?.takeIf { it.isJsonPrimitive }?.asString
    val ages = allowed.entrySet()
        .filter { (country, v) -> v.isJsonObject && (expected == null || country.equals(expected, ignoreCase = true)) }
        .flatMap { (_, v) -> v.asJsonObject.entrySet().mapNotNull { (_, doc) -> doc.takeIf { it.isJsonObject }?.asJsonObject } }
        .filter { isEnabled(it) }
        .map { it.get("age_months")?.takeIf { a -> a.isJsonPrimitive }?.asInt ?: 3 }
    return if (ages.isEmpty() || -1 in ages) null else ages.max()
}

private fun isEnabled(doc: JsonObject): Boolean =
    doc.get("enabled")?.takeIf { it.isJsonPrimitive }?.asString?.lowercase() in setOf("1", "true")
