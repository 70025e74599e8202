/*
 * Exercises transaction submission and lookup through the SDK object against a local
 * VerificationServer, and follows the wallet-ownership action a submitted transaction can ask for.
 * Each test builds a payload with transfer, runs the call through submit or failure, and collects
 * every result the options callback reports into updates. Before each test the SDK is pointed at
 * this test's application and queued activity starts are cleared, so any intent seen later was
 * started by this test. After each test the opened wallet-ownership activities are torn down.
 */
package flow

import android.content.Intent
import androidx.activity.ComponentActivity
import kotlinx.coroutines.runBlocking
import local.stub.server.VerificationServer
import local.stub.server.transactions
import local.stub.server.walletOwnership
import me.didit.sdk.DiditSdk
import me.didit.sdk.transactions.DiditTransactionException
import me.didit.sdk.transactions.DiditTransactionInfo
import me.didit.sdk.transactions.DiditTransactionOptions
import me.didit.sdk.transactions.DiditTransactionParticipant
import me.didit.sdk.transactions.DiditTransactionPayload
import me.didit.sdk.transactions.DiditTransactionResult
import me.didit.sdk.transactions.DiditTravelRule
import me.didit.sdk.walletownership.WalletOwnershipActivity
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.StandIn
import testing.pumpUntil

/** Transactions through the SDK object against the stand-in server, and the actions they launch. */
@RunWith(RobolectricTestRunner::class)
class TransactionsTest {
    /**
     * Every result the SDK reports through the options callback lands here in arrival order; tests
     * wait on its size and then read its contents.
     */
    private val updates = mutableListOf<DiditTransactionResult>()
    /**
     * A getter, so each read takes the shadow of the application current at that moment; its queue
     * of started intents is what the launch tests inspect.
     */
    private val startedActivities get() = shadowOf(RuntimeEnvironment.getApplication())

    @Before
    fun start() {
        // Must run first: submit and lookup throw IllegalStateException while the SDK is
        // uninitialized, as callsBeforeInitializeThrow shows.
        initializeSdkForThisTest()
        // Drops intents already queued, so peekNextStartedActivity and nextStartedActivity only
        // see launches made by this test.
        startedActivities.clearNextStartedActivities()
    }

    @After
    fun close() = closeWalletOwnership()

    /**
     * Builds a crypto transfer whose fields can be nulled one at a time. The txnId mixes
     * updates.size with System.nanoTime so payloads built in one test get distinct ids. Passing
     * wallet = null drops cryptoParams entirely, which is what leaves a submission with no wallet
     * action.
     */
    private fun transfer(wallet: String? = WALLET, amount: Double? = 1500.0, currency: String? = "USDC") = DiditTransactionPayload(
        txnId = "txn-${updates.size}-${System.nanoTime()}",
        info = DiditTransactionInfo(amount = amount, currency = currency, currencyType = "crypto",
            cryptoParams = wallet?.let { mapOf("chain" to "ethereum", "wallet_address" to it) }),
        subject = DiditTransactionParticipant(type = "individual", fullName = "Ada Lovelace"),
        counterparty = DiditTransactionParticipant(type = "individual", fullName = "Ada Lovelace"),
        travelRule = DiditTravelRule(required = true),
    )

    /**
     * Arguments follow the DiditTransactionOptions constructor order: base URL, auto-launch,
     * native widget, then the callback that appends each reported result to updates. baseUrl stays
     * null unless a test targets another server.
     */
    private fun options(native: Boolean = true, autoLaunch: Boolean = true, baseUrl: String? = null) =
        DiditTransactionOptions(baseUrl, autoLaunch, native) { updates += it }

    /**
     * Blocks the test thread on the suspend call, so the returned result is final and any failure
     * surfaces as a thrown exception.
     */
    private fun submit(token: String, payload: DiditTransactionPayload, options: DiditTransactionOptions) =
        runBlocking { DiditSdk.submitTransaction(token, payload, options) }

    /**
     * Runs the block and returns what it threw; a block that returns normally fails the test
     * through error("no exception").
     */
    private fun failure(block: suspend () -> Unit): Throwable =
        runCatching { runBlocking { block() } }.exceptionOrNull() ?: error("no exception")

