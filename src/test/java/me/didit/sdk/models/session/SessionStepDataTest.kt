/*
 * Checks that SessionStepData.from turns a current-step body into typed settings: defaults, case
 * handling of country codes, parsing of loose strings and null fallbacks. Bodies come from
 * standIn.stepBody for a named workflow and step, go through a JSON string and Gson into
 * SessionStepRaw, and then through from, as the SDK's converter reads them. The server is never
 * started, so no network is involved. One test builds a raw body by hand with malformed values to
 * show each fallback. Another feeds single raw types (graph, localized string, key person, wallet
 * context) to their own converters.
 */
package me.didit.sdk.models.session

import com.google.gson.Gson
import com.google.gson.JsonParser
import local.stub.server.VerificationServer
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.SessionStatus
import me.didit.sdk.models.kyb.KeyPeoplePending
import me.didit.sdk.models.kyb.KeyPeoplePendingRaw
import me.didit.sdk.walletownership.WalletOwnershipContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** A stand-in server, never started: its session bodies are built in process. */
internal val standIn = VerificationServer()

/** A stand-in session of [workflowId] standing at [step]. */
internal fun standInSession(workflowId: String, step: String, language: String = "en") =
    VerificationServer.Session("s-1", "t-1", standIn.workflows.getValue(workflowId), null, null, language, "127.0.0.1").also { it.currentStep = step }

/** The stand-in's current-step body of [session], read as the SDK's Gson converter reads it. */
internal fun stepDataOf(session: VerificationServer.Session): SessionStepData =
    SessionStepData.from(Gson().fromJson(standIn.stepBody(session).toString(), SessionStepRaw::class.java))

class SessionStepDataTest {
    // The language is stored on the session, so localized texts in the body resolve to it; the
    // questionnaire test passes "es" and gets Spanish titles.
    private fun stepData(workflowId: String, step: String, language: String = "en") = stepDataOf(standInSession(workflowId, step, language))

    @Test
    fun multiStepBodyCarriesEveryStepsSettings() {
        val data = stepData("wf-kyc-multi", "OCR")
        assertEquals(listOf("OCR", "LIVENESS", "PHONE"), data.features)
        assertEquals(SessionCurrentStep.OCR, data.currentStep)
        assertEquals(SessionStatus.NOT_STARTED, data.status)
        assertTrue(data.isSandbox)
        assertEquals("Local Bank", data.whiteLabel?.appName)
        assertTrue(data.whiteLabel!!.isActive)
        val docs = data.documentsAllowed!!
        // Country codes come back upper-case, yet the lookup with "esp" still finds Spain's
        // documents.
        assertEquals(listOf("ESP", "FRA"), docs.allowedCountryCodes())
        assertEquals(setOf(DocumentType.PASSPORT, DocumentType.ID_CARD), docs.enabledDocuments("esp").toSet())
        assertEquals(listOf(ImageCaptureMethod.CAMERA_SCAN), data.imageCaptureMethodsAllowed)
        assertEquals(LivenessMethod.ACTIVE_3D, data.faceLivenessMethod)
        assertTrue(data.facePrivacyModeEnabled)
        assertEquals(2, data.phoneMaxRetries)
        val phone = data.phoneAllowedChannels!!
        // The channel lookups take "fr" and "FR" alike, and each country has its own default:
        // WhatsApp for France, SMS for Spain.
        assertEquals(listOf(PhoneChannel.SMS, PhoneChannel.WHATSAPP), phone.channels("fr"))
        assertEquals(PhoneChannel.WHATSAPP, phone.defaultChannel("FR"))
        assertEquals(PhoneChannel.SMS, phone.defaultChannel("ES"))
        // The per-country, per-channel limit (1 for WhatsApp in France) is separate from the
        // session-wide phoneMaxRetries of 2.
        assertEquals(1, phone.countryChannels("FR")!!.maxRetries(PhoneChannel.WHATSAPP))
        // A country with no channel settings is reported as not allowed.
        assertFalse(phone.isCountryAllowed("DE"))
    }

