/*
 * The face steps (LIVENESS/FACE, AGE_ESTIMATION, FACE_MATCH) of the stand-in verification server.
 *
 * POST /v1/face/analyze/ takes the passive selfie as the SDK sends it (multipart: image, video_N
 * segments, is_photo_auto_captured, locale) and checks it: the session is at a face step that
 * takes a passive selfie, the image is a JPEG that decodes, it comes with its video, and a face is
 * in it (the region that stands out from the picture's border, as the detector stand-in finds it),
 * lit neither too dark nor too bright. A rejected selfie answers 400 with `detail` and
 * `feedback_codes`; an accepted one stores face_match_score (here: the share of the face's box the
 * face fills, standing in for the similarity a real backend computes) and moves the session on.
 * When the backend FACE_MATCH check follows, the status socket reports it processing for
 * [faceMatchProcessingMs] before the backend catches up.
 *
 * GET /{lang}/session/{token} is the active-liveness page the SDK's web view opens: its script
 * tells the SDK's bridge it is ready, posts to /{lang}/session/{token}/liveness/ (which marks the
 * session's liveness done and moves it on, or says why not) and navigates to the /sdk-result
 * address that answer gives. Also serves the face detector's model file at the size the SDK checks.
 */
package local.stub.server

import com.google.gson.JsonPrimitive
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.net.URLEncoder
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import local.stub.server.VerificationServer.Companion.json
import local.stub.server.VerificationServer.Companion.obj
import local.stub.server.VerificationServer.HttpError
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

/** The face detector model the SDK downloads from the web base URL, and the exact size it checks. */
const val FACE_MODEL_FILE = "blaze_face_short_range.tflite"
const val FACE_MODEL_SIZE = 193_536

/** How long the backend FACE_MATCH check that follows a selfie keeps the session processing. */
@Volatile
var faceMatchProcessingMs = 3000L

private val FACE_STEPS = setOf("LIVENESS", "FACE", "AGE_ESTIMATION", "FACE_MATCH")
private val ACTIVE_METHODS = setOf("ACTIVE_3D", "FLASHING")
private val backend = Executors.newSingleThreadScheduledExecutor { Thread(it, "face-backend").apply { isDaemon = true } }

fun VerificationServer.installFaceEndpoints() {
    route("GET", "/$FACE_MODEL_FILE") { MockResponse().setBody(Buffer().write(ByteArray(FACE_MODEL_SIZE))) }
    route("POST", "/v1/face/analyze/") { call -> analyze(call) }
    route("GET", "/{lang}/session/{token}") { call -> livenessPage(call) }
    route("POST", "/{lang}/session/{token}/liveness/") { call -> livenessDone(call) }
}

private fun VerificationServer.Session.livenessMethod(): String? =
    workflow.settingsFor(currentStep)?.get("face_liveness_method")?.takeIf { it.isJsonPrimitive }?.asString

private fun VerificationServer.analyze(call: VerificationServer.Call): MockResponse {
    val session = call.requireSession()
    if (session.currentStep !in FACE_STEPS) throw HttpError(400, "The session is at step ${session.currentStep}, not at a face step.")
    if (session.livenessMethod() in ACTIVE_METHODS) throw HttpError(400, "This step takes active liveness, not a selfie.")
    val parts = call.multipart()
    val image = parts.firstOrNull { it.name == "image" && it.fileName != null } ?: throw HttpError(400, "image is required.")
    if (image.contentType != "image/jpeg") throw HttpError(400, "The image must be a JPEG.")
    val picture = ImageIO.read(ByteArrayInputStream(image.bytes)) ?: throw HttpError(400, "The image could not be read.")
    if (parts.none { it.name.startsWith("video_") && it.contentType == "video/mp4" && it.bytes.isNotEmpty() }) {
        throw HttpError(400, "A selfie must come with its video.")
    }

    val face = findFace(picture)
    val feedback = when {
        face == null -> "NO_FACE_DETECTED" to "No face was found in the selfie."
        face.luma < 60 -> "LOW_FACE_LUMINANCE" to "The face is too dark."
        face.luma > 235 -> "HIGH_FACE_LUMINANCE" to "The face is too bright."
        else -> null
    }
    if (feedback != null) {
        return json(400, obj("detail" to feedback.second, "feedback_codes" to com.google.gson.JsonArray().apply { add(feedback.first) }))
    }

    setData(session, "face_match_score", JsonPrimitive(Math.round(face!!.fill * 100) / 100.0))
    return json(200, moveOnFromFace(session))
}

