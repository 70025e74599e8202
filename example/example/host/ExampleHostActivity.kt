package example.host

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import me.didit.sdk.DiditSdk
import me.didit.sdk.DiditSdkState
import me.didit.sdk.VerificationResult
import me.didit.sdk.transactions.DiditTransactionInfo
import me.didit.sdk.transactions.DiditTransactionOptions
import me.didit.sdk.transactions.DiditTransactionParticipant
import me.didit.sdk.transactions.DiditTransactionPayload
import me.didit.sdk.transactions.DiditTravelRule

/**
 * The example host app: it embeds the SDK the way an app does and nothing more. It initializes the
 * SDK, starts a verification (a workflow id with optional vendor data, or a session token), waits
 * for Ready and launches the verification UI. It prints each state and the final result. Or it
 * presents a wallet-ownership widget, or submits a transaction (see [startWalletJobs]).
 */
class ExampleHostActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DiditSdk.initialize(this)
        if (startWalletJobs()) return

        val onResult: (VerificationResult) -> Unit = { result ->
            println("[host] result: $result")
            lastResult = result
        }
        val token = intent.getStringExtra(EXTRA_TOKEN)
        if (token != null) {
            DiditSdk.startVerification(token, onResult = onResult)
        } else {
            DiditSdk.startVerification(
                workflowId = intent.getStringExtra(EXTRA_WORKFLOW_ID) ?: "",
                vendorData = intent.getStringExtra(EXTRA_VENDOR_DATA),
                onResult = onResult,
            )
        }

        var launched = false
        lifecycleScope.launch {
            DiditSdk.state.collect { state ->
                println("[host] state: ${state.javaClass.simpleName}" + ((state as? DiditSdkState.Error)?.let { " (${it.message})" } ?: ""))
                if (state == DiditSdkState.Ready && !launched) {
                    launched = true
                    DiditSdk.launchVerificationUI(this@ExampleHostActivity)
                }
            }
        }
    }

    /**
     * A wallet-ownership widget (its token) or a transaction (a transaction token; this host submits a
     * transfer to a self-hosted wallet under the travel rule) instead of a verification. The wallet
     * kit is enabled first, so a wallet can sign.
     */
    private fun startWalletJobs(): Boolean {
        val widget = intent.getStringExtra(EXTRA_WIDGET_TOKEN)
        val transactionToken = intent.getStringExtra(EXTRA_TRANSACTION_TOKEN)
        if (widget == null && transactionToken == null) return false
        DiditSdk.enableWalletConnect(WALLET_PROJECT_ID)
        if (widget != null) {
            DiditSdk.presentWalletOwnership(widget) { done ->
                println("[host] wallet ownership completed: $done")
                walletCompleted = done
            }
            return true
        }
        val transfer = DiditTransactionPayload(
            txnId = "example-${System.currentTimeMillis()}",
            info = DiditTransactionInfo(
                direction = "outbound", amount = 1500.0, currency = "USDC", currencyType = "crypto",
                cryptoParams = mapOf("chain" to "ethereum", "wallet_address" to "0x97ad6ba0da33af500022cb706c8e84b3bd532b6d"),
            ),
            subject = DiditTransactionParticipant(type = "individual", fullName = "Ada Lovelace"),
            counterparty = DiditTransactionParticipant(type = "individual", fullName = "Ada Lovelace"),
            travelRule = DiditTravelRule(required = true),
        )
        val options = DiditTransactionOptions(onTransactionUpdated = { println("[host] transaction updated: $it") })
        lifecycleScope.launch {
            println("[host] transaction: " + runCatching { DiditSdk.submitTransaction(transactionToken!!, transfer, options) }.fold({ "$it" }, { "$it" }))
        }
        return true
    }

    companion object {
        const val EXTRA_WIDGET_TOKEN = "widget_token"
        const val EXTRA_TRANSACTION_TOKEN = "transaction_token"
        const val WALLET_PROJECT_ID = "0123456789abcdef0123456789abcdef"

        /** What the wallet-ownership widget reported, once it has. */
        @Volatile
        var walletCompleted: Boolean? = null

        const val EXTRA_WORKFLOW_ID = "workflow_id"
        const val EXTRA_VENDOR_DATA = "vendor_data"
        const val EXTRA_TOKEN = "token"

        /** The last result the SDK handed to the host. */
        @Volatile
        var lastResult: VerificationResult? = null
    }
}
