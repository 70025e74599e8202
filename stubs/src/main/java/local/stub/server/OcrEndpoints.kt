/*
 * The identity-document (OCR) step of the stand-in verification server: POST /v1/kyc/ocr/ takes one
 * side of a document as the SDK sends it (multipart) and checks it: the session is at OCR or
 * OCR_BACK, the document type is enabled for the country in the workflow's documents_allowed, the
 * capture method is allowed, the file is what its MIME type says (a PDF must open, with its
 * password when it has one), and a camera scan comes with its video. The front of a two-sided
 * document moves the session to OCR_BACK; the last side moves it to the next step. Where the
 * workflow has is_document_selfie_portrait_match_enabled, the session's data records the front
 * camera's selfie that came with a side (image_front_camera): its size and whether a face is in it,
 * as the face endpoint finds one. Also serves the
 * document detector's model file (GET /model_float16_5.tflite) at the size the SDK checks.
 */
package local.stub.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import local.stub.server.VerificationServer.Companion.json
import local.stub.server.VerificationServer.Companion.obj
import local.stub.server.VerificationServer.HttpError
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException

/** The detector model the SDK downloads from the web base URL, and the exact size it checks. */
const val DOCUMENT_MODEL_FILE = "model_float16_5.tflite"
const val DOCUMENT_MODEL_SIZE = 5_716_024

/** The code the SDK maps to its "document not supported" message. */
const val DOCUMENT_NOT_SUPPORTED = "DOCUMENT_NOT_SUPPORTED_FOR_APPLICATION"

/** Document types whose front is enough (documents_allowed keys). */
private val ONE_SIDED = setOf("P")

private val FILE_TYPES = setOf("image/jpeg", "image/png", "image/tiff", "image/webp", "application/pdf")

fun VerificationServer.installOcrEndpoints() {
    route("GET", "/$DOCUMENT_MODEL_FILE") { MockResponse().setBody(Buffer().write(ByteArray(DOCUMENT_MODEL_SIZE))) }
    route("POST", "/v1/kyc/ocr/") { call -> ocr(call) }
}

private fun VerificationServer.ocr(call: VerificationServer.Call): MockResponse {
    val session = call.requireSession()
    val side = session.currentStep
    if (side != "OCR" && side != "OCR_BACK") throw HttpError(400, "The session is at step $side, not at the document step.")
    val parts = call.multipart()
    fun field(name: String) = parts.firstOrNull { it.name == name && it.fileName == null }?.text?.takeIf { it.isNotBlank() }
        ?: throw HttpError(400, "$name is required.")
    val type = field("document_type")
    val country = field("country").uppercase()
    val method = field("capture_method")
    val mimeType = field("image_mimetype")
    val image = parts.firstOrNull { it.name == "image" && it.fileName != null } ?: throw HttpError(400, "image is required.")

    val settings = session.workflow.settingsFor("OCR") ?: JsonObject()
    val enabled = settings.getAsJsonObject("documents_allowed")?.getAsJsonObject(country)?.get(type)
        ?.takeIf { it.isJsonObject }?.asJsonObject?.get("enabled")?.asInt == 1
    if (!enabled) throw HttpError(400, "$DOCUMENT_NOT_SUPPORTED: document type $type from $country is not accepted.")
    val methods = (settings.get("image_capture_methods_allowed") as? JsonArray)?.map { it.asString } ?: listOf("CAMERA_SCAN")
    if (method !in methods) throw HttpError(400, "Capture method $method is not allowed for this verification.")
    if (side == "OCR_BACK" && (session.data.get("document_type")?.asString != type || session.data.get("country")?.asString != country)) {
        throw HttpError(400, "The back side must be of the document whose front was sent.")
    }

    checkFile(image, mimeType, parts.firstOrNull { it.name == "image_password" }?.text)
    if (method == "CAMERA_SCAN" && parts.none { it.name.startsWith("video_") && it.contentType == "video/mp4" && it.bytes.isNotEmpty() }) {
        throw HttpError(400, "A camera scan must come with its video.")
    }

    val selfie = parts.firstOrNull { it.name == "image_front_camera" && it.fileName != null }
    if (selfie != null && settings.get("is_document_selfie_portrait_match_enabled")?.asBoolean == true) {
        val picture = ImageIO.read(ByteArrayInputStream(selfie.bytes))
        setData(session, "front_camera_image", obj("bytes" to selfie.bytes.size, "width" to picture?.width, "height" to picture?.height,
            "face_found" to (picture != null && findFace(picture) != null)))
    }
    setData(session, "document_type", com.google.gson.JsonPrimitive(type))
    setData(session, "country", com.google.gson.JsonPrimitive(country))
    val answer = if (side == "OCR" && type !in ONE_SIDED) moveTo(session, "OCR_BACK") else advance(session)
    return json(200, answer)
}

/** The file is what [mimeType] says; a picture decodes, a PDF opens (with [password] when it has one). */
private fun checkFile(image: VerificationServer.Part, mimeType: String, password: String?) {
    if (mimeType !in FILE_TYPES) throw HttpError(400, "Unsupported file type $mimeType.")
    if (image.contentType != mimeType || UploadedDocuments.mimeType(image.bytes) != mimeType) {
        throw HttpError(400, "The file is not a $mimeType file.")
    }
    when (mimeType) {
        "image/jpeg", "image/png" -> {
            val picture = ImageIO.read(ByteArrayInputStream(image.bytes)) ?: throw HttpError(400, "The image could not be read.")
            if (minOf(picture.width, picture.height) < 100) throw HttpError(400, "The image is too small.")
        }
        "application/pdf" -> try {
            Loader.loadPDF(image.bytes, password ?: "").close()
        } catch (e: InvalidPasswordException) {
            throw HttpError(400, if (password == null) "PDF_PASSWORD_REQUIRED: the PDF is encrypted." else "The PDF password is incorrect.")
        } catch (e: java.io.IOException) {
            throw HttpError(400, "The PDF could not be read.")
        }
    }
}
