package flow

import android.content.Intent
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import local.stub.server.VerificationServer
import local.stub.server.installPoaEndpoints
import me.didit.sdk.features.document.upload.UploadStatusState
import me.didit.sdk.features.poa.PoaUploadManager
import me.didit.sdk.models.session.POADocumentType
import me.didit.sdk.models.session.SessionCurrentStep
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.Flow
import testing.StandIn
import testing.TestFiles
import testing.answerPicker
import testing.pdfFile
import testing.pngFile
import testing.startFlow

@RunWith(RobolectricTestRunner::class)
class ProofOfAddressTest {
    @After
    fun close() = testing.closeFlows()

    /**
     * Today's date moved back by whole months. Fourteen months is past Spain's 12-month limit, and
     * one month is inside it.
     */
    private fun monthsAgo(months: Int): Calendar = Calendar.getInstance().apply { add(Calendar.MONTH, -months) }

    private fun Flow.openUploadScreen() {
        click("Continue")
        // Waits until the upload screen shows before the caller goes on.
        waitFor("Upload proof of address")
    }

    /** Opens the upload card's picker dialog and picks [label]'s picker, answered with [name]. */
    private fun Flow.pick(label: String, name: String, type: String, bytes: ByteArray): Intent {
        click("Upload document")
        waitFor("Upload from")
        click(label)
        // Returns the intent the screen started for the picker, so a caller can check its action
        // and MIME types.
        return answerPicker(TestFiles.put(name, type, bytes))
    }

    @Test
    fun selectionShowsCountryLanguagesAndValidityThenUpload() {
        val flow = startFlow("wf-poa")
        flow.click("Continue")
        flow.waitFor("Choose the type of document you will upload.")
        // The expected country is preselected; four languages: three named, the rest behind the link.
        listOf("Spain", "Language German, English, Spanish,...", "Utility bill", "Bank statement").forEach { assertTrue(flow.text(), it in flow.text()) }
        flow.click("See all languages")
        flow.waitFor("Accepted languages")
        assertTrue(flow.text(), "Italian" in flow.text())
        assertFalse(flow.text(), "French" in flow.text())
        // The back press closes the languages sheet; closing is not immediate, so the test pumps
        // until its title is gone.
        flow.activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(testing.pumpUntil { "Accepted languages" !in flow.text() })

        flow.click("Government-issued document")
        // Each document type shows its own validity text: one year for a government-issued
        // document, three months for a utility bill.
        flow.waitFor("The document must be issued within the last 1 years.")
        flow.click("Utility bill")
        flow.waitFor("The document must be issued within the last 3 months. See accepted documents")

        flow.click("Continue")
        flow.waitFor("Upload proof of address")
        // The chosen country and type are carried over to the upload screen.
        assertTrue(flow.text(), "Spain" in flow.text() && "Utility bill" in flow.text())

        // One country with one document: the selection is skipped.
        val single = startFlow("wf-poa-single")
        single.click("Continue")
        single.waitFor("Upload proof of address")
        assertTrue(single.text(), "United Kingdom" in single.text() && "Utility bill" in single.text())
    }

    @Test
    fun uploadScreenPicksFilesWithinTheirLimits() {
        val flow = startFlow("wf-poa-single")
        flow.openUploadScreen()
        // A PNG 299 pixels wide is refused as too small, while the 800×600 one further down is
        // accepted.
        val files = flow.pick("Browse files", "small.png", "image/png", pngFile(299, 600))
        // "Browse files" opens the system document picker, limited to these five MIME types.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, files.action)
        assertArrayEquals(
            arrayOf("image/jpeg", "image/png", "image/webp", "image/tiff", "application/pdf"),
            files.getStringArrayExtra(Intent.EXTRA_MIME_TYPES),
        )
        flow.waitFor("The image is too small. Please use a higher-resolution image.")
        flow.click("OK")
        // "%PDF-1.4\n" is 9 bytes, plus 15 MiB minus 8 gives 15,728,641 bytes, one byte over 15
        // MB.
        flow.pick("Browse files", "big.pdf", "application/pdf", "%PDF-1.4\n".toByteArray() + ByteArray(15 * 1024 * 1024 - 8))
        flow.waitFor("The file is too large. The maximum size is 15 MB.")
        flow.click("OK")

        val photos = flow.pick("Photo library", "bill.png", "image/png", pngFile(800, 600))
        // "Photo library" uses GET_CONTENT limited to images.
        assertEquals(Intent.ACTION_GET_CONTENT, photos.action)
        assertEquals("image/*", photos.type)
        flow.click("Confirm")
        flow.waitFor("Verification approved")
        assertEquals(VerificationServer.APPROVED, flow.session.status)
    }

