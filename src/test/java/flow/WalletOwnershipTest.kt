/*
 * Shared helpers for SDK setup and the wallet-ownership activity, then tests that present the
 * widget for different StandIn widget tokens and walk each proof method through its screens.
 * present asks the SDK to show a widget and then builds the activity from the intent the SDK
 * queued, as the system would, tracking it in openedWallets so closeWalletOwnership can destroy it
 * after the test. Each outcome the SDK reports lands in outcomes, true when the user finishes and
 * false when they leave. Tests check both the screen text and the proofs the server records on the
 * widget.
 */
package flow

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import local.stub.server.walletOwnership
import me.didit.sdk.DiditSdk
import me.didit.sdk.walletownership.NoopWalletSigner
import me.didit.sdk.walletownership.WalletOwnershipActivity
import me.didit.sdk.walletownership.WalletSignerRegistry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import testing.Flow
import testing.StandIn

/**
 * Passed to enableWalletConnect as a project id the kit accepts; compare with not-a-project-id
 * further down.
 */
internal const val PROJECT_ID = "0123456789abcdef0123456789abcdef"
/**
 * The address the wallet-ownership widgets are checked against here, and the one transfer payloads
 * carry in TransactionsTest.
 */
internal const val WALLET = "0x97ad6ba0da33af500022cb706c8e84b3bd532b6d"

/**
 * Top-level, so both test classes in the package share it; emptied by closeWalletOwnership.
 */
private val openedWallets = mutableListOf<ActivityController<*>>()

/**
 * Initializes the SDK against the stand-in. The SDK object outlives a test while Robolectric gives
 * each test its own application: point the SDK at this test's, as in an app's one process.
 */
internal fun initializeSdkForThisTest() {
    // StandIn sets the SDK up first; only then is its stored context replaced.
    StandIn.initializeSdk()
    // applicationContext is private and static on the SDK object, so reflection swaps in the
    // application Robolectric made for this test.
    DiditSdk::class.java.getDeclaredField("applicationContext").apply { isAccessible = true }
        .set(null, RuntimeEnvironment.getApplication())
}

/** Opens the wallet-ownership activity the SDK asked the system to start, as the system would. */
internal fun openStartedWalletOwnership(): Flow {
    // Takes the next queued start off the application shadow, which also removes it from the
    // queue.
    val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    // Fails here if the SDK started another activity or none at all.
    assertEquals(WalletOwnershipActivity::class.java.name, intent?.component?.className)
    // setup() drives the activity from create through resume and makes it visible, as a real start
    // would.
    val controller = Robolectric.buildActivity(WalletOwnershipActivity::class.java, intent).setup()
    openedWallets += controller
    return Flow(controller.get())
}

internal fun closeWalletOwnership() {
    // Each teardown runs inside runCatching, so an activity already finished or destroyed does not
    // stop the others from closing.
    openedWallets.forEach { runCatching { it.pause().stop().destroy() } }
    openedWallets.clear()
    // A few looper passes let work posted during teardown run before the next test starts.
    repeat(5) { example.host.pumpMainLooper() }
}

/** The wallet-ownership widget as a host presents it, against the stand-in server's widget sessions. */
@RunWith(RobolectricTestRunner::class)
class WalletOwnershipTest {
    private val outcomes = mutableListOf<Boolean>()
    /**
     * A getter, so each read goes to the current StandIn server's wallet-ownership state.
     */
    private val widgets get() = StandIn.server.walletOwnership()

    @Before
    fun start() {
        initializeSdkForThisTest()
        // Clears widget state so proofs from an earlier test do not break the single() checks.
        widgets.reset()
        // Every test starts with the no-op signer; only tests that call enableWalletConnect get a
        // wallet to sign with.
        WalletSignerRegistry.provider = NoopWalletSigner()
    }

    @After
    fun close() = closeWalletOwnership()

    private fun present(token: String): Flow {
        // The callback records every outcome, so tests can assert both the values and their order.
        DiditSdk.presentWalletOwnership(token) { outcomes += it }
        return openStartedWalletOwnership()
    }

