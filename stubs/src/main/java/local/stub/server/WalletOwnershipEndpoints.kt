/*
 * Part of the stand-in verification server: the wallet-ownership widget endpoints
 * (/v3/travel-rule/widget/{token}/…). Widget sessions come from the "wallet_ownership" section of the
 * data file (stubs/workflows.json) and from the transactions that need one (TransactionEndpoints.kt).
 * A widget answers its context (404 unknown, 410 expired); proofs are started per allowed method and
 * verified from what the user sent: a message signature is checked against the public key the server
 * holds for the widget's address, a satoshi-test txid against the txids the data file lists for the
 * widget's deposit, a screenshot must decode as an image and waits for review, a self declaration is
 * accepted at once. A verified proof completes the widget.
 */
package local.stub.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayInputStream
import java.io.File
import java.time.Instant
import java.util.UUID
import java.util.WeakHashMap
import javax.imageio.ImageIO
import local.stub.server.VerificationServer.Companion.json
import local.stub.server.VerificationServer.Companion.obj
import okhttp3.mockwebserver.MockResponse
import org.bouncycastle.util.encoders.Hex

/** Widget sessions and the wallet keys the server holds. */
class WalletOwnership(private val data: JsonObject) {
    class Proof(val id: String, val method: String, val challenge: String?) {
        var status = "PENDING"
    }

    class Widget(
        val token: String,
        val config: JsonObject,
        val chain: String,
        val address: String,
        val expiresAt: Instant,
        /** The transaction this widget proves the wallet of, if a transaction created it. */
        val transactionId: String? = null,
    ) {
        val proofs = LinkedHashMap<String, Proof>()
        var completedAt: Instant? = null
        val methods: List<String> get() = config.getAsJsonArray("allowed_methods")?.map { it.asString }.orEmpty()
    }

    /** Wallet address (lower case) to the public key (hex) held for it; a test may change one. */
    val publicKeys = HashMap<String, String>()
    val widgets = HashMap<String, Widget>()

    init { reset() }

    /** Back to the data file's widgets and keys; widgets that transactions created stay. */
    @Synchronized
    fun reset() {
        publicKeys.clear()
        data.getAsJsonObject("public_keys")?.entrySet()?.forEach { (k, v) -> publicKeys[k.lowercase()] = v.asString }
        widgets.values.removeIf { it.transactionId == null }
        data.getAsJsonObject("widgets")?.entrySet()?.forEach { (token, w) ->
            val o = w.asJsonObject
            widgets[token] = Widget(token, o, o.get("chain").asString, o.get("wallet_address").asString, Instant.parse(o.get("expires_at").asString))
        }
    }

    /** A new widget session for [transactionId]'s wallet, with the data file's transaction_widget fields. */
    @Synchronized
    fun createForTransaction(transactionId: String, chain: String, address: String): Widget {
        val config = data.getAsJsonObject("transaction_widget") ?: JsonObject()
        val hours = config.get("expires_in_hours")?.asLong ?: 24
        val widget = Widget("wt-" + UUID.randomUUID().toString().replace("-", ""), config, chain, address,
            Instant.now().plusSeconds(hours * 3600), transactionId)
        widgets[widget.token] = widget
        return widget
    }

    @Synchronized
    fun widgetFor(transactionId: String): Widget? = widgets.values.firstOrNull { it.transactionId == transactionId }
}

private val walletStates = WeakHashMap<VerificationServer, WalletOwnership>()

/** The data file's object [key] (stubs/workflows.json, found as VerificationServer.loadWorkflows finds it). */
internal fun stubDataSection(key: String): JsonObject {
    val text = System.getProperty("stub.workflows")?.let { File(it).readText() }
        ?: VerificationServer::class.java.getResource(VerificationServer.WORKFLOWS_RESOURCE)?.readText()
        ?: File("stubs/workflows.json").takeIf { it.isFile }?.readText()
    return text?.let { JsonParser.parseString(it).asJsonObject.getAsJsonObject(key) } ?: JsonObject()
}

/** This server's widget sessions and keys. */
fun VerificationServer.walletOwnership(): WalletOwnership =
    synchronized(walletStates) { walletStates.getOrPut(this) { WalletOwnership(stubDataSection("wallet_ownership")) } }

fun VerificationServer.installWalletOwnershipEndpoints() {
    val base = "/v3/travel-rule/widget/{token}/"
    route("GET", base) { call -> json(200, widgetBody(call.widget())) }
    route("POST", "${base}proofs/") { call -> initiateProof(call) }
    route("POST", "${base}proofs/{proofId}/verify/") { call -> verifyProof(call) }
}

private fun VerificationServer.Call.widget(): WalletOwnership.Widget {
    val widget = synchronized(server.walletOwnership()) { server.walletOwnership().widgets[params.getValue("token")] }
        ?: throw VerificationServer.HttpError(404, "Verification not found.")
    if (widget.completedAt == null && widget.expiresAt.isBefore(Instant.now())) throw VerificationServer.HttpError(410, "This verification link has expired.")
    return widget
}