    @Test
    fun uploadMovesSessionOnOrShowsExpiry() {
        val flow = startFlow("wf-poa")
        flow.click("Continue")
        flow.waitFor("Choose the type of document you will upload.")
        flow.openUploadScreen()
        flow.pick("Browse files", "old.pdf", "application/pdf", pdfFile(listOf("Electricity bill"), created = monthsAgo(14)))
        flow.click("Confirm")
        // Spain's documents allow at most 12 months.
        flow.waitFor("This document is too old. Please upload one issued in the last 12 months.")
        // After an expiry refusal the session stays at the proof-of-address step, so another file
        // can be sent.
        assertEquals("PROOF_OF_ADDRESS", flow.session.currentStep)
        // "Try again" returns to the upload card, where a new file can be picked.
        flow.click("Try again")
        flow.pick("Browse files", "new.pdf", "application/pdf", pdfFile(listOf("Electricity bill"), created = monthsAgo(1)))
        flow.click("Confirm")
        flow.waitFor("Verification approved")
        assertEquals(VerificationServer.APPROVED, flow.session.status)
    }

    @Test
    fun lockedPdfAsksForItsPasswordUntilRight() {
        val flow = startFlow("wf-poa-single")
        flow.openUploadScreen()
        // The lock is found on picking, before anything is sent.
        flow.pick("Browse files", "locked.pdf", "application/pdf", pdfFile(listOf("Water bill"), password = "s3cret"))
        flow.waitFor("This PDF is password protected.")
        flow.type("wrong")
        flow.click("Unlock")
        // The wrong password is only found out after Confirm sends the file.
        flow.click("Confirm")
        flow.waitFor("Incorrect password. Please try again.")
        flow.type("s3cret")
        // After the right password, Unlock alone completes the upload.
        flow.click("Unlock")
        flow.waitFor("Verification approved")
    }

    /** The manager's answers to refusals: an expiry's months, password prompts for PDFs only, access, a server error after the session moved on. */
    @Test
    fun uploadRefusalsMapToTheirMessages() {
        val flow = startFlow("wf-poa")
        // The manager is built directly on the activity, with the country and type set the way the
        // selection screen would set them.
        val manager = PoaUploadManager(flow.activity)
        manager.selectedCountryCode = "ESP"
        manager.selectedDocumentType = POADocumentType.BANK_STATEMENT
        val answers = ArrayDeque<MockResponse>()
        // Each OCR upload takes the next queued answer. removeFirst throws when the queue is
        // empty, so every upload needs an answer queued first.
        StandIn.server.route("POST", "/v2/poa/ocr/") { answers.removeFirst() }
        fun answer(code: Int, detail: String) = answers.add(VerificationServer.detail(code, detail))
        fun upload(mimeType: String): UploadStatusState {
            // Blocks until the suspending upload returns, then reads the state it left behind.
            runBlocking { manager.uploadDocument(byteArrayOf(1, 2, 3), mimeType) }
            return manager.uploadStatus.value
        }
        try {
            // Without max_age_months the selected document's configured age is shown.
            answer(400, "POA_DOCUMENT_EXPIRED")
            assertEquals(UploadStatusState.Error("This document is too old. Please upload one issued in the last 3 months."), upload("image/jpeg"))
            val encrypted = "The PDF is encrypted. Please upload a decrypted PDF or a photo instead."
            answer(400, encrypted)
            // For an image, the server's encrypted-PDF message is shown as it is, and no password
            // is asked for.
            assertEquals(UploadStatusState.Error(encrypted), upload("image/jpeg"))
            assertFalse(manager.needsPassword.value)
            answer(400, encrypted)
            // The same refusal for a PDF leaves the status Idle and asks for a password instead; a
            // first prompt is not marked as an incorrect password.
            assertEquals(UploadStatusState.Idle, upload("application/pdf"))
            assertTrue(manager.needsPassword.value)
            assertFalse(manager.isIncorrectPassword.value)
            answer(403, "Invalid session token.")
            // A 403 is turned into the restart message, whatever its detail says.
            assertEquals(UploadStatusState.Error("Your session is no longer valid. Please restart the verification."), upload("image/jpeg"))
            // A server error may come after the document was taken: the step the session is at decides.
            StandIn.server.advance(flow.session)
            answer(502, "Bad gateway")
            // The session has already moved on, so a 502 yields Advanced to the session's current
            // step, FINISHED, instead of an error.
            assertEquals(UploadStatusState.Advanced(SessionCurrentStep.FINISHED), upload("image/jpeg"))
        } finally {
            // Runs in finally, so the queue-backed route does not outlast this test even when a
            // check fails.
            StandIn.server.installPoaEndpoints()
        }
    }
}