    @Test
    fun submitReturnsTheTransactionAndItsWalletAction() {
        // A second server, separate from StandIn's, shows that the baseUrl option redirects the
        // request: the transaction must turn up on this server.
        val other = VerificationServer().apply { start() }
        try {
            // The trailing slash is added here and left off the second submit below, so both forms
            // of base URL must reach the same server.
            val result = submit("txt-acme", transfer(), options(autoLaunch = false, baseUrl = other.baseUrl + "/"))
            assertEquals(listOf(result.transactionId), other.transactions().map { it.id })
            // A wallet address in the payload leaves the travel rule waiting on wallet ownership
            // while the transaction stays pending.
            assertEquals("PENDING" to "AWAITING_WALLET_OWNERSHIP", result.status to result.travelRuleStatus)
            val action = result.actionRequired!!
            // The action's widget session id must equal the token of the widget the server opened
            // for this transaction, and that widget must carry the payload's wallet address.
            val widget = other.walletOwnership().widgetFor(result.transactionId)!!
            assertEquals("wallet_ownership" to widget.token, action.type to action.widgetSessionId)
            assertEquals(WALLET, widget.address)
            // Without cryptoParams there is no wallet to prove, so no action is asked for.
            assertNull(submit("txt-acme", transfer(wallet = null), options(autoLaunch = false, baseUrl = other.baseUrl)).actionRequired)
        } finally {
            // Shut down in finally so a failed assertion does not leave the second server running.
            other.shutdown()
        }
    }

    @Test
    fun tokenAndPayloadErrorsMapToTheirExceptions() {
        // Each token gets a different answer from the server, and the SDK maps each answer to its
        // own DiditTransactionException subtype with the server's message.
        val expired = failure { DiditSdk.submitTransaction("txt-expired", transfer(), options()) }
        assertTrue(expired is DiditTransactionException.ExpiredToken)
        assertEquals("The transaction token has expired.", expired.message)
        val unknown = failure { DiditSdk.submitTransaction("txt-forged", transfer(), options()) }
        assertTrue(unknown is DiditTransactionException.InvalidToken)
        // A null amount and an empty currency both count as missing; the message lists the fields
        // in payload order, and fieldErrors is keyed by the same dotted paths.
        val invalid = failure { DiditSdk.submitTransaction("txt-acme", transfer(amount = null, currency = ""), options()) }
        assertTrue(invalid is DiditTransactionException.Validation)
        assertEquals("Missing required fields: info.amount, info.currency.", invalid.message)
        assertTrue("info.amount" in (invalid as DiditTransactionException.Validation).fieldErrors)
    }

    @Test
    fun getTransactionFetchesItAndUnknownIdsGiveTheServerError() {
        val submitted = submit("txt-acme", transfer(), options(autoLaunch = false))
        // The same token and id give back a result equal to what submit returned.
        val fetched = runBlocking { DiditSdk.getTransaction("txt-acme", submitted.transactionId, options(autoLaunch = false)) }
        assertEquals(submitted, fetched)
        // Another token's transaction is as unknown as an id never issued.
        for ((token, id) in listOf("txt-other" to submitted.transactionId, "txt-acme" to "no-such-id")) {
            // Both cases yield the same server message, so the SDK does not tell a foreign
            // transaction apart from an id that was never issued.
            val error = failure { DiditSdk.getTransaction(token, id, options(autoLaunch = false)) }
            assertEquals("Transaction not found.", error.message)
        }
    }

    @Test
    fun walletActionOpensTheWidgetAndPollingReportsTheApprovedTransaction() {
        // autoLaunch and native both default to true, so the submit itself asks the system to
        // start WalletOwnershipActivity.
        val result = submit("txt-acme", transfer(), options())
        val flow = openStartedWalletOwnership()
        // The widget is opened with the action's widget session id as its token extra.
        assertEquals(result.actionRequired!!.widgetSessionId, flow.activity.intent.getStringExtra(WalletOwnershipActivity.EXTRA_TOKEN))
        flow.waitFor("CHOOSE A METHOD")
        flow.click("Self-declaration")
        flow.waitFor("Submit declaration")
        flow.click("I confirm that I own and control this wallet.")
        flow.click("Submit declaration")
        flow.waitFor("Wallet verified")
        flow.click("Continue")
        // Finishing the widget starts the SDK's polling; pumpUntil waits until the callback has
        // delivered a result.
        assertTrue(pumpUntil { updates.isNotEmpty() })
        // single() also checks that polling reported exactly once.
        val approved = updates.single()
        assertEquals(Triple(result.transactionId, "APPROVED", "COMPLETED"), Triple(approved.transactionId, approved.status, approved.travelRuleStatus))
        // An approved transaction asks for no further action.
        assertNull(approved.actionRequired)
    }