    @Test
    fun widgetContextShowsVaspChainAddressAndCustomization() {
        val flow = present("wt-acme")
        flow.waitFor("CHOOSE A METHOD")
        // The address is shown shortened, keeping its start and end around an ellipsis.
        listOf("Verify wallet ownership", "Requested by Acme Exchange", "ETHEREUM · Wallet address", "0x97ad6ba0da…bd532b6d")
            .forEach { assertTrue(flow.text(), it in flow.text()) }

        val branded = present("wt-sign")
        // A widget with its own customization names the requester in the title and drops the
        // requested-by line.
        branded.waitFor("Verify wallet ownership for Acme Pay")
        assertFalse(branded.text(), "Requested by" in branded.text())
    }

    @Test
    fun unknownWidgetShowsNotFoundAndExpiredWidgetShowsExpired() {
        val missing = present("wt-none")
        missing.waitFor("Something went wrong. Please try again.")
        // Try again on an unknown widget closes it and reports false.
        missing.click("Try again")
        assertEquals(listOf(false), outcomes)

        present("wt-expired").waitFor("Request expired")
    }

    @Test
    fun pickerListsTheMethodsAndIsSkippedWithOne() {
        val flow = present("wt-acme")
        flow.waitFor("CHOOSE A METHOD")
        listOf("Sign a message", "Test transaction", "Screenshot", "Self-declaration").forEach { assertTrue(it in flow.text()) }
        flow.click("Test transaction")
        flow.waitFor("Send the exact amount below")

        // wt-sign offers a single method, so the picker is skipped and the signing screen opens at
        // once.
        val single = present("wt-sign")
        single.waitFor("MESSAGE TO SIGN")
        assertFalse("CHOOSE A METHOD" in single.text())
    }

    @Test
    fun messageSigningWalletSignsAndServerVerifies() {
        DiditSdk.enableWalletConnect(PROJECT_ID)
        val flow = present("wt-sign")
        // With the kit enabled, the signing screen offers the kit's wallet and shows the connected
        // account.
        flow.waitFor("Stand-in Wallet")
        assertTrue(flow.text(), "Wallet: $WALLET" in flow.text())
        flow.click("Sign message")
        flow.waitFor("Wallet ownership confirmed. Redirecting you back…")
        // values.single() also proves that exactly one proof was recorded.
        val proof = widgets.widgets.getValue("wt-sign").proofs.values.single()
        assertEquals("MESSAGE_SIGNING" to "VERIFIED", proof.method to proof.status)
    }

    @Test
    fun signingWithAnotherAccountIsRefusedBeforeTheServerSeesIt() {
        DiditSdk.enableWalletConnect(PROJECT_ID)
        val flow = present("wt-other-wallet")
        flow.waitFor("Stand-in Wallet")
        flow.click("Sign message")
        // The account mismatch is caught on the device before anything is sent.
        flow.waitFor("The connected account does not match this wallet address.")
        // So the server's proof is still PENDING.
        assertEquals("PENDING", widgets.widgets.getValue("wt-other-wallet").proofs.values.single().status)
    }

    /** A 200 answer that says not verified is a failure, with the server's reason. */
    @Test
    fun signatureTheServerRejectsShowsItsDetail() {
        DiditSdk.enableWalletConnect(PROJECT_ID)
        // The server holds another key for the address than the one the wallet signs with.
        widgets.publicKeys[WALLET] = widgets.publicKeys.getValue("0x8c5da1ed6e4a7f414f4c9012c35def4ca65bf683")
        val flow = present("wt-sign")
        flow.waitFor("Stand-in Wallet")
        flow.click("Sign message")
        // The server answered but rejected the signature, and its detail reaches the screen.
        flow.waitFor("The signature does not match the wallet address.")
        assertFalse("Wallet verified" in flow.text())
    }

    @Test
    fun satoshiTestShowsTheDepositAndVerifiesTheTxid() {
        val flow = present("wt-acme")
        flow.waitFor("CHOOSE A METHOD")
        flow.click("Test transaction")
        // The test-transaction screen shows the deposit address and the exact amount to send.
        flow.waitFor("0x1f401342258bd4f6c75e3664d5c68c3bd011efc2")
        assertTrue("0.00001234 ETH" in flow.text())
        // The id is typed with surrounding spaces and still verifies.
        flow.type(" 0x7e9de36060b004f5ae1669bd6f0911a6bb3ad5c47becd6ce6982ba965bd3f592 ", "Transaction ID")
        flow.click("Verify transaction")
        flow.waitFor("Wallet verified")
        // A verified proof also marks the widget completed.
        assertNotNull(widgets.widgets.getValue("wt-acme").completedAt)
    }

