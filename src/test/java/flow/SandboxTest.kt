package flow

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import local.stub.server.VerificationServer
import me.didit.sdk.DiditSdk
import me.didit.sdk.VerificationResult
import me.didit.sdk.VerificationStatus
import me.didit.sdk.features.sandbox.SandboxSampleDocuments
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.CountryDocumentsRaw
import me.didit.sdk.models.session.DocumentsAllowed
import org.junit.After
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
class SandboxTest {
    @After
    fun close() {
        // Emptied first, so a failure set by a test that stopped partway does not reach the next
        // test.
        StandIn.server.failing.clear()
        testing.closeFlows()
    }

    /**
     * Parses a server answer into a NextStepResponse and hands it to the coordinator, as if it had
     * arrived after a step.
     */
    private fun Flow.serverMoves(answer: JsonObject) =
        coordinator.handleStepResponse(Gson().fromJson(answer, NextStepResponse::class.java))

    /**
     * The scenario armed on the server for this session, or null when none is armed.
     */
    private fun Flow.armed(): String? = session.data.get("sandbox_scenario")?.asString

    @Test
    fun scenarioPickerArmsTheOutcomeTheSessionEndsWith() {
        val flow = startFlow("wf-sandbox")
        flow.waitFor("Choose a test outcome")
        flow.click("Choose a test outcome")
        flow.waitFor("Choose an outcome")
        // Triggers of the outcome's status that touch the session's features (proof of address) or none.
        flow.click("Needs review")
        flow.waitFor("Choose a trigger")
        val review = flow.text()
        // Triggers are filtered by outcome and by the session's features: review offers the
        // address-name and duplicate triggers but not watchlist or age.
        assertTrue(review, "Name differs on proof of address" in review && "Possible duplicate user" in review)
        assertFalse(review, "Possible watchlist match" in review || "Proof of address too old" in review)
        flow.click("Back")
        flow.click("Declined")
        flow.waitFor("Proof of address too old")
        // The declined list offers the address-age trigger but not phone or identity-document
        // triggers.
        assertFalse(flow.text(), "Disposable phone number" in flow.text() || "Expired document" in flow.text())
        flow.click("Proof of address too old")
        flow.waitFor("Change")
        assertEquals("poa_too_old", flow.armed())
        // Arming shows "Change" and stores the same scenario both on the server and in the SDK.
        assertEquals("poa_too_old", DiditSdk.sessionStepData?.sandboxScenario)

        flow.click("Continue")
        flow.waitFor("Upload proof of address")
        flow.serverMoves(StandIn.server.advance(flow.session))
        // Two advances take the session past proof of address to its end, where the armed scenario
        // declines it.
        flow.serverMoves(StandIn.server.advance(flow.session))
        flow.waitFor("Verification declined")
        assertEquals(VerificationServer.DECLINED, flow.session.status)
        flow.click("Continue")
        // The result handed back after Continue carries the declined status.
        assertEquals(VerificationStatus.DECLINED, (flow.result as VerificationResult.Completed).session.status)
    }

    @Test
    fun bannerAndSampleStripsUploadTheSamples() {
        val flow = startFlow("wf-sandbox")
        flow.waitFor("Test mode")
        flow.click("Continue")
        flow.waitFor("Sample utility bill")
        // The upload screen shows the banner and a strip of sample documents.
        assertTrue(flow.text(), "Test mode" in flow.text() && "SAMPLE DOCUMENTS" in flow.text())
        flow.click("Sample utility bill")
        flow.waitFor("Sample invoice")
        // Uploading the sample moves the session to DOCUMENT_AI, whose own strip offers a sample
        // invoice.
        assertEquals("DOCUMENT_AI", flow.session.currentStep)
        flow.click("Sample invoice")
        flow.waitFor("Verification approved")
        assertEquals(VerificationServer.APPROVED, flow.session.status)
    }

    /** A catalogue that failed to load is fetched again on the next opening; a failed arm offers Retry of the same scenario or starting without. */
    @Test
    fun failedLoadOrArmKeepsThePickerUsable() {
        val flow = startFlow("wf-sandbox")
        val arm = "/v3/session/${flow.session.id}/sandbox/arm/"
        StandIn.server.failing[arm] = 503
        // Both the scenario catalogue and arming answer 503.
        StandIn.server.failing["/v1/sandbox/scenarios/"] = 503
        flow.click("Choose a test outcome")
        flow.click("Needs review")
        // A catalogue that failed to load shows an empty-list message rather than an error.
        flow.waitFor("No scenarios are available for this outcome.")
        flow.click("Back")
        flow.click("Verified")
        flow.waitFor("Could not set the scenario.")
        // When arming fails, "Start without a scenario" still closes the picker.
        flow.click("Start without a scenario")
        // check shows the screen's text if the picker is still open.
        check(testing.pumpUntil { "Choose an outcome" !in flow.text() }) { flow.text() }

        // With the catalogue working again, the next opening fetches it again and lists the
        // triggers.
        StandIn.server.failing.remove("/v1/sandbox/scenarios/")
        flow.click("Choose a test outcome")
        flow.click("Declined")
        flow.waitFor("Proof of address too old")
        flow.click("Proof of address too old")
        flow.waitFor("Could not set the scenario.")
        assertNull(flow.armed())
        // A failed arm leaves nothing armed on the server or in the SDK.
        assertNull(DiditSdk.sessionStepData?.sandboxScenario)
        StandIn.server.failing.remove(arm)
        // Retry arms the same scenario again once the path works.
        flow.click("Retry")
        flow.waitFor("Change")
        assertEquals("poa_too_old", flow.armed())
    }

    @Test
    fun outsideSandboxNoPickerBannerOrSamples() {
        val flow = startFlow("wf-poa-single")
        flow.waitFor("Continue")
        // A workflow that is not a sandbox shows neither the picker nor the banner.
        assertFalse(flow.text(), "Choose a test outcome" in flow.text() || "Test mode" in flow.text())
        flow.click("Continue")
        flow.waitFor("Upload proof of address")
        assertFalse(flow.text(), "Sample utility bill" in flow.text() || "Test mode" in flow.text())
    }

    /** The identity-document strip's samples: allowed ones only, the selected one first, the back side only for the selection. */
    @Test
    fun documentSamplesFollowTheAllowedDocumentsAndSide() {
        // Parses a country → document type → enabled map into DocumentsAllowed, the way a
        // session's settings arrive.
        fun allowed(json: String) =
            DocumentsAllowed.from(Gson().fromJson(json, object : TypeToken<Map<String, CountryDocumentsRaw>>() {}.type))
        val all = allowed("""{"ESP": {"ID": {"enabled": 1}}, "ARG": {"P": {"enabled": 1}}, "POL": {"DL": {"enabled": 1}}}""")
        fun slugs(expected: List<DocumentType>?, country: String?, type: DocumentType?, back: Boolean) =
            SandboxSampleDocuments.availableSamples(all, expected, country, type, back).map { it.slug }

        // The selected Polish driving licence comes first, then the other allowed samples; the
        // lowercase "pol" still matches.
        assertEquals(listOf("poland-driving-license-2019", "spain-id-card-2021", "argentina-passport-2009"), slugs(null, "pol", DocumentType.DRIVERS_LICENSE, false))
        // A list of expected types narrows the samples to those types.
        assertEquals(listOf("argentina-passport-2009"), slugs(listOf(DocumentType.PASSPORT), null, null, false))
        // An empty list of expected types gives no samples, unlike null, which allows every type.
        assertEquals(emptyList<String>(), slugs(emptyList(), null, null, false))
        assertEquals(listOf("spain-id-card-2021"), slugs(null, "ESP", DocumentType.ID_CARD, true))
        // Back-side samples come only from the selected document, so with no selection there are
        // none.
        assertEquals(emptyList<String>(), slugs(null, null, null, true))
        val spainPassportOnly = allowed("""{"ESP": {"P": {"enabled": 1}, "ID": {"enabled": 0}}}""")
        // With Spain's ID card disabled, selecting it gives no samples.
        assertEquals(emptyList<String>(), SandboxSampleDocuments.availableSamples(spainPassportOnly, null, "ESP", DocumentType.ID_CARD, false))
        // With no allowed documents at all, the strip is empty.
        assertEquals(emptyList<String>(), SandboxSampleDocuments.availableSamples(null, null, null, null, false))
    }
}
