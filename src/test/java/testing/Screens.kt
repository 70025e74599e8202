package testing

import android.app.Activity
import android.view.View
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import example.host.screenText
import me.didit.sdk.Configuration
import me.didit.sdk.DiditSdk
import me.didit.sdk.DiditSdkState
import me.didit.sdk.VerificationResult
import me.didit.sdk.ui.flow.VerificationCoordinator
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

/** A verification UI started as a host starts it, with what the SDK handed back. */
class Flow(val activity: ComponentActivity) {
    var result: VerificationResult? = null
    val session get() = StandIn.server.sessionForToken(DiditSdk.sessionToken)!!
    internal val coordinator get() = ViewModelProvider(activity)[VerificationCoordinator::class.java]

    /** The text of the activity and of any dialog it shows. */
    fun text(): String = (listOf(screenText(activity)) + shownDialogRoots().map { rootText(it) }).joinToString(" | ")

    /** Pumps until the screen shows [text]; fails with the screen's text otherwise. */
    fun waitFor(text: String, timeoutMs: Long = 10_000) {
        check(pumpUntil(timeoutMs) { text in text() }) { "\"$text\" not shown: ${text()}" }
    }

    /** Clicks the last node (dialogs come last) showing [label] as text or content description. */
    fun click(label: String) {
        clickable(label).config[SemanticsActions.OnClick].action!!.invoke()
        repeat(3) { example.host.pumpMainLooper() }
    }

    /** Whether the node that a click on [label] would press is enabled. */
    fun enabled(label: String): Boolean = SemanticsProperties.Disabled !in clickable(label).config

    private fun clickable(label: String): SemanticsNode {
        var node = nodes().lastOrNull { label in texts(it) } ?: error("no \"$label\" in: ${text()}")
        while (SemanticsActions.OnClick !in node.config) node = node.parent ?: error("\"$label\" is not clickable")
        return node
    }

    /** Types [text] into the text field that shows [field] (its text or placeholder), or into the last field on screen. */
    fun type(text: String, field: String? = null) {
        fun shows(node: SemanticsNode): Boolean = field in texts(node) ||
            field == node.config.getOrNull(SemanticsProperties.EditableText)?.text || node.children.any(::shows)
        val target = nodes().filter { SemanticsActions.SetText in it.config }.lastOrNull { field == null || shows(it) }
            ?: error("no field \"${field.orEmpty()}\" in: ${text()}")
        check(SemanticsProperties.EditableText in target.config) { "not editable" }
        target.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        repeat(3) { example.host.pumpMainLooper() }
    }

    /** The nodes of the activity and its dialogs (dialogs last), in tree order. */
    private fun nodes(): List<SemanticsNode> {
        val all = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            all += node
            node.children.forEach(::walk)
        }
        (listOf(activity.window.decorView) + shownDialogRoots()).forEach { composeRoots(it).forEach { r -> walk(r.semanticsOwner.unmergedRootSemanticsNode) } }
        return all
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** Clicks the clickable node nearest before [label] among its semantic siblings, else nearest after, e.g. a checkbox by its text. */
    fun clickBeside(label: String) {
        var node = nodes().lastOrNull { label in texts(it) } ?: error("no \"$label\" in: ${text()}")
        fun clickable(n: SemanticsNode): SemanticsNode? =
            if (SemanticsActions.OnClick in n.config) n else n.children.firstNotNullOfOrNull(::clickable)
        while (true) {
            val siblings = node.parent?.children ?: error("nothing clickable beside \"$label\"")
            val at = siblings.indexOfFirst { it.id == node.id }
            val found = ((at - 1 downTo 0) + (at + 1 until siblings.size)).firstNotNullOfOrNull { clickable(siblings[it]) }
            if (found != null) {
                found.config[SemanticsActions.OnClick].action!!.invoke()
                break
            }
            node = node.parent!!
        }
        repeat(3) { example.host.pumpMainLooper() }
    }
}

/**
 * Screens whose animations ask for frames forever: with the choreographer paused, frames come at
 * 16 ms of the looper's clock, so each pump ends.
 */
fun framesOnTheLooperClock() {
    org.robolectric.shadows.ShadowChoreographer.setPaused(true)
    org.robolectric.shadows.ShadowChoreographer.setFrameDelay(java.time.Duration.ofMillis(16))
}

/** Starts a verification (a workflow, or an existing session's [token]) and opens its UI once Ready. */
fun startFlow(workflow: String? = null, token: String? = null, configuration: Configuration? = null): Flow {
    StandIn.initializeSdk()
    var flow: Flow? = null
    var early: VerificationResult? = null
    val onResult: (VerificationResult) -> Unit = { r -> flow?.let { it.result = r } ?: run { early = r } }
    if (token != null) DiditSdk.startVerification(token, configuration, onResult)
    else DiditSdk.startVerification(workflowId = workflow!!, configuration = configuration, onResult = onResult)
    check(pumpUntil { DiditSdk.state.value == DiditSdkState.Ready }) { "not Ready: ${DiditSdk.state.value} $early" }
    val host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    DiditSdk.launchVerificationUI(host)
    val next = org.robolectric.Shadows.shadowOf(host).nextStartedActivity
    val controller = Robolectric.buildActivity(me.didit.sdk.ui.VerificationActivity::class.java, next).setup()
    opened += controller
    flow = Flow(controller.get())
    return flow
}

private val opened = mutableListOf<org.robolectric.android.controller.ActivityController<*>>()

/** Destroys the activities the test opened and runs what they leave, so the next test starts clean. */
fun closeFlows() {
    opened.forEach { runCatching { it.pause().stop().destroy() } }
    opened.clear()
    repeat(5) { example.host.pumpMainLooper() }
}

private fun shownDialogRoots(): List<View> = ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }

private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
    is ViewRootForTest -> listOf(view)
    is android.view.ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
    else -> emptyList()
}

private fun rootText(view: View): String {
    val texts = mutableListOf<String>()
    fun walk(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
        node.children.forEach(::walk)
    }
    composeRoots(view).forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
    return texts.filter { it.isNotBlank() }.joinToString(" | ")
}