    @Test
    fun satoshiTxidNotAtTheDepositShowsTheServerDetail() {
        val flow = present("wt-acme")
        flow.waitFor("CHOOSE A METHOD")
        flow.click("Test transaction")
        flow.waitFor("Transaction ID")
        flow.type("0xfeed", "Transaction ID")
        flow.click("Verify transaction")
        // The server's detail names the txid and the deposit address it checked.
        flow.waitFor("No transaction 0xfeed reached 0x1f401342258bd4f6c75e3664d5c68c3bd011efc2")
        assertFalse("Wallet verified" in flow.text())
    }

    @Test
    fun screenshotIsPickedUploadedAndPendsReview() {
        val flow = present("wt-acme")
        flow.waitFor("CHOOSE A METHOD")
        flow.click("Screenshot")
        flow.waitFor("Upload screenshot")
        flow.click("Upload screenshot")
        // Picking goes out as a GET_CONTENT request for images; the test answers it below in place
        // of a real picker.
        val pick = shadowOf(flow.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", pick.intent.action to pick.intent.type)
        // An 8×8 PNG written with ImageIO gives the content resolver real image bytes to read.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val uri = Uri.parse("content://gallery/wallet.png")
        shadowOf(flow.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(png))
        // Returning RESULT_OK with the registered uri hands the picked image to the activity.
        shadowOf(flow.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The picked file's name shows on screen once the pick is read.
        flow.waitFor("wallet.png")
        flow.click("Submit screenshot")
        flow.waitFor("Screenshot submitted")
        // A screenshot proof is left for review rather than verified on the spot.
        assertEquals("PENDING_REVIEW", widgets.widgets.getValue("wt-acme").proofs.values.single().status)
    }

    @Test
    fun selfDeclarationIsTickedSubmittedAndAccepted() {
        val flow = present("wt-acme")
        flow.waitFor("CHOOSE A METHOD")
        flow.click("Self-declaration")
        flow.waitFor("Submit declaration")
        flow.click("I confirm that I own and control this wallet.")
        flow.click("Submit declaration")
        flow.waitFor("Wallet ownership confirmed.")
        val widget = widgets.widgets.getValue("wt-acme")
        assertEquals("SELF_DECLARATION" to "VERIFIED", widget.proofs.values.single().let { it.method to it.status })
        // An accepted declaration also marks the widget completed.
        assertNotNull(widget.completedAt)
    }

    @Test
    fun finishReportsTrueAndSystemBackReportsFalse() {
        val done = present("wt-acme")
        done.waitFor("CHOOSE A METHOD")
        done.click("Self-declaration")
        done.waitFor("Submit declaration")
        done.click("I confirm that I own and control this wallet.")
        done.click("Submit declaration")
        done.waitFor("Wallet verified")
        done.click("Continue")
        // Continue on the done screen reports true once and finishes the activity.
        assertEquals(listOf(true), outcomes)
        assertTrue(done.activity.isFinishing)

        val left = present("wt-sign")
        left.waitFor("MESSAGE TO SIGN")
        left.activity.onBackPressedDispatcher.onBackPressed()
        // System back reports false, appended after the first outcome.
        assertEquals(listOf(true, false), outcomes)
        assertTrue(left.activity.isFinishing)
    }

    @Test
    fun walletConnectBeforeInitializeStaysOffAndAfterOffersTheKitsWallet() {
        val sdk = DiditSdk::class.java
        val context = sdk.getDeclaredField("applicationContext").apply { isAccessible = true }
        val app = context.get(null)
        // With applicationContext cleared, enableWalletConnect runs as if the SDK were
        // uninitialized.
        context.set(null, null)
        try {
            DiditSdk.enableWalletConnect(PROJECT_ID)
        } finally {
            // Restored in finally so the rest of this test and later tests see the application
            // again.
            context.set(null, app)
        }
        // Called without a context, enableWalletConnect left the no-op signer in place.
        assertTrue(WalletSignerRegistry.provider is NoopWalletSigner)
        // A project id the kit refuses leaves it off too.
        DiditSdk.enableWalletConnect("not-a-project-id")
        val off = present("wt-sign")
        off.waitFor("MESSAGE TO SIGN")
        assertFalse("Stand-in Wallet" in off.text())

        // A valid id after initialization turns the kit on, and the signing screen offers its
        // wallet.
        DiditSdk.enableWalletConnect(PROJECT_ID)
        present("wt-sign").waitFor("Stand-in Wallet")
    }
}
