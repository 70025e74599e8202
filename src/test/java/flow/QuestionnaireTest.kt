package flow

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.google.gson.JsonParser
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import local.stub.server.VerificationServer
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.Flow
import testing.StandIn
import testing.pumpUntil
import testing.startFlow

/** The questionnaire step: sections and branching, every input kind, files, and the submit. */
@RunWith(RobolectricTestRunner::class)
class QuestionnaireTest {
    @After
    fun close() = testing.closeFlows()

    /** FileProvider keeps each authority's roots in a static cache; each test has its own cache directory. */
    @Before
    fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

    private fun Flow.moved() = pumpUntil { session.currentStep != "QUESTIONNAIRE" }

    private fun Flow.recorded(key: String) = session.data.get(key)

    /** Answers the picker or camera the screen opened, as that app would: [write] fills the camera's output first. */
    private fun Flow.answer(data: Uri? = null, write: ByteArray? = null) {
        val shadow = shadowOf(activity)
        val started = shadow.nextStartedActivityForResult ?: error("nothing started for a result")
        write?.let { bytes ->
            val output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            activity.contentResolver.openOutputStream(output)!!.use { it.write(bytes) }
        }
        shadow.receiveResult(started.intent, Activity.RESULT_OK, data?.let { Intent().setData(it) })
        repeat(3) { example.host.pumpMainLooper() }
    }

    /** A file of the app's cache shared through the SDK's FileProvider, as a picker hands it back. */
    private fun Flow.shared(name: String, bytes: ByteArray): Uri {
        val file = File(activity.cacheDir, name).apply { writeBytes(bytes) }
        return FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
    }

    private fun png(): ByteArray = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    private fun pdf(encrypted: Boolean) = ("%PDF-1.4\n1 0 obj << /Type /Catalog >> endobj\ntrailer << /Root 1 0 R" +
        (if (encrypted) " /Encrypt 2 0 R" else "") + " >>\n%%EOF\n").toByteArray()

    @Test
    fun sectionsFollowTheAnswersAndNextMarksWhatIsMissing() {
        val flow = startFlow("wf-questionnaire-graph")
        flow.click("Continue")
        flow.waitFor("Your account")
        // Until the branching question has its answer, no later section is reachable.
        flow.click("Submit")
        flow.waitFor("Why are you opening the account? is required.")
        flow.click("Select an option")
        flow.click("Business")
        flow.click("Next")
        flow.waitFor("Your company")
        flow.type("25", "Enter a number")
        flow.type("Acme S.L.", "Registered name")
        // More than ten employees make the VAT number required (required_if on the employees node).
        assertTrue(flow.text(), "VAT NUMBER *" in flow.text())
        flow.click("Next")
        flow.waitFor("VAT number is required.")
        flow.type("ESB12345678", "Your answer")
        flow.click("Next")
        flow.waitFor("I confirm")
        // Back to the first section: savings skips the company section.
        flow.click("Back")
        flow.click("Back")
        flow.click("Business")
        flow.click("Savings")
        flow.click("Next")
        flow.waitFor("Confirmation")
        assertFalse(flow.text(), "Your company" in flow.text())
        flow.clickBeside("I confirm *")
        flow.click("Submit")
        assertTrue(flow.moved())
        assertEquals(VerificationServer.APPROVED, flow.session.status)
        assertEquals(JsonParser.parseString("""{"value":"savings"}"""), flow.recorded("questionnaire_answers")!!.asJsonObject["9b1f0c2e-1"])
    }

