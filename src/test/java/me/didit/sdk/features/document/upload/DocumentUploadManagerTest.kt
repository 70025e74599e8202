package me.didit.sdk.features.document.upload

import flow.cardPicture
import flow.encryptedPdf
import flow.jpeg
import kotlinx.coroutines.runBlocking
import me.didit.sdk.DiditSdk
import me.didit.sdk.DiditSdkState
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.session.ImageCaptureMethod
import me.didit.sdk.models.session.SessionCurrentStep
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.StandIn
import testing.pumpUntil

/** What the document upload makes of the server's answers (stand-in server, workflow wf-ocr-upload: Spanish ID cards). */
@RunWith(RobolectricTestRunner::class)
class DocumentUploadManagerTest {
    private lateinit var manager: DocumentUploadManager
    /**
     * A getter, so each use fetches the session for whatever token the SDK holds at that moment;
     * the !! fails the test when the server has no session for it.
     */
    private val session get() = StandIn.server.sessionForToken(DiditSdk.sessionToken)!!
    /**
     * One JPEG of a 640 x 420 card picture, built per test instance and used by every upload that
     * gives no data of its own.
     */
    private val photo = jpeg(cardPicture(640, 420))

    @Before
    fun start() {
        StandIn.initializeSdk()
        DiditSdk.startVerification(workflowId = "wf-ocr-upload", onResult = {})
        // The result of pumpUntil is asserted, so a start that never reaches Ready fails here
        // rather than somewhere in the test body.
        assertTrue(pumpUntil { DiditSdk.state.value == DiditSdkState.Ready })
        manager = DocumentUploadManager(RuntimeEnvironment.getApplication())
    }

    @After
    fun end() {
        // Clearing here keeps a test that stops midway from leaving forced errors behind for the
        // next test.
        StandIn.server.failing.clear()
        DiditSdk.cancelVerification()
    }

    /**
     * Country is fixed to ESP and the capture method to UPLOAD; runBlocking makes each call finish
     * before the assertions read the flows.
     */
    private fun upload(data: ByteArray = photo, mime: String = "image/jpeg", type: DocumentType = DocumentType.ID_CARD, isBack: Boolean = false) =
        runBlocking { manager.uploadDocument(data, mime, type, "ESP", ImageCaptureMethod.UPLOAD, isBack) }

    @Test
    fun unsupportedDocumentShowsItsMessage() {
        upload(type = DocumentType.PASSPORT)
        // The cast fails the test if the status is any other state; ES is the two-letter form of
        // the ESP sent, and the step stays at OCR, so a refused type does not move the session.
        val status = manager.uploadStatus.value as UploadStatusState.DocumentNotAllowedError
        assertEquals("Passport from Spain is not supported.", status.message)
        assertEquals("ES", status.countryCode)
        assertEquals("OCR", session.currentStep)
    }

    @Test
    fun pdfPasswordIsAskedThenRejectedThenAccepted() {
        upload(encryptedPdf("1234"), "application/pdf")
        // An encrypted PDF with no password leaves the status Idle and raises needsPassword
        // instead of reporting an error.
        assertEquals(UploadStatusState.Idle, manager.uploadStatus.value)
        assertTrue(manager.needsPassword.value)
        assertFalse(manager.isIncorrectPassword.value)
        // A wrong password keeps the prompt up and sets isIncorrectPassword; the right one then
        // gets the front through, and the server asks for the back.
        runBlocking { manager.retryWithPassword("4321") }
        assertTrue(manager.needsPassword.value)
        assertTrue(manager.isIncorrectPassword.value)
        runBlocking { manager.retryWithPassword("1234") }
        assertEquals(UploadStatusState.NeedBack, manager.uploadStatus.value)
        assertEquals("OCR_BACK", session.currentStep)
    }

    @Test
    fun retryAfterALostAnswerSendsThePasswordLastEntered() {
        upload(encryptedPdf("1234"), "application/pdf")
        // The 502 loses the answer to the password retry, so the plain retry() below has to send
        // the password last entered for the PDF to open.
        StandIn.server.failing["/v1/kyc/ocr/"] = 502
        runBlocking { manager.retryWithPassword("1234") }
        StandIn.server.failing.clear()
        runBlocking { manager.retry() }
        assertEquals(UploadStatusState.NeedBack, manager.uploadStatus.value)
    }

    @Test
    fun serverErrorFollowsTheStepTheServerIsAt() {
        StandIn.server.failing["/v1/kyc/ocr/"] = 502
        upload()
        // Checked with contains, since the message may hold more text around the server's.
        assertTrue((manager.uploadStatus.value as UploadStatusState.Error).message.contains("Service unavailable."))
        // The server took the front before its answer was lost: the step read back says so.
        StandIn.server.moveTo(session, "OCR_BACK")
        upload()
        assertEquals(UploadStatusState.NeedBack, manager.uploadStatus.value)
        // advance moves the session past OCR_BACK, so the back upload ends at the workflow's next
        // step, EMAIL.
        StandIn.server.advance(session)
        upload(isBack = true)
        assertEquals(UploadStatusState.Advanced(SessionCurrentStep.EMAIL), manager.uploadStatus.value)
    }

    @Test
    fun backAnsweredWithBackStillDueIsTheWrongSide() {
        // The session still waits for a front: this picture is taken as one, and the back is asked for again.
        upload(isBack = true)
        assertEquals(UploadStatusState.Error("Wrong side detected. Please scan the other side of your document."), manager.uploadStatus.value)
    }
}
