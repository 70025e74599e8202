package flow

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import javax.imageio.ImageIO
import local.stub.server.VerificationServer
import local.stub.server.VerificationServer.Companion.obj
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import testing.Flow
import testing.StandIn
import testing.pumpUntil
import testing.startFlow

/**
 * Business verification: company search, results, confirmation, AML wait, key people, documents.
 * On a phone-sized screen: the default one leaves the results list no height.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class KybTest {
    /** The KYB screens' spinners ask for frames forever: frames come only as the looper's clock moves on. */
    @Before
    fun frames() = testing.framesOnTheLooperClock()

    @After
    fun close() = testing.closeFlows()

    /**
     * A getter, so each use reads StandIn.server afresh rather than a value captured when the test
     * instance was built.
     */
    private val server get() = StandIn.server

    /** A session of [workflow] put at [step], with [data] the session gathered before. */
    private fun sessionAt(workflow: String, step: String, vararg data: Pair<String, JsonElement>): VerificationServer.Session {
        // The body is an empty JSON object, and the create call must answer 201 before any session
        // is looked up.
        val body = "{}".toRequestBody("application/json".toMediaType())
        val request = Request.Builder().url("${server.baseUrl}/v1/session/unilink/$workflow/").post(body).build()
        OkHttpClient().newCall(request).execute().use { assertEquals(201, it.code) }
        // Takes the last listed session, so this relies on the POST above having made the newest
        // one.
        val session = server.sessions().last()
        data.forEach { (key, value) -> server.setData(session, key, value) }
        // Jumps the session straight to [step], so a test can begin in the middle of the workflow
        // with the seeded data in place.
        server.moveTo(session, step)
        return session
    }

    /** Starts the session's verification and opens its current step. */
    private fun open(session: VerificationServer.Session): Flow {
        // Started by token rather than by workflow name, so the app resumes the seeded session;
        // the intro's Continue must be clicked before the step itself shows.
        val flow = startFlow(token = session.token)
        flow.waitFor("Continue")
        flow.click("Continue")
        return flow
    }

    /**
     * A registry company in the shape the confirmation step reads: the incorporation date is a
     * full timestamp and the phone has spaces, which the submission turns into 2015-03-01 and
     * +34912345678.
     */
    private val acme = obj(
        "company_name" to "Acme Widgets S.L.", "registration_number" to "B12345678", "country_code" to "ES",
        "incorporation_date" to "2015-03-01T00:00:00Z", "registered_address" to "Calle Mayor 1, 28013 Madrid",
        "phone" to "+34 912 345 678", "is_from_registry" to true,
    )

    /**
     * The declared non-null return type makes this throw when the session has no kyb_company,
     * rather than hand back null.
     */
    private fun VerificationServer.Session.company(): JsonObject = data.getAsJsonObject("kyb_company")

    @Test
    fun companySearchByNameInAUsState() {
        val flow = startFlow("wf-kyb-manual")
        flow.waitFor("Continue")
        flow.click("Continue")
        flow.waitFor("Find your company")
        flow.chooseCountry("United States")
        // With only the country chosen, Search stays disabled: a US search also needs a state and
        // a name or number.
        assertFalse(flow.isEnabled("Search"))
        flow.click("State")
        flow.click("California")
        flow.typeInto("Enter the company name", "golden gate")
        flow.click("Search")
        flow.waitFor("Results for golden gate")
        // Results are a lazy list, so this pumps until the row is laid out instead of checking
        // once.
        flow.waitForListed("Reg. number: C4567890")
        // The Delaware company of the same name is in another state.
        assertFalse(flow.has("Golden Gate Holdings LLC"))
    }

    @Test
    fun resultsPollUntilResolvedThenSelectedCompanyIsConfirmed() {
        // Started by workflow name, so entering the step searches for the session's expected
        // company without any typing.
        val flow = startFlow("wf-kyb")
        flow.waitFor("Continue")
        flow.click("Continue")
        // The session's expected company is searched by itself; the registry answers on a later poll.
        flow.waitFor("Still searching…")
        // pumpUntil gives false if the text never goes, which fails the assertion instead of
        // hanging.
        assertTrue(pumpUntil { "Still searching…" !in flow.text() })
        flow.waitForListed("Reg. number: B12345678")
        flow.click("Acme Widgets S.L.")
        flow.click("Continue with this company")
        flow.waitFor("Confirm your company")
        assertTrue(flow.has("B12345678"))
        // Choosing the company is already recorded on the server, as sub-step and company, before
        // the confirm screen is submitted.
        assertEquals("confirmation", flow.session.data.get("kyb_registry_sub_step").asString)
        assertEquals("Acme Widgets S.L.", flow.session.company().get("company_name").asString)
    }

    @Test
    fun confirmedCompanyIsSubmittedAndAmlStarts() {
        // Seeded at the confirmation sub-step with the fixture company, so the flow opens on the
        // confirm screen without searching.
        val session = sessionAt("wf-kyb", "KYB_REGISTRY", "kyb_registry_sub_step" to JsonPrimitive("confirmation"), "kyb_company" to acme)
        val flow = open(session)
        flow.waitFor("Confirm your company")
        flow.click("Confirm company details")
        flow.waitFor("Verifying your company")
        // The step has already moved by the time the wait screen shows.
        assertEquals("KYB_COMPANY_AML", session.currentStep)
        val sent = session.company()
        // Traced from the fixture: 2015-03-01T00:00:00Z is sent as 2015-03-01, "+34 912 345 678"
        // loses its spaces, and the address goes unchanged.
        assertEquals("2015-03-01", sent.get("incorporation_date").asString)
        assertEquals("+34912345678", sent.get("phone").asString)
        assertEquals("Calle Mayor 1, 28013 Madrid", sent.get("registered_address").asString)
    }

    @Test
    fun amlWaitPollsTheStepUntilItMoves() {
        val session = sessionAt("wf-kyb", "KYB_COMPANY_AML", "kyb_company" to acme)
        val flow = open(session)
        flow.waitFor("Verifying your company")
        // A longer limit than the other waits, since this screen moves on only once a poll finds
        // the step changed.
        flow.waitFor("Company documents", 20_000)
        // getValue throws if no AML check was recorded, so a missing check fails as loudly as a
        // failed one.
        assertTrue(session.checks.getValue("KYB_COMPANY_AML").passed)
        assertEquals("KYB_DOCUMENTS", session.currentStep)
    }

    @Test
    fun keyPeopleAreEditedAndPendingOnesGetLinks() {
        // The registry lists the same person twice, once as director and once as beneficial owner,
        // plus a shareholder company.
        val parties = JsonParser.parseString("""[
            {"source": "registry", "entity_type": "person", "full_name": "Lucia Fernandez Garcia", "roles": ["director"], "position": "Administradora", "nationality": "ES"},
            {"source": "registry", "entity_type": "person", "full_name": "Lucia Fernandez Garcia", "roles": ["ubo"], "ownership_max_shares": "60", "nationality": "ES"},
            {"source": "registry", "entity_type": "company", "full_name": "Acme Holdings S.A.", "company_name": "Acme Holdings S.A.", "roles": ["shareholder"], "ownership_max_shares": "40"}
        ]""")
        val session = sessionAt("wf-kyb", "KYB_KEY_PEOPLE", "kyb_company" to acme, "prefilled_parties" to parties)
        val flow = open(session)
        flow.waitFor("Acme Holdings S.A.")
        // The company card's last clickable is its remove button; see removeCard.
        flow.removeCard("Acme Holdings S.A.")
        assertFalse("Acme Holdings S.A." in flow.text())
        flow.click("+ Add representative")
        flow.typeInto("Enter the full name", "Tom Baker")
        flow.click("Save person")
        flow.waitFor("Tom Baker")
        // The beneficial owner must verify, so needs an email: nothing is sent without one.
        flow.click("Continue")
        // The toast names the party missing an email, and the unchanged step shows nothing was
        // submitted.
        assertEquals("Lucia Fernandez Garcia: Email is required", ShadowToast.getTextOfLatestToast())
        assertEquals("KYB_KEY_PEOPLE", session.currentStep)
        // The name shows on two cards, so the first one showing it is opened; the sent list below
        // shows the email landed on the beneficial-owner entry.
        flow.clickFirst("Lucia Fernandez Garcia")
        flow.typeInto("name@example.com", "lucia@acme.example")
        flow.click("Save person")
        flow.click("Continue")
        flow.waitFor("Associated parties")
        // A party still has to verify through its link, so the session waits on the user.
        assertEquals("Awaiting User", session.status)
        val sent = session.data.getAsJsonArray("key_people").map { it.asJsonObject }
        // Each sent party becomes "role name [email]", e.g. "ubo <name> <email>"; sorting makes
        // the check independent of the order the app sent them in.
        assertEquals(
            listOf("director Lucia Fernandez Garcia", "director Tom Baker", "ubo Lucia Fernandez Garcia lucia@acme.example"),
            sent.map { p -> listOfNotNull(p.get("role").asString, p.get("full_name").asString, p.get("email")?.asString).joinToString(" ").trim() }.sorted(),
        )
        // The copied text must equal the first pending party's verification_link as the server
        // stored it.
        flow.click("Copy link")
        val link = session.data.getAsJsonArray("key_people_pending")[0].asJsonObject.get("verification_link").asString
        val clip = flow.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(link, clip.getItemAt(0).text.toString())
    }

    @Test
    fun aShareholderCompanyAddedAsBeneficialOwnerIsListedOnceInEachSection() {
        val parties = JsonParser.parseString("""[
            {"source": "registry", "entity_type": "person", "full_name": "Lucia Fernandez Garcia", "roles": ["director"], "nationality": "ES"},
            {"source": "registry", "entity_type": "company", "full_name": "Acme Holdings S.A.", "company_name": "Acme Holdings S.A.", "roles": ["shareholder"], "ownership_max_shares": "40"}
        ]""")
        val flow = open(sessionAt("wf-kyb", "KYB_KEY_PEOPLE", "kyb_company" to acme, "prefilled_parties" to parties))
        flow.waitFor("Acme Holdings S.A.")
        // Tapping the shareholder's "+" entry adds it as a beneficial owner; tap is used because
        // the entry is a list item.
        flow.tap("+ Acme Holdings S.A.")
        // Two nodes, one per section: the shareholder list and the owner list, with no duplicate
        // in either.
        assertEquals(2, flow.nodes().count { "Acme Holdings S.A." in it.texts() })
    }

    @Test
    fun aSkipTickedUnderARoleThatAllowsItIsNotSentForOneThatDoesNot() {
        val parties = JsonParser.parseString("""[{"source": "registry", "entity_type": "person", "full_name": "Lucia Fernandez Garcia", "roles": ["director"], "nationality": "ES"}]""")
        val session = sessionAt("wf-kyb", "KYB_KEY_PEOPLE", "kyb_company" to acme, "prefilled_parties" to parties)
        val flow = open(session)
        flow.click("+ Add representative")
        flow.typeInto("Enter the full name", "Tom Baker")
        // The skip is ticked under the default role, and the role is then switched to Chairman.
        flow.click("Do not send a verification link")
        flow.click("Chairman")
        flow.typeInto("name@example.com", "tom@acme.example")
        flow.click("Save person")
        flow.waitFor("Tom Baker")
        flow.click("Continue")
        flow.waitFor("Verification approved")
        val tom = session.data.getAsJsonArray("key_people").map { it.asJsonObject }.single { it.get("full_name").asString == "Tom Baker" }
        assertEquals("chairman", tom.get("role").asString)
        // Chairman does not allow skipping, so the earlier tick must not survive into what was
        // sent.
        assertFalse(tom.has("skip_verification"))
    }

    @Test
    fun documentsGoOneGroupAtATimeThenTheStepMoves() {
        val session = sessionAt("wf-kyb", "KYB_DOCUMENTS", "kyb_company" to acme)
        val flow = open(session)
        // A counter of document groups: there are two, and each upload moves it on by one.
        flow.waitFor("1 / 2")
        flow.uploadImage(jpeg())
        flow.waitFor("2 / 2")
        flow.uploadImage(jpeg())
        // Once the last group is uploaded, the session moves on to the key-people step.
        flow.waitFor("Key people")
        assertEquals("KYB_KEY_PEOPLE", session.currentStep)
    }

    @Test
    fun searchNeedsAStateAndANameOrNumber_andANumberCanBeSearchedAsAName() {
        val flow = startFlow("wf-kyb-manual")
        flow.waitFor("Continue")
        flow.click("Continue")
        flow.waitFor("Find your company")
        flow.chooseCountry("United States")
        assertFalse(flow.isEnabled("Search"))
        flow.click("State")
        // The state picker reuses the country picker's search field, so its placeholder reads
        // "Search country"; "nev" filters it.
        flow.typeInto("Search country", "nev")
        flow.tap("Nevada")
        // A name of " Go " still leaves Search disabled, while "Gol" enables it.
        flow.typeInto("Enter the company name", " Go ")
        assertFalse(flow.isEnabled("Search"))
        // The field is found by the text it currently shows, hence the old value as the label.
        flow.typeInto(" Go ", "Gol")
        assertTrue(flow.isEnabled("Search"))
        // Elsewhere no state is asked for, and a registration number alone is enough.
        flow.chooseCountry("United Kingdom")
        assertFalse(flow.has("State"))
        // Clearing the name leaves the registration number as the only search term.
        flow.typeInto("Gol", "")
        flow.typeInto("Enter the registration number", "0812")
        assertTrue(flow.isEnabled("Search"))
        flow.click("Search")
        // The screen states which field was searched, and offers to run the same text again as a
        // name.
        flow.waitFor("Searched by registration number")
        flow.waitFor("No companies found")
        flow.click("Search as company name instead")
        flow.waitForListed("0812 Ventures Ltd")
    }

    @Test
    fun manualEntryIsValidatedAndSendsTheStateCode() {
        val flow = startFlow("wf-kyb-manual")
        flow.waitFor("Continue")
        flow.click("Continue")
        flow.waitFor("Find your company")
        flow.chooseCountry("United States")
        flow.click("State")
        flow.click("California")
        flow.typeInto("Enter the company name", "Nowhere Widgets")
        flow.click("Search")
        flow.waitFor("No companies found")
        flow.click("Enter details manually")
        flow.waitFor("Company details")
        // The searched country and state come along.
        assertTrue(flow.has("United States") && flow.has("California"))
        flow.click("Submit")
        flow.waitFor("Date of incorporation is required.")
        // Passing flow.text() as the message puts the whole screen into the failure report.
        assertTrue(flow.text(), "Registration number is required." in flow.text() && "Legal address is required." in flow.text())
        // Failing validation sends nothing, so the step is unchanged.
        assertEquals("KYB_REGISTRY", flow.session.currentStep)
        flow.typeInto("Registration number", "NW-1")
        flow.typeInto("Registered address", "1 Main Street, Dover")
        flow.click("Select a date")
        // The first of the current month is never after today, so it passes as a past date. Its
        // day cell is labelled in this US-locale pattern: weekday, month name, day, year.
        val first = LocalDate.now().withDayOfMonth(1)
        flow.tap(first.format(DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy", Locale.US)))
        flow.click("OK")
        // The form shows the picked date in ISO form, which LocalDate.toString gives as
        // yyyy-MM-dd.
        flow.waitFor(first.toString())
        // The state field now shows California, so it is opened by that text and changed to
        // Delaware.
        flow.click("California")
        flow.click("Delaware")
        flow.click("Submit")
        flow.waitFor("Verifying your company")
        val sent = flow.session.company()
        // Traced through: country United States is sent as US, state Delaware as DE, and the typed
        // number and the picked date go unchanged.
        assertEquals(
            listOf("US", "DE", "NW-1", first.toString()),
            listOf("country_code", "region", "registration_number", "incorporation_date").map { sent.get(it).asString },
        )
    }

    @Test
    fun failedSubmitShowsTheServersMessage() {
        // deepCopy keeps the shared fixture unchanged; a date in the future is what the server
        // rejects below.
        val future = acme.deepCopy().apply { addProperty("incorporation_date", "2999-01-01") }
        val session = sessionAt("wf-kyb", "KYB_REGISTRY", "kyb_registry_sub_step" to JsonPrimitive("confirmation"), "kyb_company" to future)
        server.failing["/v1/kyb/submit/"] = 503
        val flow = open(session)
        flow.waitFor("Confirm your company")
        // The submit may have reached the server: the step is fetched again, and it has not moved.
        flow.click("Confirm company details")
        flow.waitFor("Submission failed: Service unavailable.")
        // Once cleared, the same submit reaches validation and fails there instead.
        server.failing.clear()
        flow.click("Confirm company details")
        flow.waitFor("Submission failed: incorporation_date: \"2999-01-01\" is not a past date (YYYY-MM-DD).")
        assertEquals("KYB_REGISTRY", session.currentStep)
    }

    @Test
    fun documentOfAnotherTypeIsRejected() {
        val session = sessionAt("wf-kyb", "KYB_DOCUMENTS", "kyb_company" to acme)
        val flow = open(session)
        flow.waitFor("1 / 2")
        // A picked photo of unknown type goes as a JPEG; these bytes are a PNG.
        flow.uploadImage(ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray())
        flow.waitFor("The upload failed. Please try again.")
        flow.click("Try again")
        flow.waitFor("Upload")
        // Try again goes back to the first group rather than skipping past it.
        assertTrue(flow.has("1 / 2"))
        assertEquals("KYB_DOCUMENTS", session.currentStep)
    }

    /** Opens the country picker from whichever country the form shows, and picks [name]. */
    private fun Flow.chooseCountry(name: String) {
        // Takes whichever of these labels the country field currently shows; first throws if none
        // of them is on screen.
        click(listOf("Select a country", "Spain", "United Kingdom", "United States").first { has(it) })
        click(name)
        waitFor(name)
    }

    /**
     * Picks [bytes] from the photo library and confirms the preview, standing in for the system
     * picker.
     */
    private fun Flow.uploadImage(bytes: ByteArray) {
        click("Upload")
        click("Photo library")
        // nanoTime makes each URI distinct, so two uploads in one test do not share a registered
        // stream.
        val uri = Uri.parse("content://kyb.test/photo-${System.nanoTime()}")
        shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
        // The activity the app started for a result is answered with RESULT_OK and the URI as its
        // data, as the picker would answer.
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitFor("Confirm")
        click("Confirm")
    }

    /**
     * An 8×8 JPEG, the type the document step accepts.
     */
    private fun jpeg(): ByteArray = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
}

/**
 * Every semantics node of the activity and its shown dialogs, dialogs last, once laid out: nothing
 * draws here, and Compose lays a changed screen out as it draws, so lazy lists would stay empty.
 */
private fun Flow.nodes(): List<SemanticsNode> {
    // Dialog windows follow the activity's, so dialogs come last in the list and the default
    // last-match lookup prefers a dialog over the screen behind it.
    val views = listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }
    // Collects each Compose root under a view tree without descending into a root, since its
    // content is reached through semantics instead.
    fun roots(v: View): List<ViewRootForTest> = when (v) {
        is ViewRootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
        else -> emptyList()
    }
    val out = mutableListOf<SemanticsNode>()
    fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
    views.forEach { v ->
        roots(v).forEach {
            // Lays out pending changes first, so semantics reflect the current screen.
            if (it.hasPendingMeasureOrLayout) it.measureAndLayoutForTest()
            // The unmerged tree keeps every text as its own node instead of folding it into a
            // clickable parent; parents are added before their children.
            walk(it.semanticsOwner.unmergedRootSemanticsNode)
        }
    }
    return out
}

