/*
 * Part of the stand-in verification server: the transaction endpoints (/v1/transactions/…). Callers
 * authenticate with the X-Transaction-Token header; the tokens the server issued, with their expiry,
 * are in the "transactions" section of the data file (stubs/workflows.json). Transactions are kept per
 * token. A payload must carry its id, an amount, a currency and both parties, else 422. A transaction
 * whose travel rule is required and whose crypto parameters name a wallet needs that wallet's
 * ownership proven: it gets a wallet_ownership action with a new widget session
 * (WalletOwnershipEndpoints.kt) and stays pending until the widget completes.
 */
package local.stub.server

import com.google.gson.JsonObject
import java.time.Instant
import java.util.UUID
import java.util.WeakHashMap
import local.stub.server.VerificationServer.Companion.json
import local.stub.server.VerificationServer.Companion.obj
import okhttp3.mockwebserver.MockResponse

class StoredTransaction(val id: String, val token: String, val payload: JsonObject, val createdAt: Instant = Instant.now())

private val transactionStates = WeakHashMap<VerificationServer, MutableList<StoredTransaction>>()

/** The transactions this server stored, oldest first. */
fun VerificationServer.transactions(): MutableList<StoredTransaction> =
    synchronized(transactionStates) { transactionStates.getOrPut(this) { java.util.Collections.synchronizedList(mutableListOf()) } }

fun VerificationServer.installTransactionEndpoints() {
    val tokens = stubDataSection("transactions").getAsJsonObject("tokens") ?: JsonObject()
    fun VerificationServer.Call.transactionToken(): String {
        val token = header("X-Transaction-Token")?.takeIf { it.isNotBlank() }
            ?: throw VerificationServer.HttpError(401, "Authentication credentials were not provided.")
        val issued = tokens.getAsJsonObject(token) ?: throw VerificationServer.HttpError(401, "Invalid transaction token.")
        if (Instant.parse(issued.get("expires_at").asString).isBefore(Instant.now())) {
            throw VerificationServer.HttpError(401, "The transaction token has expired.")
        }
        return token
    }
    route("POST", "/v1/transactions/") { call ->
        val token = call.transactionToken()
        val payload = call.json()
        val info = payload.getAsJsonObject("info")
        val missing = listOfNotNull(
            "txnId".takeIf { payload.text("txnId") == null },
            "info.amount".takeIf { info?.get("amount")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber } == null },
            "info.currency".takeIf { info?.text("currency") == null },
            "subject".takeIf { payload.get("subject")?.isJsonObject != true },
            "counterparty".takeIf { payload.get("counterparty")?.isJsonObject != true },
        )
        if (missing.isNotEmpty()) {
            val body = obj("detail" to "Missing required fields: ${missing.joinToString(", ")}.")
            missing.forEach { body.add(it, com.google.gson.JsonArray().apply { add("This field is required.") }) }
            return@route json(422, body)
        }
        val tx = StoredTransaction(UUID.randomUUID().toString(), token, payload)
        val crypto = info!!.getAsJsonObject("cryptoParams")
        val wallet = crypto?.text("wallet_address")
        if (payload.getAsJsonObject("travelRule")?.get("required")?.asBoolean == true && wallet != null) {
            walletOwnership().createForTransaction(tx.id, crypto.text("chain") ?: "ethereum", wallet)
        }
        transactions() += tx
        json(201, transactionBody(tx))
    }
    route("GET", "/v1/transactions/{id}/") { call ->
        val token = call.transactionToken()
        val tx = transactions().toList().firstOrNull { it.id == call.params["id"] && it.token == token }
            ?: throw VerificationServer.HttpError(404, "Transaction not found.")
        json(200, transactionBody(tx))
    }
}

private fun VerificationServer.transactionBody(tx: StoredTransaction): JsonObject {
    val widget = walletOwnership().widgetFor(tx.id)
    val (completed, inReview) = widget?.let { w -> synchronized(w) { (w.completedAt != null) to w.proofs.values.any { it.status == "PENDING_REVIEW" } } }
        ?: (false to false)
    val travelRule = when {
        widget == null -> if (tx.payload.getAsJsonObject("travelRule")?.get("required")?.asBoolean == true) "COMPLETED" else "NOT_REQUIRED"
        completed -> "COMPLETED"
        inReview -> "IN_REVIEW"
        else -> "AWAITING_WALLET_OWNERSHIP"
    }
    val status = when (travelRule) {
        "IN_REVIEW" -> "IN_REVIEW"
        "AWAITING_WALLET_OWNERSHIP" -> "PENDING"
        else -> "APPROVED"
    }
    val action = widget?.takeIf { travelRule == "AWAITING_WALLET_OWNERSHIP" }?.let {
        obj(
            "type" to "wallet_ownership",
            "url" to "$baseUrl/travel-rule/widget/${it.token}/",
            "widget_session_id" to it.token,
            "status" to "PENDING",
            "expires_at" to it.expiresAt.toString(),
        )
    }
    return obj(
        "transaction_id" to tx.id,
        "txn_id" to tx.payload.text("txnId"),
        "status" to status,
        "travel_rule_status" to travelRule,
        "travel_rule" to obj("status" to travelRule),
        "action_required" to action,
    )
}

private fun JsonObject.text(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }
