package me.didit.sdk.models

import com.google.gson.Gson
import me.didit.sdk.models.session.ImageCaptureMethod
import me.didit.sdk.models.session.LivenessMethod
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.models.session.standIn
import me.didit.sdk.models.session.standInSession
import me.didit.sdk.models.session.stepDataOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NextStepResponseTest {
    /**
     * Decodes the JSON into the response model with default Gson settings.
     */
    private fun answer(json: String): NextStepResponse = Gson().fromJson(json, NextStepResponse::class.java)

    @Test
    fun standInAnswerMovesOnAndBringsTheNextStepsSettings() {
        val session = standInSession("wf-kyc-multi", "OCR")
        // Clearing the face settings first proves that the values after the merge came from the
        // answer.
        val before = stepDataOf(session).copy(faceLivenessMethod = null, facePrivacyModeEnabled = false)
        // advance moves the session from OCR to LIVENESS, and its JSON carries that step's face
        // settings.
        val after = answer(standIn.advance(session).toString()).applyTo(before)
        assertEquals(SessionCurrentStep.LIVENESS, after.currentStep)
        assertEquals(SessionStatus.IN_PROGRESS, after.status)
        assertEquals(LivenessMethod.ACTIVE_3D, after.faceLivenessMethod)
        assertTrue(after.facePrivacyModeEnabled)
        // Document settings not in the answer come through unchanged.
        assertEquals(before.documentsAllowed, after.documentsAllowed)
    }

    @Test
    fun absentFieldsAreKeptAndOtherStepsFieldsIgnored() {
        val base = stepDataOf(standInSession("wf-kyc-multi", "OCR"))
        val phone = answer("""{"valid":true,"next_step":"PHONE","phone_number":"+34600111222","face_liveness_method":"PASSIVE","mrz_key":"M1"}""").applyTo(base)
        assertEquals("+34600111222", phone.phoneNumber)
        // The answer sends no retry count, so the 2 comes from the base.
        assertEquals(2, phone.phoneMaxRetries)
        assertEquals(base.phoneAllowedChannels, phone.phoneAllowedChannels)
        // face_liveness_method is ignored because the step entered is PHONE.
        assertEquals(LivenessMethod.ACTIVE_3D, phone.faceLivenessMethod)
        // mrz_key is taken even though the step entered is PHONE.
        assertEquals("M1", phone.mrzKey)
        // The answer has no status, so the base's NOT_STARTED stays.
        assertEquals(SessionStatus.NOT_STARTED, phone.status)

        val face = answer("""{"valid":true,"next_step":"LIVENESS","face_liveness_method":"SMILE","face_privacy_mode_enabled":false,"status":"Bogus"}""").applyTo(phone)
        // On the liveness step, SMILE still leaves ACTIVE_3D in place, while the privacy flag from
        // the same answer is taken.
        assertEquals(LivenessMethod.ACTIVE_3D, face.faceLivenessMethod)
        assertFalse(face.facePrivacyModeEnabled)
        // The unrecognised status Bogus keeps the previous status.
        assertEquals(SessionStatus.NOT_STARTED, face.status)
        // A field set by an earlier answer carries through later merges.
        assertEquals("+34600111222", face.phoneNumber)

        val email = answer("""{"valid":true,"next_step":"EMAIL","email_address":"ana@corp.example","only_corporate_emails_allowed":true}""").applyTo(face)
        assertEquals("ana@corp.example", email.email)
        assertTrue(email.onlyCorporateEmailsAllowed)
        // The alphanumeric-code flag is absent from the answer and stays false.
        assertFalse(email.emailAlphanumericCode)

        val back = answer("""{"valid":true,"next_step":"OCR_BACK","image_capture_methods_allowed":["UPLOAD"],"country_expected":"ESP","document_type":"P"}""")
        // A next step of OCR_BACK marks a back scan as due and the document as not yet complete.
        assertTrue(back.needsBackScan && !back.isDocumentComplete)
        val backData = back.applyTo(email)
        assertEquals(listOf(ImageCaptureMethod.UPLOAD), backData.imageCaptureMethodsAllowed)
        assertEquals("ESP", backData.countryExpected)
        // The document type code P is read as PASSPORT.
        assertEquals(DocumentType.PASSPORT, backData.documentType)
        assertEquals(base.documentsAllowed, backData.documentsAllowed)
    }

    @Test
    fun businessSettingsMergeOnlyOnBusinessSteps() {
        val base = stepDataOf(standInSession("wf-kyb", "KYB_DOCUMENTS"))
        val people = answer("""{"valid":true,"next_step":"KYB_KEY_PEOPLE","kyb_ubo_ownership_threshold":50.0,"kyb_registry_sub_step":"done"}""").applyTo(base)
        assertEquals(50.0, people.kybUboOwnershipThreshold!!, 0.0)
        // The answer has no shareholder threshold, so the base's 10 is kept.
        assertEquals(10.0, people.kybShareholderOwnershipThreshold!!, 0.0)
        // Prefill from the registry comes from the base, like the person fields and role settings
        // below.
        assertEquals(true, people.kybKeyPeoplePrefillFromRegistry)
        assertEquals(base.kybKeyPeoplePersonFields, people.kybKeyPeoplePersonFields)
        assertEquals(base.kybRoleSettings, people.kybRoleSettings)
        assertEquals("done", people.kybRegistrySubStep)

        // On FINISHED the business threshold is ignored, so the 50 set on the key people step
        // stays, while the Approved status is taken.
        val done = answer("""{"valid":true,"next_step":"FINISHED","status":"Approved","kyb_ubo_ownership_threshold":75.0}""").applyTo(people)
        assertEquals(SessionCurrentStep.FINISHED, done.currentStep)
        assertEquals(SessionStatus.APPROVED, done.status)
        assertEquals(50.0, done.kybUboOwnershipThreshold!!, 0.0)
    }
}
