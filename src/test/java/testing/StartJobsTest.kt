/*
 * Drives DiditSdk.startVerification against the local VerificationServer under Robolectric. Tests
 * follow its state from CreatingSession or Loading to Ready, Error or Idle, and check the results
 * handed to onResult. Before each test the SDK is initialized and the base URLs point at
 * StandIn.server. After each test cancelVerification leaves the shared SDK object Idle for the
 * next one. Sessions for other callers are made with a direct HTTP POST, and settle pumps the main
 * looper until loading ends.
 */
package testing

import local.stub.server.VerificationServer
import me.didit.sdk.DiditSdk
import me.didit.sdk.DiditSdkState
import me.didit.sdk.SessionData
import me.didit.sdk.VerificationError
import me.didit.sdk.VerificationResult
import me.didit.sdk.VerificationStatus
import me.didit.sdk.models.session.LivenessMethod
import me.didit.sdk.models.session.SessionCurrentStep
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The session jobs of the SDK object against the stand-in server, as the example host starts them. */
@RunWith(RobolectricTestRunner::class)
class StartJobsTest {
    /**
     * Collects every result given to onResult; several tests expect it to stay empty, so any
     * callback breaks them.
     */
    private val results = mutableListOf<VerificationResult>()
    /**
     * A getter, so each read sees the SDK's current state after pumping.
     */
    private val state get() = DiditSdk.state.value

    @Before
    fun start() = StandIn.initializeSdk()

    /** The SDK object outlives a test: leave it Idle. */
    @After
    fun end() = DiditSdk.cancelVerification()

    /** A session the server creates for a caller other than this device (no device id). */
    private fun createSession(workflowId: String, vendorData: String): VerificationServer.Session {
        val body = """{"vendor_data":"$vendorData"}""".toRequestBody("application/json".toMediaType())
        val request = Request.Builder().url("${StandIn.server.baseUrl}/v1/session/unilink/$workflowId/").post(body).build()
        // Fails unless the server answers 201; use closes the response.
        OkHttpClient().newCall(request).execute().use { assertEquals(201, it.code) }
        // Takes the last listed session to be the one just created.
        return StandIn.server.sessions().last()
    }

    /** Runs the main looper until the SDK is no longer loading or creating a session; then expects [expected]. */
    private fun settle(expected: DiditSdkState) {
        // Fails if loading has not ended within pumpUntil's 15-second default.
        assertTrue(pumpUntil { !state.isLoading })
        assertEquals(expected, state)
    }

    private fun startWorkflow(workflowId: String, vendorData: String? = null) =
        DiditSdk.startVerification(workflowId = workflowId, vendorData = vendorData, onResult = { results += it })

    @Test
    fun workflowSessionReachesReadyWithItsSteps() {
        startWorkflow("wf-kyc-multi", "user-workflow")
        // The state becomes CreatingSession at once, before the looper is pumped.
        assertEquals(DiditSdkState.CreatingSession, state)
        settle(DiditSdkState.Ready)
        val step = DiditSdk.sessionStepData!!
        val session = StandIn.server.session(step.sessionId)!!
        assertEquals("user-workflow", session.vendorData)
        assertEquals(session.token, DiditSdk.sessionToken)
        assertEquals(listOf("OCR", "LIVENESS", "PHONE"), step.features)
        assertEquals(SessionCurrentStep.OCR, step.currentStep)
        assertEquals(LivenessMethod.ACTIVE_3D, step.faceLivenessMethod)
        assertTrue(step.isSandbox)

        startWorkflow("wf-none")
        // An unknown workflow ends in Error with the server's message, and no result is reported.
        settle(DiditSdkState.Error("Workflow wf-none not found."))
        // Dismissing the error returns the SDK to Idle.
        DiditSdk.dismissError()
        assertEquals(DiditSdkState.Idle, state)
        assertEquals(emptyList<VerificationResult>(), results)
    }

