package example.host

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import me.didit.sdk.DiditSdk
import me.didit.sdk.DiditSdkState
import me.didit.sdk.VerificationResult

/**
 * The example host app: it embeds the SDK the way an app does and nothing more. It initializes the
 * SDK, starts a verification (a workflow id with optional vendor data, or a session token), waits
 * for Ready and launches the verification UI. It prints each state and the final result.
 */
class ExampleHostActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DiditSdk.initialize(this)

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

    companion object {
        const val EXTRA_WORKFLOW_ID = "workflow_id"
        const val EXTRA_VENDOR_DATA = "vendor_data"
        const val EXTRA_TOKEN = "token"

        /** The last result the SDK handed to the host. */
        @Volatile
        var lastResult: VerificationResult? = null
    }
}
