/*
 * The stand-in verification server's NFC endpoints (the passport chip step):
 *   POST /v1/kyc/epassport/       {"dgs": {"DG1": hex, "DG2": hex, "DG7"?: hex, "DG11"?: hex}, "sod"?: hex}
 *       parses each data group with jmrtd, checks the groups against the hashes of EF.SOD when sent,
 *       records what the chip holds as the session's "NFC" check and moves the session on;
 *   POST /v1/kyc/epassport/skip/  moves the session on without chip data when the workflow's NFC
 *       settings have allow_nfc_skip.
 * Both answer the next-step body; the session must be at its NFC step.
 */
package local.stub.server

import com.google.gson.JsonArray
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import local.stub.server.VerificationServer.CheckResult
import local.stub.server.VerificationServer.Companion.json
import local.stub.server.VerificationServer.Companion.obj
import local.stub.server.VerificationServer.HttpError
import org.jmrtd.lds.SODFile
import org.jmrtd.lds.icao.DG11File
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File
import org.jmrtd.lds.icao.DG7File

fun VerificationServer.installNfcEndpoints() {
    route("POST", "/v1/kyc/epassport/") { call ->
        val session = call.requireSession().atNfcStep()
        val body = call.json()
        val dgs = body.get("dgs")?.takeIf { it.isJsonObject }?.asJsonObject ?: throw HttpError(400, "dgs is required.")
        val groups = dgs.keySet().associateWith { name -> hex(dgs.get(name).takeIf { it.isJsonPrimitive }?.asString, name) }
        for (required in listOf("DG1", "DG2")) if (groups[required] == null) throw HttpError(400, "$required is required.")

        fun <T> parse(name: String, read: (ByteArrayInputStream) -> T): T? = groups[name]?.let {
            try { read(ByteArrayInputStream(it)) } catch (e: Exception) { throw HttpError(400, "$name could not be read: ${e.message}") }
        }
        val mrz = parse("DG1") { DG1File(it) }!!.mrzInfo
        val faces = parse("DG2") { DG2File(it) }!!.faceInfos.sumOf { it.faceImageInfos.size }
        if (faces == 0) throw HttpError(400, "DG2 holds no face image.")
        val signatures = parse("DG7") { DG7File(it) }?.images?.size
        val holder = parse("DG11") { DG11File(it) }?.nameOfHolder

        // Passive authentication's first half: every data group sent must hash to its entry in EF.SOD.
        val sod = body.get("sod")?.takeIf { it.isJsonPrimitive }?.asString?.let { s ->
            try { SODFile(ByteArrayInputStream(hex(s, "sod")!!)) } catch (e: Exception) { throw HttpError(400, "sod could not be read: ${e.message}") }
        }
        sod?.let {
            val digest = MessageDigest.getInstance(it.digestAlgorithm)
            for ((name, bytes) in groups) {
                val expected = it.dataGroupHashes[name.removePrefix("DG").toIntOrNull()]
                if (expected == null || !digest.digest(bytes!!).contentEquals(expected)) {
                    throw HttpError(400, "$name does not match the document security object.")
                }
            }
        }
        session.checks["NFC"] = CheckResult(true, obj(
            "document_number" to mrz.documentNumber,
            "primary_identifier" to mrz.primaryIdentifier,
            "secondary_identifier" to mrz.secondaryIdentifier.trim(),
            "date_of_birth" to mrz.dateOfBirth,
            "date_of_expiry" to mrz.dateOfExpiry,
            "issuing_state" to mrz.issuingState,
            "face_images" to faces,
            "signature_images" to signatures,
            "name_of_holder" to holder,
            "data_groups" to JsonArray().apply { groups.keys.sorted().forEach { add(it) } },
            "sod_verified" to (sod != null),
        ))
        json(200, advance(session))
    }

    route("POST", "/v1/kyc/epassport/skip/") { call ->
        val session = call.requireSession().atNfcStep()
        val allowed = session.workflow.settingsFor("NFC")?.get("allow_nfc_skip")?.takeIf { it.isJsonPrimitive }?.asBoolean == true
        if (!allowed) throw HttpError(403, "Skipping the NFC step is not allowed.")
        session.checks["NFC"] = CheckResult(true, obj("skipped" to true))
        json(200, advance(session))
    }
}

private fun VerificationServer.Session.atNfcStep(): VerificationServer.Session {
    if (currentStep != "NFC") throw HttpError(400, "The session is not at the NFC step.")
    return this
}

/** The bytes of a hex string the SDK sent as [name]; null when absent. */
private fun hex(text: String?, name: String): ByteArray? {
    text ?: return null
    if (text.length % 2 != 0 || text.any { Character.digit(it, 16) < 0 }) throw HttpError(400, "$name is not hex.")
    return ByteArray(text.length / 2) { ((Character.digit(text[2 * it], 16) shl 4) or Character.digit(text[2 * it + 1], 16)).toByte() }
}