    @Test
    fun everyInputKindReachesTheServer() {
        val flow = startFlow("wf-questionnaire")
        flow.click("Continue")
        flow.click("Employed")
        flow.type("Acme Widgets", "Company Ltd.")
        flow.click("Select an option")
        flow.click("Another industry")
        flow.type("Logistics", "Add details")
        flow.type("52000", "Enter a number")
        flow.click("Salary")
        flow.click("Other source")
        flow.type("Rent", "Please provide details")
        flow.click("Next")

        flow.waitFor("How can we reach you?")
        listOf("Only about this verification.", "Use the e-mail address and phone you use every day.", "Where you live")
            .forEach { assertTrue(flow.text(), it in flow.text()) }
        flow.type("ana@example.com", "name@example.com")
        flow.type("2015550123", "Phone number")
        flow.click("Select a time")
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(9, 30) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        flow.click("Select a date")
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(1990, 4, 17) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        flow.type("Calle Mayor 1", "Street address")
        flow.type("Madrid", "City")
        flow.type("Madrid", "State / Province")
        flow.type("28013", "Postal code")
        // The address's country comes last on the page, then the nationality's. (Under Robolectric a
        // dialog's lazy list shows no rows after a change, so these are picked from the first rows.)
        for (country in listOf("Albania", "Algeria")) {
            flow.click("Select a country")
            flow.waitFor(country)
            flow.click(country)
        }
        flow.click("Next")

        flow.waitFor("Documents")
        flow.type("Nothing else", "Write your answer")
        // The consent's link shows as its text.
        flow.clickBeside("I confirm the answers are true and accept the privacy notice *")
        flow.click("Submit")
        assertTrue(flow.text(), flow.moved())
        val expected = JsonParser.parseString("""{
            "q1": {"value": "employed"}, "q2": {"value": "Acme Widgets"}, "q6": {"value": "other_industry", "text": "Logistics"},
            "q3": {"value": 52000}, "q7": {"value": ["salary", "other_source"], "text": "Rent"}, "q10": {"value": "ana@example.com"},
            "q11": {"value": {"countryCode": "US", "callingCode": "1", "number": "2015550123"}}, "q12": {"value": "09:30"},
            "q15": {"value": "1990-05-17"}, "q16": {"value": "DZA"},
            "q17": {"value": {"street": "Calle Mayor 1", "streetExtraInfo": "", "city": "Madrid", "state": "Madrid", "postalCode": "28013", "country": "ALB"}},
            "q19": {"value": "Nothing else"}, "q5": {"value": true}}""")
        assertEquals(expected, flow.recorded("questionnaire_answers"))
    }

    @Test
    fun filesComeFromCameraGalleryAndDocumentsUpToMaxFiles() {
        val flow = startFlow("wf-questionnaire-files")
        flow.click("Continue")
        flow.click("Add an image")
        flow.click("Take a photo")
        flow.answer(write = png())
        flow.waitFor(".jpg")
        flow.click("Add an image")
        flow.click("Choose from gallery")
        val gallery = flow.shared("payslip.png", png())
        flow.answer(gallery)
        flow.waitFor("payslip.png")
        // Two images are this question's maxFiles: its add area is gone.
        assertFalse(flow.text(), "Add an image" in flow.text())

        flow.click("Add a file")
        flow.click("Choose a document")
        flow.answer(flow.shared("statement.pdf", pdf(encrypted = true)))
        flow.waitFor("Password required")
        flow.type("s3cret", "Password")
        flow.click("OK")
        flow.waitFor("statement.pdf")
        flow.click("Submit")
        assertTrue(flow.text(), flow.moved())
        val files = flow.recorded("questionnaire_files")!!.asJsonArray.map { it.asJsonObject }
        assertEquals(listOf("f1" to "image/jpeg", "f1" to "image/jpeg", "f2" to "application/pdf"),
            files.map { it["question"].asString to it["content_type"].asString })
        assertEquals("payslip.png", files[0]["name"].asString)
        assertEquals("s3cret", files[2]["password"].asString)
        // Images are re-encoded: what the server got is not the picked file.
        assertFalse(files[0]["sha256"].asString == VerificationServer.sha256(png()))
    }

    @Test
    fun serverFieldErrorMarksItsQuestion() {
        val flow = startFlow("wf-questionnaire-files")
        flow.click("Continue")
        // The document picker may hand back any file; the server takes only images for an image question.
        flow.click("Add an image")
        flow.click("Choose a document")
        flow.answer(flow.shared("scan.pdf", pdf(encrypted = false)))
        flow.click("Add a file")
        flow.click("Choose a document")
        flow.answer(flow.shared("statement.pdf", pdf(encrypted = false)))
        flow.waitFor("statement.pdf")
        flow.click("Submit")
        flow.waitFor("Only images are accepted.")
        assertEquals("QUESTIONNAIRE", flow.session.currentStep)

        flow.clickBeside("scan.pdf")
        flow.waitFor("Add an image")
        // The question's mark goes once it is answered again.
        assertFalse(flow.text(), "Only images are accepted." in flow.text())
        flow.click("Add an image")
        flow.click("Choose from gallery")
        flow.answer(flow.shared("payslip.png", png()))
        flow.click("Submit")
        assertTrue(flow.text(), flow.moved())
    }
}