    @Test
    fun documentAndProofOfAddressSettingsKeepTheirFlags() {
        val ocr = stepData("wf-ocr", "OCR")
        // Each lookup in the chain returns null when absent, so a missing country or document type
        // fails here with a NullPointerException, not an assertion message.
        val usaLicence = ocr.documentsAllowed!!.documents("usa")!!.details(DocumentType.DRIVERS_LICENSE)!!
        assertEquals(listOf("REAL_ID"), usaLicence.subtypes)
        assertEquals("STRICT", ocr.documentsAllowed!!.documents("ESP")!!.idCard!!.expirationCheckMode)
        assertFalse(ocr.documentsAllowed!!.isDocumentEnabled(DocumentType.RESIDENCE_PERMIT, "ESP"))
        assertEquals(listOf(ImageCaptureMethod.CAMERA_SCAN, ImageCaptureMethod.UPLOAD), ocr.imageCaptureMethodsAllowed)
        assertTrue(ocr.isImageCaptureReviewScreenEnabled)
        assertFalse(ocr.isDocumentSelfiePortraitMatchEnabled)

        val poa = stepData("wf-poa", "PROOF_OF_ADDRESS")
        // Languages switched off stay in the map with false ("fr"), rather than being left out.
        assertEquals(mapOf("de" to true, "en" to true, "es" to true, "fr" to false, "it" to true), poa.poaLanguagesAllowed)
        assertEquals("ESP", poa.countryExpected)
        val poaDocs = poa.poaDocumentsAllowed!!
        assertEquals(listOf("ESP", "GBR"), poaDocs.allowedCountryCodes())
        assertEquals(listOf(POADocumentType.UTILITY_BILL), poaDocs.enabledDocuments("gbr"))
        // The age limit is looked up per document type and country; Spanish government documents
        // may be 12 months old.
        assertEquals(12, poaDocs.ageMonths(POADocumentType.GOVERNMENT_ISSUED_DOCUMENT, "ESP"))
        assertEquals(setOf("ELECTRICITY_BILL", "MOBILE_PHONE_BILL"), poaDocs.subtypesConfig("ESP").keys)
    }

    @Test
    fun questionnaireAndBusinessSettingsArrive() {
        val questionnaire = stepData("wf-questionnaire", "QUESTIONNAIRE", language = "es").questionnaire!!
        assertEquals("Origen de los fondos", questionnaire.title)
        // The delimiter between the first two sections is dropped.
        assertEquals(listOf(5, 10, 4), questionnaire.sections.map { it.items.size })
        assertEquals("Nombre del empleador", questionnaire.sections[0].items[1].title)
        assertEquals("account", stepData("wf-questionnaire-graph", "QUESTIONNAIRE").questionnaire!!.graph?.startNode)

        // The KYB registry step also carries the sub-step, accepted countries, expected company,
        // document groups, ownership threshold and per-role workflows.
        val kyb = stepData("wf-kyb", "KYB_REGISTRY")
        assertEquals(SessionCurrentStep.KYB_REGISTRY, kyb.currentStep)
        assertEquals("search", kyb.kybRegistrySubStep)
        assertEquals(listOf("ES", "GB", "US"), kyb.kybAcceptedCountries)
        assertEquals("Acme Widgets S.L.", kyb.kybExpectedDetails?.companyName)
        assertEquals(listOf("LEGAL_PRESENCE", "OWNERSHIP_STRUCTURE"), kyb.kybRequiredDocumentGroups)
        assertEquals(setOf("CERTIFICATE_OF_INCORPORATION", "BUSINESS_LICENSE", "SHAREHOLDER_REGISTRY"), kyb.kybDocumentSubtypeConfig?.keys)
        // A delta of 0.0 asks for the threshold to equal 25.0 exactly.
        assertEquals(25.0, kyb.kybUboOwnershipThreshold!!, 0.0)
        assertEquals(true, kyb.kybKeyPeopleOwnershipRequired)
        // A role without its own verification workflow keeps null in the list rather than being
        // dropped.
        assertEquals(listOf("ubo" to "wf-kyc-multi", "director" to null), kyb.kybRoleSettings?.map { it.role to it.verificationWorkflow })
        assertEquals(2, kyb.kybKeyPeoplePersonFields?.size)
    }

