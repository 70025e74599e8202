package example.host

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import local.stub.server.VerificationServer
import me.didit.sdk.core.network.ApiConfig
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the stand-in verification server and runs the example host under Robolectric, which
 * plays the Android system: it creates the activities the host starts and runs the main thread.
 * Robolectric only runs under its JUnit runner, so this is started like a test, but it asserts
 * nothing: it prints the SDK's states, the text of each screen it reaches and the result.
 *
 * System properties: `workflow` (a workflow id of stubs/workflows.json), `vendorData`, `token`
 * (start with an existing session token instead), `widget` (present a wallet-ownership widget
 * instead), `transactionToken` (submit a transaction instead), `port` (0 picks a free one), `seconds`.
 */
@RunWith(RobolectricTestRunner::class)
class RunExample {
    @Test
    fun run() {
        val server = VerificationServer()
        val baseUrl = server.start(System.getProperty("port")?.toInt() ?: 0)
        System.setProperty(ApiConfig.BASE_URL_PROPERTY, baseUrl.trimEnd('/'))
        System.setProperty(ApiConfig.WEB_URL_PROPERTY, baseUrl.trimEnd('/'))
        println("[example] stand-in server at $baseUrl")
        try {
            val intent = Intent(RuntimeEnvironment.getApplication(), ExampleHostActivity::class.java)
            System.getProperty("token")?.let { intent.putExtra(ExampleHostActivity.EXTRA_TOKEN, it) }
            intent.putExtra(ExampleHostActivity.EXTRA_WORKFLOW_ID, System.getProperty("workflow") ?: "wf-kyc-multi")
            System.getProperty("vendorData")?.let { intent.putExtra(ExampleHostActivity.EXTRA_VENDOR_DATA, it) }
            System.getProperty("widget")?.let { intent.putExtra(ExampleHostActivity.EXTRA_WIDGET_TOKEN, it) }
            System.getProperty("transactionToken")?.let { intent.putExtra(ExampleHostActivity.EXTRA_TRANSACTION_TOKEN, it) }
            val host = Robolectric.buildActivity(ExampleHostActivity::class.java, intent).setup().get()
            var current: Activity = host
            var lastScreen = ""
            val deadline = System.currentTimeMillis() + (System.getProperty("seconds")?.toLong() ?: 20L) * 1000
            while (System.currentTimeMillis() < deadline && ExampleHostActivity.lastResult == null && ExampleHostActivity.walletCompleted == null) {
                pumpMainLooper()
                current = startNextActivity(current) ?: current
                val screen = screenText(current)
                if (screen.isNotEmpty() && screen != lastScreen) {
                    println("[screen] $screen")
                    lastScreen = screen
                }
            }
        } finally {
            server.shutdown()
        }
    }
}

/** Runs what is due on the main thread and lets 50 ms pass on its clock and a little in real time. */
fun pumpMainLooper() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    Thread.sleep(5)
}

/** Creates and resumes the activity that [from] started, as the system would; null when none. */
@Suppress("UNCHECKED_CAST")
fun startNextActivity(from: Activity): Activity? {
    val next = shadowOf(from).nextStartedActivity ?: return null
    val type = Class.forName(next.component!!.className) as Class<Activity>
    println("[example] started ${type.simpleName}")
    return Robolectric.buildActivity(type, next).setup().get()
}

/** The texts a person sees on the activity's Compose screens, in order, joined by " | " on one line. */
fun screenText(activity: Activity): String {
    val texts = mutableListOf<String>()
    fun walk(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += it.text }
        node.children.forEach(::walk)
    }
    fun visit(view: View) {
        if (view is ViewRootForTest) walk(view.semanticsOwner.unmergedRootSemanticsNode)
        if (view is ViewGroup) for (i in 0 until view.childCount) visit(view.getChildAt(i))
    }
    visit(activity.window.decorView)
    return texts.filter { it.isNotBlank() }.joinToString(" | ").replace('\n', ' ')
}