private fun widgetBody(w: WalletOwnership.Widget): JsonObject = synchronized(w) {
    obj(
        "vasp_name" to w.config.get("vasp_name")?.asString,
        "chain" to w.chain,
        "wallet_address" to w.address,
        "allowed_methods" to JsonArray().apply { w.methods.forEach { add(it) } },
        "customization" to w.config.get("customization"),
        "proofs" to JsonArray().apply { w.proofs.values.forEach { add(obj("proof_id" to it.id, "method" to it.method, "status" to it.status)) } },
        "expires_at" to w.expiresAt.toString(),
        "callback_url" to w.config.get("callback_url")?.asString,
        "completed_at" to w.completedAt?.toString(),
    )
}

private fun initiateProof(call: VerificationServer.Call): MockResponse {
    val w = call.widget()
    val method = call.json().get("method")?.takeIf { it.isJsonPrimitive }?.asString
        ?: throw VerificationServer.HttpError(400, "method is required.")
    if (method !in w.methods) throw VerificationServer.HttpError(400, "Method $method is not allowed for this verification.")
    val satoshi = w.config.getAsJsonObject("satoshi_test")
    if (method == "SATOSHI_TEST" && satoshi == null) throw VerificationServer.HttpError(400, "No deposit is set up for this verification.")
    val challenge = if (method == "MESSAGE_SIGNING") {
        "${w.config.get("vasp_name")?.asString ?: "Wallet"} ownership verification\nWallet: ${w.address}\n" +
            "Nonce: ${UUID.randomUUID().toString().take(8)}\nIssued at: ${Instant.now()}"
    } else null
    val proof = WalletOwnership.Proof(UUID.randomUUID().toString(), method, challenge)
    synchronized(w) {
        w.proofs[proof.id] = proof
        // A self declaration needs nothing more from the user.
        if (method == "SELF_DECLARATION") complete(w, proof)
    }
    return json(201, obj(
        "proof_id" to proof.id,
        "method" to method,
        "challenge" to challenge,
        "deposit_address" to satoshi?.takeIf { method == "SATOSHI_TEST" }?.get("deposit_address")?.asString,
        "expected_amount" to satoshi?.takeIf { method == "SATOSHI_TEST" }?.get("expected_amount")?.asString,
        "expires_at" to Instant.now().plusSeconds(1800).toString(),
        "status" to proof.status,
    ))
}

private fun complete(w: WalletOwnership.Widget, proof: WalletOwnership.Proof) {
    proof.status = "VERIFIED"
    if (w.completedAt == null) w.completedAt = Instant.now()
}

private fun verifyProof(call: VerificationServer.Call): MockResponse {
    val w = call.widget()
    val proof = synchronized(w) { w.proofs[call.params.getValue("proofId")] }
        ?: throw VerificationServer.HttpError(404, "Proof not found.")
    val failure: String? = when (proof.method) {
        "MESSAGE_SIGNING" -> {
            val signature = call.json().get("signature")?.takeIf { it.isJsonPrimitive }?.asString
                ?: throw VerificationServer.HttpError(400, "signature is required.")
            val key = synchronized(call.server.walletOwnership()) { call.server.walletOwnership().publicKeys[w.address.lowercase()] }
            val bytes = runCatching { Hex.decode(signature.removePrefix("0x")) }.getOrNull()
            val signer = bytes?.let { EthSignatures.recover(EthSignatures.personalMessageHash(proof.challenge!!.toByteArray(Charsets.UTF_8)), it) }
            when {
                key == null -> "No public key is on record for ${w.address}."
                signer == null || !Hex.toHexString(signer).equals(key.removePrefix("0x"), ignoreCase = true) ->
                    "The signature does not match the wallet address."
                else -> null
            }
        }
        "SATOSHI_TEST" -> {
            val txid = call.json().get("txid")?.takeIf { it.isJsonPrimitive }?.asString?.trim()
                ?: throw VerificationServer.HttpError(400, "txid is required.")
            val satoshi = w.config.getAsJsonObject("satoshi_test")
            val listed = satoshi?.getAsJsonArray("txids")?.any { it.asString.equals(txid, ignoreCase = true) } == true
            if (listed) null else "No transaction $txid reached ${satoshi?.get("deposit_address")?.asString} with the expected amount."
        }
        "SCREENSHOT" -> {
            val file = call.multipart().firstOrNull { it.name == "file" }
                ?: throw VerificationServer.HttpError(400, "file is required.")
            val image = runCatching { ImageIO.read(ByteArrayInputStream(file.bytes)) }.getOrNull()
            if (file.contentType?.startsWith("image/") != true || image == null) throw VerificationServer.HttpError(400, "The file is not an image.")
            synchronized(w) { proof.status = "PENDING_REVIEW" }
            return json(200, obj("status" to proof.status, "is_ownership_verified" to false, "detail" to "The screenshot will be reviewed."))
        }
        else -> null
    }
    synchronized(w) {
        if (failure == null) complete(w, proof) else proof.status = "FAILED"
    }
    return json(200, obj("status" to proof.status, "is_ownership_verified" to (failure == null), "detail" to failure))
}