    @Test
    fun missingAndUnknownFieldsFallBackToDefaults() {
        // Every value here is off: an unknown step, an unknown status, a features string with
        // spaces and empty pieces, and document codes in short or unknown forms.
        val raw = Gson().fromJson(
            """{"session_id":"s-2","current_step":"face_scan","status":"Weird","features":" OCR ++ LIVENESS+",
               "expected_document_types":["P","XX","dl"],"document_type":"identity card"}""",
            SessionStepRaw::class.java,
        )
        val data = SessionStepData.from(raw)
        // The "+"-joined features string is split, each piece trimmed and empty pieces dropped: "
        // OCR ++ LIVENESS+" gives OCR and LIVENESS.
        assertEquals(listOf("OCR", "LIVENESS"), data.features)
        // Unrecognised values fall back instead of failing: "face_scan" becomes UNKNOWN and
        // "Weird" becomes NOT_STARTED.
        assertEquals(SessionCurrentStep.UNKNOWN, data.currentStep)
        assertEquals(SessionStatus.NOT_STARTED, data.status)
        // "P" maps to PASSPORT and "dl" to DRIVERS_LICENSE, and "XX" is dropped, so the list is
        // shorter than the input.
        assertEquals(listOf(DocumentType.PASSPORT, DocumentType.DRIVERS_LICENSE), data.expectedDocumentTypes)
        assertEquals(DocumentType.ID_CARD, data.documentType)
        // With no capture methods in the body, only camera scanning is allowed.
        assertEquals(listOf(ImageCaptureMethod.CAMERA_SCAN), data.imageCaptureMethodsAllowed)
        // The selfie-to-portrait match defaults to on, while review screen, NFC skip and privacy
        // mode default to off.
        assertTrue(data.isDocumentSelfiePortraitMatchEnabled)
        assertFalse(data.isImageCaptureReviewScreenEnabled || data.allowNfcSkip || data.facePrivacyModeEnabled)
        assertFalse(data.isSandbox)
        // The elvis chain yields null only when every one of these optional blocks is absent.
        assertNull(data.documentsAllowed ?: data.phoneAllowedChannels ?: data.whiteLabel ?: data.questionnaire ?: data.faceLivenessMethod)
    }

    @Test
    fun absentOrNullFieldsFallBackInsteadOfFailing() {
        val gson = Gson()
        // A graph with a start node but no "nodes" key gives an empty map instead of failing.
        assertEquals(emptyMap<String, GraphNode>(), QuestionnaireGraph.from(gson.fromJson("""{"start_node": "n1"}""", QuestionnaireGraphRaw::class.java)).nodes)
        // A null entry for the requested language falls back to the English text.
        assertEquals("Hello", LocalizedStringResolver.resolve(JsonParser.parseString("""{"es": null, "en": "Hello"}"""), "es"))
        val pending = gson.fromJson("""{"uuid": "p1", "entity_type": "person", "full_name": "Tom Baker", "status": "pending", "sub_flow": "kyc"}""", KeyPeoplePendingRaw::class.java)
        // The pending person's name is read from "full_name".
        assertEquals("Tom Baker", KeyPeoplePending.from(pending).name)
        // A wallet context without "allowed_methods" gives an empty list rather than null.
        assertEquals(emptyList<Any>(), gson.fromJson("""{"chain": "eth", "wallet_address": "0x1"}""", WalletOwnershipContext::class.java).allowedMethods)
    }
}
