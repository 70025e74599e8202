/*
 * Drives the verification activity screen by screen through Flow helpers, started from workflows
 * on StandIn.server, and checks the text each step shows. Tests move the session on by having the
 * server advance it and feeding the server's answer to the flow's coordinator, the route a step
 * view takes, so server state and screen stay in step. A flow's result is set once the user
 * completes or exits, and closeFlows runs after each test.
 */
package flow

import com.google.gson.Gson
import com.google.gson.JsonObject
import local.stub.server.VerificationServer.Companion.obj
import me.didit.sdk.Configuration
import me.didit.sdk.VerificationResult
import me.didit.sdk.VerificationStatus
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionCurrentStep
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.Flow
import testing.StandIn
import testing.startFlow

@RunWith(RobolectricTestRunner::class)
class VerificationFlowTest {
    @org.junit.After
    fun close() = testing.closeFlows()

    /** The server moves the session on and the current step reports the answer, as a step view does. */
    private fun Flow.serverMoves(answer: JsonObject) {
        // Parses the server's JSON into NextStepResponse with Gson, so the coordinator receives
        // the same model a network answer would give.
        coordinator.handleStepResponse(Gson().fromJson(answer, NextStepResponse::class.java))
    }

    @Test
    fun startScreenListsVisibleStepsAndContinueOpensFirstStep() {
        val flow = startFlow("wf-hidden")
        flow.waitFor("Continue")
        val start = flow.text()
        // IP_ANALYSIS, AML and DATABASE_VALIDATION are left out; FACE and EMAIL show as their features.
        listOf("ID verification", "Face verification", "Email verification").forEach { assertTrue(start, it in start) }
        listOf("IP_ANALYSIS", "AML", "DATABASE").forEach { assertFalse(start, it in start) }
        // Continue opens the first visible step, the document upload.
        flow.click("Continue")
        flow.waitFor("Upload the front of your document")
    }

    @Test
    fun transitionBeforeSecondDocumentAndResubmitInfo() {
        val flow = startFlow("wf-ocr")
        flow.click("Continue")
        flow.waitFor("Select your document")
        // The server asks for another document once the first is done.
        flow.serverMoves(StandIn.server.moveTo(flow.session, "OCR"))
        // Moving on to another document shows a transition screen before the second ID step.
        flow.waitFor("2nd step: ID verification")
        flow.click("Continue")
        flow.waitFor("Select your document")

        // Second part: the same session, reopened after resubmit reasons are set, shows the
        // action-needed screen first.
        val session = flow.session
        StandIn.server.setData(session, "resubmit_reasons", obj("OCR" to obj("feature" to "OCR", "reason" to "DOCUMENT_EXPIRED")))
        // Started from the session's token rather than a workflow id, so the flow resumes this
        // session with its resubmit data.
        val again = startFlow(token = session.token)
        again.waitFor("Action needed")
        again.click("Continue")
        again.waitFor("Verify your identity")
    }

    @Test
    fun stepAnswersMoveToNextStepAndDoneScreenCompletes() {
        val flow = startFlow("wf-hidden")
        flow.click("Continue")
        flow.waitFor("Upload the front of your document")
        // Each advance moves the session one step on: document, face, email, then the done screen.
        flow.serverMoves(StandIn.server.advance(flow.session))
        flow.waitFor("We will take a short selfie video")
        flow.serverMoves(StandIn.server.advance(flow.session))
        flow.waitFor("Verify your email")
        flow.serverMoves(StandIn.server.advance(flow.session))
        flow.waitFor("Verification approved")
        // No result is reported until the done screen's Continue is pressed.
        assertNull(flow.result)
        flow.click("Continue")
        val completed = flow.result as VerificationResult.Completed
        assertEquals(VerificationStatus.APPROVED, completed.session.status)
        assertTrue(flow.activity.isFinishing)

        // With closeOnComplete the activity finishes and reports by itself after the last step,
        // without waiting for the done screen's Continue.
        val closing = startFlow("wf-liveness", configuration = Configuration(closeOnComplete = true))
        closing.click("Continue")
        closing.serverMoves(StandIn.server.advance(closing.session))
        assertTrue(testing.pumpUntil { closing.result != null })
        assertTrue(closing.result is VerificationResult.Completed)
        assertTrue(closing.activity.isFinishing)
    }

    @Test
    fun failingRequestShowsErrorAndRetryReloadsStep() {
        val flow = startFlow("wf-liveness")
        flow.click("Continue")
        // A step reports a next step this SDK does not know.
        flow.coordinator.handleStepComplete(SessionCurrentStep.UNKNOWN)
        flow.waitFor("Something went wrong")
        // With the current-step endpoint answering 503, the retry fails again, now as a connection
        // error.
        StandIn.server.failing["/v1/session/current-step/"] = 503
        flow.click("Try Again")
        flow.waitFor("Connection Error")
        // Once the failure is cleared, the next retry reloads the current step, which in this
        // workflow is the face step.
        StandIn.server.failing.clear()
        flow.click("Try Again")
        flow.waitFor("Face")
        assertFalse("Connection Error" in flow.text())
    }

    @Test
    fun closeAndBackAskBeforeCancelling() {
        val flow = startFlow("wf-liveness")
        flow.waitFor("Continue")
        // Back and the Close button both ask before cancelling; Stay dismisses the dialog without
        // a result.
        flow.activity.onBackPressedDispatcher.onBackPressed()
        flow.waitFor("Exit verification?")
        flow.click("Stay")
        assertFalse("Exit verification?" in flow.text())
        flow.click("Close")
        flow.waitFor("Exit verification?")
        flow.click("Exit")
        // Exit reports Cancelled with the session attached and finishes the activity.
        val cancelled = flow.result as VerificationResult.Cancelled
        assertEquals(flow.activity.isFinishing, true)
        assertTrue(cancelled.session != null)
    }

    @Test
    fun everyStepOpensItsView() {
        // Without camera or NFC hardware, a feature's own first or unavailable screen proves its view opened.
        val firstScreens = mapOf(
            "wf-ocr" to "Select your document", "wf-liveness" to "We will take a short selfie video",
            "wf-nfc-chip" to "NFC not available", "wf-phone" to "Verify your phone number", "wf-email" to "Verify your email",
            "wf-poa" to "Proof of address", "wf-document-ai" to "Upload your documents",
            "wf-questionnaire" to "WHAT IS YOUR OCCUPATION?",
        )
        // Each workflow opens its own flow; all of them are closed after the test.
        for ((workflow, text) in firstScreens) {
            val flow = startFlow(workflow)
            flow.click("Continue")
            flow.waitFor(text)
        }
    }

    @Test
    fun backendProcessingFollowsStatusSocket() {
        // Checked on the start screen: the face step's spinner never lets the looper idle here.
        val flow = startFlow("wf-liveness")
        flow.waitFor("Continue")
        // Processing started on the server reaches the coordinator through the status socket, and
        // moving the session to LIVENESS ends it.
        StandIn.server.beginProcessing(flow.session, "FACE_MATCH")
        assertTrue(testing.pumpUntil { flow.coordinator.isBackendProcessing.value })
        StandIn.server.moveTo(flow.session, "LIVENESS")
        assertTrue(testing.pumpUntil { !flow.coordinator.isBackendProcessing.value })
    }
}