/** Pumps until a node shows [label], lists included. */
private fun Flow.waitForListed(label: String) = check(pumpUntil(10_000) { has(label) }) { "\"$label\" not listed: ${text()}" }

/**
 * Matching against this list is whole-string equality, so a label must be a node's exact text,
 * field text or description.
 */
private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
    listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
    config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

/** Whether a node shows [label] as its text, field text or description. */
private fun Flow.has(label: String) = nodes().any { label in it.texts() }

/** The last (or first) node showing [label], or its nearest ancestor that has [key]. */
private fun Flow.node(label: String, key: SemanticsPropertyKey<*>, first: Boolean = false): SemanticsNode {
    // Exact matches only, in the order nodes() gives: the activity first, then dialogs, each
    // parent before its children.
    val showing = nodes().filter { label in it.texts() }
    var node = (if (first) showing.firstOrNull() else showing.lastOrNull()) ?: error("no \"$label\" in: ${text()}")
    // Climbs until a node carries [key], erroring at the root.
    while (key !in node.config) node = node.parent ?: error("\"$label\" has no $key")
    return node
}

/**
 * Invokes the action, then pumps the main looper three times so its effects reach the screen.
 */
private fun SemanticsNode.perform(action: SemanticsPropertyKey<androidx.compose.ui.semantics.AccessibilityAction<() -> Boolean>>) {
    config[action].action!!.invoke()
    repeat(3) { example.host.pumpMainLooper() }
}

