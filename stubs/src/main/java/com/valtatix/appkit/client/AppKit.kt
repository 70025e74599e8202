/*
 * Stand-in for the wallet kit's client (AppKit over the WalletConnect relay; the kit is not served by
 * any registry). The kit pairs the host app with wallet apps through the relay and passes signing
 * requests to the paired wallet. Here one stand-in wallet takes the wallet apps' place: it supports
 * EVM chains (CAIP-2 namespace eip155), approves a pairing with its one account and answers
 * personal_sign requests by signing the message with its own secp256k1 key (EIP-191), or refuses a
 * request for an account it doesn't hold. Its key: the system property stub.wallet.key (hex), else
 * keccak256 of the text "stand-in wallet". Callbacks run on the calling thread.
 */
package com.valtatix.appkit.client

import android.app.Activity
import android.app.Application
import com.google.gson.JsonParser
import java.math.BigInteger
import java.util.UUID
import local.stub.server.EthSignatures
import org.bouncycastle.util.encoders.Hex

object AppKit {
    /** A wallet app the kit can pair with; [chains] are the CAIP-2 chains it supports. */
    class Wallet(val id: String, val name: String, val chains: List<String>)

    /** A pairing with a wallet; [accounts] are CAIP-10 (namespace:reference:address). */
    class Session(val topic: String, val walletId: String, val accounts: List<String>)

    private const val WALLET_ID = "stand-in-wallet"
    private var projectId: String? = null
    private val sessions = HashMap<String, Session>()

    private val privateKey: BigInteger
        get() = BigInteger(1, System.getProperty("stub.wallet.key")?.let { Hex.decode(it.removePrefix("0x")) }
            ?: EthSignatures.keccak256("stand-in wallet".toByteArray(Charsets.UTF_8)))
    private val account: String get() = EthSignatures.address(EthSignatures.publicKey(privateKey))

    /** Sets the kit up for [projectId], a relay project id (32 hex digits). */
    fun initialize(application: Application, projectId: String, onSuccess: () -> Unit, onError: (Throwable) -> Unit) {
        if (!projectId.matches(Regex("[0-9a-fA-F]{32}"))) {
            onError(IllegalArgumentException("Invalid project id: $projectId"))
            return
        }
        this.projectId = projectId
        onSuccess()
    }

    /** The wallets the kit can pair with; none before [initialize]. */
    fun getWallets(): List<Wallet> =
        if (projectId == null) emptyList() else listOf(Wallet(WALLET_ID, "Stand-in Wallet", listOf("eip155:1")))

    /** Pairs with [walletId] for [namespaces], from [activity] (where the wallet app would be opened). */
    fun connect(activity: Activity, walletId: String, namespaces: List<String>, onSuccess: (Session) -> Unit, onError: (Throwable) -> Unit) {
        when {
            projectId == null -> onError(IllegalStateException("AppKit is not initialized"))
            walletId != WALLET_ID -> onError(IllegalArgumentException("Unknown wallet $walletId"))
            "eip155" !in namespaces -> onError(IllegalArgumentException("The wallet supports none of $namespaces"))
            else -> {
                val session = Session(UUID.randomUUID().toString(), walletId, listOf("eip155:1:$account"))
                sessions[session.topic] = session
                onSuccess(session)
            }
        }
    }

    /** Sends [method] with its JSON [params] on [chainId] to the wallet of [session]; the result is the wallet's answer. */
    fun request(session: Session, chainId: String, method: String, params: String, onSuccess: (String) -> Unit, onError: (Throwable) -> Unit) {
        if (sessions[session.topic] == null) return onError(IllegalStateException("No session ${session.topic}"))
        if (session.accounts.none { it.startsWith("$chainId:") }) return onError(IllegalArgumentException("Chain $chainId not in the session"))
        if (method != "personal_sign") return onError(UnsupportedOperationException("Method $method is not supported"))
        // personal_sign params: [message as 0x hex, address]
        val args = JsonParser.parseString(params).asJsonArray
        val message = Hex.decode(args[0].asString.removePrefix("0x"))
        if (!args[1].asString.equals(account, ignoreCase = true)) return onError(IllegalArgumentException("The wallet holds no key for ${args[1].asString}"))
        val signature = EthSignatures.sign(EthSignatures.personalMessageHash(message), privateKey)
        onSuccess("0x" + Hex.toHexString(signature))
    }
}