    @Test
    fun withoutTheNativeWidgetTheActionOpensInTheBrowserAndPollsOnReturn() {
        // A started host activity gives the SDK a lifecycle to follow; stopping and restarting it
        // below plays the user leaving for the browser and coming back.
        val host = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        // native = false makes the SDK hand the action's URL to the system instead of opening its
        // own activity.
        val result = submit("txt-acme", transfer(), options(native = false))
        assertTrue(pumpUntil { startedActivities.peekNextStartedActivity() != null })
        val opened = startedActivities.nextStartedActivity
        // The browser launch is a plain ACTION_VIEW of the action's url.
        assertEquals(Intent.ACTION_VIEW to result.actionRequired!!.url, opened.action to opened.dataString)
        // Stopping the host is the app going to the background while the web widget is open.
        host.pause().stop()
        // Meanwhile the user declares the wallet on the web widget.
        val declare = """{"method":"SELF_DECLARATION"}""".toRequestBody("application/json".toMediaType())
        val url = "${StandIn.server.baseUrl}/v3/travel-rule/widget/${result.actionRequired!!.widgetSessionId}/proofs/"
        // Posting the proof straight to the widget endpoint does what the web widget would; 201
        // means the server took it.
        OkHttpClient().newCall(Request.Builder().url(url).post(declare).build()).execute().use { assertEquals(201, it.code) }
        // Bringing the host back to the foreground lets the SDK poll, and the single update it
        // reports is the approved transaction.
        host.restart().start().resume()
        assertTrue(pumpUntil { updates.isNotEmpty() })
        assertEquals("APPROVED", updates.single().status)
        // Destroyed here because this host was never added to openedWallets, so close() would not
        // tear it down.
        host.pause().stop().destroy()
    }

    @Test
    fun secondLaunchIsRefusedWhileTheFirstRuns() {
        // The first launch starts the widget, which stays open through the checks below.
        val first = submit("txt-acme", transfer(), options())
        val flow = openStartedWalletOwnership()
        // A second auto-launching call arrives while the first widget still runs.
        val again = runBlocking { DiditSdk.getTransaction("txt-acme", first.transactionId, options()) }
        // Handed back unchanged and not launched.
        assertEquals(listOf(again), updates)
        // No new activity was queued for the second call.
        assertNull(startedActivities.nextStartedActivity)
        // Closing the widget ends the first launch: polling runs out and reports the still-pending transaction.
        flow.waitFor("CHOOSE A METHOD")
        // Back closes the widget without any proof submitted.
        flow.activity.onBackPressedDispatcher.onBackPressed()
        // The 30_000 timeout gives the polling time to run out instead of waiting for an approval
        // that never comes.
        assertTrue(pumpUntil(30_000) { updates.size == 2 })
        assertEquals("PENDING", updates.last().status)
    }

    @Test
    fun callsBeforeInitializeThrow() {
        // isInitialized is a private static field on the SDK object class, so reflection reads and
        // writes it with a null receiver.
        val initialized = DiditSdk::class.java.getDeclaredField("isInitialized").apply { isAccessible = true }
        initialized.setBoolean(null, false)
        try {
            val errors = listOf(
                failure { DiditSdk.submitTransaction("txt-acme", transfer(), options()) },
                failure { DiditSdk.getTransaction("txt-acme", "any", options()) },
            )
            // Both entry points throw IllegalStateException while the flag is false.
            assertTrue(errors.all { it is IllegalStateException })
        } finally {
            // Restored in finally because the SDK object outlives this test and later tests rely
            // on it being initialized.
            initialized.setBoolean(null, true)
        }
    }
}