/** Advances past the face step; a backend FACE_MATCH check next keeps the session processing for a while. */
private fun VerificationServer.moveOnFromFace(session: VerificationServer.Session): com.google.gson.JsonObject {
    val steps = session.workflow.steps
    val matchFollows = steps.getOrNull(session.stepIndex + 1) == "FACE_MATCH" && VerificationServer.isBackendStep(steps, session.stepIndex + 1)
    val answer = advance(session)
    if (matchFollows) {
        beginProcessing(session, "FACE_MATCH")
        backend.schedule({
            if (session.isFinal) finish(session, session.status) else moveTo(session, session.currentStep)
        }, faceMatchProcessingMs, TimeUnit.MILLISECONDS)
    }
    return answer
}

internal class Face(val fill: Double, val luma: Double)

/** The region whose colour stands out from the picture's border: the share of its box it fills, and its mean luma. */
internal fun findFace(picture: BufferedImage): Face? {
    val w = picture.width
    val h = picture.height
    val step = maxOf(1, minOf(w, h) / 120)
    val border = (0 until w step step).flatMap { listOf(picture.getRGB(it, 0), picture.getRGB(it, h - 1)) } +
        (0 until h step step).flatMap { listOf(picture.getRGB(0, it), picture.getRGB(w - 1, it)) }
    val mean = IntArray(3) { c -> border.sumOf { (it shr (16 - 8 * c)) and 0xff } / border.size }
    var minX = w; var minY = h; var maxX = -1; var maxY = -1; var count = 0; var luma = 0.0
    for (y in 0 until h step step) for (x in 0 until w step step) {
        val p = picture.getRGB(x, y)
        val rgb = IntArray(3) { c -> (p shr (16 - 8 * c)) and 0xff }
        if ((0..2).sumOf { Math.abs(rgb[it] - mean[it]) } <= 60) continue
        count++
        luma += 0.299 * rgb[0] + 0.587 * rgb[1] + 0.114 * rgb[2]
        minX = minOf(minX, x); maxX = maxOf(maxX, x); minY = minOf(minY, y); maxY = maxOf(maxY, y)
    }
    if (count == 0) return null
    val box = (maxX - minX + step).toDouble() * (maxY - minY + step)
    if (box < 0.02 * w * h) return null
    return Face(minOf(1.0, count.toDouble() * step * step / box), luma / count)
}

private fun VerificationServer.livenessPage(call: VerificationServer.Call): MockResponse {
    val lang = call.params.getValue("lang")
    val token = call.params.getValue("token")
    sessionForToken(token) ?: throw HttpError(404, "Session not found.")
    val page = """
        <!doctype html>
        <html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width"><title>Liveness</title></head>
        <body style="margin:0;background:#000"><video autoplay playsinline muted style="width:100%"></video>
        <script>
          sdkBridge.postMessage(JSON.stringify({event: 'ready'}));
          navigator.mediaDevices.getUserMedia({video: {facingMode: 'user'}})
            .then(function (stream) { document.querySelector('video').srcObject = stream; })
            .then(function () { return fetch('/$lang/session/$token/liveness/', {method: 'POST'}); })
            .then(function (r) { return r.json(); })
            .then(function (a) { location.href = a.result_url; });
        </script></body></html>
    """.trimIndent()
    return MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(page)
}

private fun VerificationServer.livenessDone(call: VerificationServer.Call): MockResponse {
    fun result(status: String, code: String? = null, message: String? = null): MockResponse {
        val query = listOfNotNull("status" to status, code?.let { "code" to it }, message?.let { "message" to it })
            .joinToString("&") { (k, v) -> "$k=" + URLEncoder.encode(v, "UTF-8").replace("+", "%20") }
        return json(200, obj("result_url" to "/sdk-result?$query"))
    }
    val session = sessionForToken(call.params.getValue("token")) ?: return result("error", "session_not_found", "Session not found.")
    return when {
        session.isFinal -> result("error", "session_expired", "The session has ended.")
        session.currentStep !in FACE_STEPS -> result("error", "invalid_step", "The session is not at a face step.")
        session.livenessMethod() !in ACTIVE_METHODS -> result("error", "invalid_method", "This step takes a selfie, not active liveness.")
        else -> {
            moveOnFromFace(session)
            result("success")
        }
    }
}
