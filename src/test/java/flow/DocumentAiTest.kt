package flow

import android.content.Intent
import kotlinx.coroutines.runBlocking
import local.stub.server.VerificationServer
import me.didit.sdk.features.documentai.DocumentAiUploadManager
import me.didit.sdk.models.session.SessionCurrentStep
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
class DocumentAiTest {
    @After
    fun close() = testing.closeFlows()

    /**
     * `take(2)` drops the net pay line, which is the field the rejection messages then name as
     * missing.
     */
    private val payslip = listOf("ACME S.L. - Payslip", "Employer: Acme S.L.", "Net pay: 2,100.00 EUR")

    private fun Flow.openStep() {
        click("Continue")
        waitFor("Upload your documents")
    }

    /** Opens the picker dialog, picks [label]'s picker answered with [name], and confirms the upload. */
    private fun Flow.upload(label: String, name: String, type: String, bytes: ByteArray): Intent {
        click("Upload document")
        waitFor("Upload from")
        click(label)
        // The intent the picker was opened with is returned, so callers can check its MIME types
        // or its action.
        val picker = answerPicker(TestFiles.put(name, type, bytes))
        click("Confirm")
        return picker
    }

    @Test
    fun documentsAndFieldsListedThenEachUploaded() {
        val flow = startFlow("wf-document-ai")
        flow.openStep()
        listOf(
            "Upload the 2 requested documents, one at a time.", "Latest payslip", "Your payslip from last month", "Tax return",
            "1 / 2", "Required now", "Fields we will read: Employer, Net pay, Period end", "PDF, JPEG, PNG",
        ).forEach { assertTrue(flow.text(), it in flow.text()) }
        val files = flow.upload("Browse files", "payslip.pdf", "application/pdf", pdfFile(payslip))
        assertArrayEquals(
            arrayOf("image/jpeg", "image/png", "image/webp", "image/tiff", "application/pdf"),
            files.getStringArrayExtra(Intent.EXTRA_MIME_TYPES),
        )
        // Once the payslip is accepted, the counter moves to the second document, whose own fields
        // are then listed.
        flow.waitFor("2 / 2")
        assertTrue(flow.text(), "Uploaded" in flow.text() && "Fields we will read: Tax year" in flow.text())
        flow.upload("Browse files", "tax.pdf", "application/pdf", pdfFile(listOf("Tax year: 2024")))
        flow.waitFor("Verification approved")
        assertEquals(VerificationServer.APPROVED, flow.session.status)
    }

    @Test
    fun rejectionShowsReasonsMissingFieldsAndRetriesLeft() {
        val flow = startFlow("wf-document-ai")
        flow.openStep()
        flow.upload("Browse files", "payslip.pdf", "application/pdf", pdfFile(payslip.take(2)))
        // Attempts count down per document: this first refusal leaves 2, and the unreadable PNG
        // below leaves 1.
        flow.waitFor("Some required details are missing: Net pay. Please upload a document that shows them. You have 2 attempts left.")
        flow.click("Try again")
        val photos = flow.upload("Photo library", "payslip.png", "image/png", pngFile(800, 600))
        assertEquals(Intent.ACTION_GET_CONTENT, photos.action)
        assertEquals("image/*", photos.type)
        flow.waitFor("We could not read this document. Please upload a clearer copy. You have 1 attempt left.")
        flow.click("Try again")
        flow.upload("Browse files", "payslip.pdf", "application/pdf", pdfFile(payslip))
        flow.waitFor("2 / 2")
        // The step is still `DOCUMENT_AI` after the payslip is accepted, since the tax return is
        // still due.
        assertEquals("DOCUMENT_AI", flow.session.currentStep)
    }

    /** Refusals without retries left, a file type the document doesn't take, and failures the session's step settles. */
    @Test
    fun uploadOutcomesWithoutClearAnswer() {
        val flow = startFlow("wf-document-ai")
        // The manager is driven without the screen. `onComplete` records the step the session
        // reports once the upload settles it.
        val manager = DocumentAiUploadManager(flow.activity)
        var completed: SessionCurrentStep? = null
        manager.onComplete = { completed = it }
        fun upload(key: String, bytes: ByteArray, mimeType: String): String? {
            // `runBlocking` waits for the suspending upload, so `rejectionMessage` holds this
            // call's outcome when it is read.
            runBlocking { manager.uploadDocument(key, bytes, mimeType) }
            return manager.rejectionMessage.value
        }
        val noNetPay = pdfFile(payslip.take(2))
        // Two refusals leave one attempt, so the third refusal's message has no attempts-left
        // sentence.
        repeat(2) { upload("payslip", noNetPay, "application/pdf") }
        assertEquals("Some required details are missing: Net pay. Please upload a document that shows them.", upload("payslip", noNetPay, "application/pdf"))
        // With the payslip's attempts spent, even a complete payslip gets the generic refusal.
        assertEquals("We could not accept this document. Please upload it again.", upload("payslip", pdfFile(payslip), "application/pdf"))
        assertEquals(
            "This file type is not supported. Please upload a photo or a PDF. You have 2 attempts left.",
            upload("tax_return", pngFile(400, 400), "image/png"),
        )

        // Every upload to this path now answers 503 until the map is cleared.
        StandIn.server.failing["/v3/document-ai/documents/"] = 503
        try {
            assertEquals("The upload failed. Please try again.", upload("tax_return", pdfFile(listOf("Tax year: 2024")), "application/pdf"))
            // A failed upload sets an error message but does not complete the step.
            assertNull(completed)
            // The session is moved on at the server while uploads still fail. The next upload then
            // clears the message and reports `FINISHED` through `onComplete`.
            StandIn.server.advance(flow.session)
            assertNull(upload("tax_return", pdfFile(listOf("Tax year: 2024")), "application/pdf"))
            assertEquals(SessionCurrentStep.FINISHED, completed)
        } finally {
            // Cleared in `finally` so a failed assertion does not leave the 503 for later tests.
            StandIn.server.failing.clear()
        }
    }
}