    @Test
    fun tokenSessionLoadsItsStep() {
        val session = createSession("wf-ocr", "user-token")
        DiditSdk.startVerification(session.token) { results += it }
        // A token start goes through Loading, not CreatingSession.
        assertEquals(DiditSdkState.Loading, state)
        settle(DiditSdkState.Ready)
        assertEquals(session.id, DiditSdk.sessionId)
        assertEquals(SessionCurrentStep.OCR, DiditSdk.sessionStepData?.currentStep)

        DiditSdk.startVerification("no-such-token") { results += it }
        // An unknown token is reported as "Session expired".
        settle(DiditSdkState.Error("Session expired"))
        assertEquals(emptyList<VerificationResult>(), results)
    }

    @Test
    fun startBeforeInitializeFailsNotInitialized() {
        // The field is static on the SDK class, so it is set through a null receiver; finally
        // restores it so later tests still find the SDK initialized.
        val initialized = DiditSdk::class.java.getDeclaredField("isInitialized").apply { isAccessible = true }
        initialized.setBoolean(null, false)
        try {
            startWorkflow("wf-ocr")
            DiditSdk.startVerification("any-token") { results += it }
        } finally {
            initialized.setBoolean(null, true)
        }
        // Both kinds of start fail at once through onResult with no session data, and the state
        // never leaves Idle.
        assertEquals(List(2) { VerificationResult.Failed(VerificationError.NotInitialized, null) }, results)
        assertEquals(DiditSdkState.Idle, state)
    }

    @Test
    fun userOutOfRetriesIsRetryBlocked() {
        // Two declined sessions under this vendor data use up wf-retry's retries.
        val declined = List(2) { createSession("wf-retry", "user-blocked").also { StandIn.server.markDeclined(it) } }
        startWorkflow("wf-retry", "user-blocked")
        // The start ends Idle, with no UI, and reports the last declined session as RetryBlocked.
        settle(DiditSdkState.Idle)
        val blocked = SessionData(declined.last().id, VerificationStatus.DECLINED)
        assertEquals(listOf(VerificationResult.Failed(VerificationError.RetryBlocked, blocked)), results)
    }

    @Test
    fun cancelReportsTheSession() {
        startWorkflow("wf-liveness", "user-cancel")
        settle(DiditSdkState.Ready)
        val id = DiditSdk.sessionId!!
        DiditSdk.cancelVerification()
        // Cancelling reports the open session as PENDING and clears the token.
        assertEquals(listOf(VerificationResult.Cancelled(SessionData(id, VerificationStatus.PENDING))), results)
        assertEquals(DiditSdkState.Idle, state)
        assertNull(DiditSdk.sessionToken)
    }

    /** Out of retries but with a session still open on this device: can_retry is false, the status is not terminal. */
    @Test
    fun retryBlockNeedsTerminalStatus() {
        startWorkflow("wf-retry", "user-open")
        settle(DiditSdkState.Ready)
        val open = DiditSdk.sessionId
        // The declines are added after a session is already open for this user.
        repeat(2) { StandIn.server.markDeclined(createSession("wf-retry", "user-open")) }
        startWorkflow("wf-retry", "user-open")
        settle(DiditSdkState.Ready)
        // The second start resumes the open session instead of reporting a block.
        assertEquals(open, DiditSdk.sessionId)
        assertEquals(emptyList<VerificationResult>(), results)
    }

    /** A failed creation shows detail, else message, else error of a JSON body, else code and body. */
    @Test
    fun createSessionErrorBodyGivesTheMessage() {
        // Each pair is a 502 body and the error message it should give; a body that is not JSON
        // falls back to the status code and raw body.
        val answers = listOf(
            """{"error":"e","message":"m","detail":"d"}""" to "d",
            """{"error":"e","message":"m"}""" to "m",
            """{"error":"e"}""" to "e",
            "<html>Bad gateway</html>" to "Failed to create session (502): <html>Bad gateway</html>",
        )
        for ((body, expected) in answers) {
            // The POST route is answered with a 502 carrying this body, so creation fails every
            // time.
            StandIn.server.route("POST", "/v1/session/unilink/wf-gateway/") { MockResponse().setResponseCode(502).setBody(body) }
            startWorkflow("wf-gateway")
            settle(DiditSdkState.Error(expected))
            // Returns the SDK to Idle so the next pass can start again.
            DiditSdk.dismissError()
        }
    }
}
