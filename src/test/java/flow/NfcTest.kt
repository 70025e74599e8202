package flow

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import local.stub.chip.PassportChip
import net.sf.scuba.data.Gender
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.jmrtd.lds.icao.MRZInfo
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import testing.Flow
import testing.ShadowChipIsoDep
import testing.StandIn
import testing.nfcHardware
import testing.presentChip
import testing.startFlow

/**
 * The shadow stands in for IsoDep, so a presented chip answers the app's reads.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowChipIsoDep::class])
class NfcTest {
    /**
     * The scanning sheet's waves never stop: with the choreographer paused, a frame comes when the
     * pumped clock reaches it instead of at once, so pumping the looper ends.
     */
    @Before
    fun pauseFrames() = ShadowChoreographer.setPaused(true)

    @After
    fun close() {
        ShadowChipIsoDep.held = null
        StandIn.server.failing.clear()
        testing.closeFlows()
    }

    /**
     * Birth and expiry are in the MRZ's YYMMDD form; the document number, birth and expiry also
     * make up the key this session seeds.
     */
    private val passport = MRZInfo("P", "ESP", "GARCIA LOPEZ", "ANA MARIA", "PAB123456", "ESP", "900115", Gender.FEMALE, "310630", "")
    /**
     * Lazy, so the chip is issued on first use in each test, with one 90×120 face and one 60×20
     * signature image.
     */
    private val chip by lazy { PassportChip.issue(passport, jpeg(90, 120), signature = jpeg(60, 20), fullName = "GARCIA LOPEZ<<ANA MARIA") }

    /** A small JPEG of [w]×[h] pixels. */
    private fun jpeg(w: Int, h: Int): ByteArray =
        ByteArrayOutputStream().also { ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()

    /** The MRZ key the document step leaves in the session: number, birth and expiry dates, each with its check digit. */
    private fun mrzKey(mrz: MRZInfo) = listOf(mrz.documentNumber, mrz.dateOfBirth, mrz.dateOfExpiry).joinToString("") { it + MRZInfo.checkDigit(it) }

    /** A session of [workflow] whose document step left [mrzKey], opened as a host opens one by token. */
    private fun startNfc(workflow: String, mrzKey: String? = mrzKey(passport)): Flow {
        val request = Request.Builder().url("${StandIn.server.baseUrl}/v1/session/unilink/$workflow/")
            .post("{}".toRequestBody("application/json".toMediaType())).build()
        // The token comes from the response's session_token field.
        val token = OkHttpClient().newCall(request).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject["session_token"].asString }
        // With a null key nothing is seeded, which is how the missing-key case is set up.
        mrzKey?.let { StandIn.server.setData(StandIn.server.sessionForToken(token)!!, "mrz_key", JsonPrimitive(it)) }
        return startFlow(token = token).also {
            it.waitFor("Continue")
            it.click("Continue")
            it.waitFor("Scan your document's chip")
        }
    }

    /**
     * getValue throws if the server recorded no NFC check.
     */
    private val Flow.nfcCheck: JsonObject get() = session.checks.getValue("NFC").details

    @Test
    fun introOpensScanningSheetAndCancelClosesIt() {
        val adapter = nfcHardware()
        val flow = startNfc("wf-nfc-chip")
        assertTrue(flow.text(), "Remove your phone case" in flow.text())
        flow.click("Start scanning")
        flow.waitFor("Ready to scan")
        // Reader mode is on only while the scanning sheet is open.
        assertTrue(shadowOf(adapter).isInReaderMode)
        flow.click("Cancel")
        flow.waitFor("Scanning was cancelled.")
        assertFalse(flow.text(), "Ready to scan" in flow.text())
        assertFalse(shadowOf(adapter).isInReaderMode)
    }

    @Test
    fun chipIsReadAndUploadedAndSessionMovesOn() {
        nfcHardware()
        val flow = startNfc("wf-nfc-chip")
        flow.click("Start scanning")
        flow.waitFor("Ready to scan")
        presentChip(chip)
        flow.waitFor("Verify your email")
        assertEquals("EMAIL_VERIFICATION", flow.session.currentStep)
        val read = flow.nfcCheck
        assertEquals("PAB123456", read["document_number"].asString)
        assertEquals("ANA MARIA", read["secondary_identifier"].asString)
        assertEquals("GARCIA LOPEZ<<ANA MARIA", read["name_of_holder"].asString)
        // Counts match the one face and one signature image the chip was issued with.
        assertEquals(1, read["face_images"].asInt)
        assertEquals(1, read["signature_images"].asInt)
        // Compared as JSON text, so the order of the data groups matters too.
        assertEquals("[\"DG1\",\"DG11\",\"DG2\",\"DG7\"]", read["data_groups"].toString())
        assertTrue(read["sod_verified"].asBoolean)
    }

    @Test
    fun readErrorShowsItsMessageAndTryAgainReadsAgain() {
        nfcHardware()
        val flow = startNfc("wf-nfc-chip")
        flow.click("Start scanning")
        flow.waitFor("Ready to scan")
        // Another passport: its chip refuses the keys of this session's document.
        val other = MRZInfo("P", "ESP", "PEREZ", "LUIS", "PXC987654", "ESP", "851203", Gender.MALE, "290101", "")
        presentChip(PassportChip.issue(other, jpeg(90, 120)))
        flow.waitFor("Could not access the chip. Check that your document details are correct.")
        // This workflow offers no Skip after a read error.
        assertFalse("Skip" in flow.text())
        flow.click("Try again")
        flow.waitFor("Ready to scan")
        presentChip(chip)
        flow.waitFor("Verify your email")
    }

    @Test
    fun noNfcOrUserSkipSkipsTheStep() {
        // No nfcHardware call here, so the step sees no NFC; this workflow allows skipping, so it
        // skips at once.
        val flow = startFlow("wf-nfc")
        flow.waitFor("Continue")
        flow.click("Continue")
        // The unavailable screen skips at once.
        flow.waitFor("Verification approved")
        assertTrue(flow.nfcCheck["skipped"].asBoolean)

        nfcHardware()
        val skipping = startNfc("wf-nfc")
        skipping.click("Start scanning")
        skipping.waitFor("Ready to scan")
        skipping.click("Cancel")
        skipping.click("Skip")
        skipping.waitFor("Verification approved")
        assertTrue(skipping.nfcCheck["skipped"].asBoolean)
    }

    /** The unavailable screen: Skip after a failed automatic skip sends it again; without allowNfcSkip there is no Skip. */
    @Test
    fun unavailableScreenSkipRules() {
        // Makes the automatic skip fail, so the unavailable screen shows the server's message and
        // a Skip that sends again.
        StandIn.server.failing["/v1/kyc/epassport/skip/"] = 503
        val flow = startFlow("wf-nfc")
        flow.waitFor("Continue")
        flow.click("Continue")
        flow.waitFor("Service unavailable.")
        StandIn.server.failing.clear()
        flow.click("Skip")
        flow.waitFor("Verification approved")

        val noSkip = startFlow("wf-nfc-chip")
        noSkip.waitFor("Continue")
        noSkip.click("Continue")
        noSkip.waitFor("NFC not available")
        assertFalse(noSkip.text(), "Skip" in noSkip.text())
        // Without skipping allowed, the step stays put.
        assertEquals("NFC", noSkip.session.currentStep)
    }

    /** Errors before and after the read: NFC switched off, no MRZ key, an upload the server refuses. */
    @Test
    fun readerAndUploadErrorsShowTheirMessages() {
        // NFC hardware is present but switched off.
        nfcHardware(enabled = false)
        val off = startNfc("wf-nfc")
        off.click("Start scanning")
        off.waitFor("NFC is turned off. Turn it on in Settings to continue.")
        assertTrue(off.text(), "Turn on NFC" in off.text())

        nfcHardware()
        val noKey = startNfc("wf-nfc-chip", mrzKey = null)
        noKey.click("Start scanning")
        noKey.waitFor("The document details needed to read the chip are missing.")

        val refused = startNfc("wf-nfc-chip")
        // Set after opening but before scanning, so the chip read succeeds and only its upload is
        // refused.
        StandIn.server.failing["/v1/kyc/epassport/"] = 503
        refused.click("Start scanning")
        presentChip(chip)
        refused.waitFor("Service unavailable.")
        StandIn.server.failing.clear()
        refused.click("Try again")
        presentChip(chip)
        refused.waitFor("Verify your email")
    }
}