/** Replaces the text of the field showing [label] (its placeholder or its text). */
private fun Flow.typeInto(label: String, value: String) {
    // SetText replaces the field's whole text instead of appending to it.
    node(label, SemanticsActions.SetText).config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
    repeat(3) { example.host.pumpMainLooper() }
}

/** Clicks the node showing [label] once laid out, e.g. an item of a lazy list. */
private fun Flow.tap(label: String) = node(label, SemanticsActions.OnClick).perform(SemanticsActions.OnClick)

/**
 * The first match in tree order, for a label that shows on more than one card.
 */
private fun Flow.clickFirst(label: String) = node(label, SemanticsActions.OnClick, first = true).perform(SemanticsActions.OnClick)

/** Clicks the last clickable of the card showing [label] (its remove button). */
private fun Flow.removeCard(label: String) {
    // Starts from the clickable holding the label and widens to ancestors until at least two
    // clickables lie beneath; the last one in tree order is taken as the remove button.
    var card = node(label, SemanticsActions.OnClick)
    fun clickables(n: SemanticsNode): List<SemanticsNode> =
        (if (SemanticsActions.OnClick in n.config) listOf(n) else emptyList()) + n.children.flatMap(::clickables)
    while (clickables(card).size < 2) card = card.parent ?: error("\"$label\" has no remove button")
    clickables(card).last().perform(SemanticsActions.OnClick)
}

/**
 * A node counts as enabled when its clickable ancestor lacks the Disabled property.
 */
private fun Flow.isEnabled(label: String) = SemanticsProperties.Disabled !in node(label, SemanticsActions.OnClick).config
