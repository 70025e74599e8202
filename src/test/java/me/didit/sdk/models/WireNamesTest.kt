/*
 * Checks that each enum's wire names decode the same way through Gson and through the hand-written
 * lookups, and that every step and final status the stub verification server can send is known to
 * the SDK.
 */
package me.didit.sdk.models

import com.google.gson.Gson
import local.stub.server.VerificationServer
import me.didit.sdk.models.session.PhoneChannel
import me.didit.sdk.models.session.SessionCurrentStep
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WireNamesTest {
    private val gson = Gson()
    /**
     * Wraps the name in quotes so that Gson reads it as a JSON string and maps it to the enum
     * constant.
     */
    private inline fun <reified T> decode(value: String): T = gson.fromJson("\"$value\"", T::class.java)

    @Test
    fun gsonAndTheHandWrittenParsersAgreeOnEveryWireName() {
        SessionStatus.entries.forEach {
            assertEquals(it, decode<SessionStatus>(it.jsonValue))
            assertEquals(it, SessionStatus.fromJsonValue(it.jsonValue))
        }
        SessionCurrentStep.entries.forEach { assertEquals(it, decode<SessionCurrentStep>(it.value)) }
        PhoneChannel.entries.forEach { assertEquals(it, decode<PhoneChannel>(it.value)) }
        assertEquals(SessionStatus.KYC_EXPIRED, SessionStatus.fromJsonValue("KYC Expired"))
        // The status lookup is case-sensitive, while the step lookup below accepts lower case.
        assertNull(SessionStatus.fromJsonValue("approved"))
        assertEquals(SessionCurrentStep.OCR, SessionCurrentStep.from("ocr"))
    }

    @Test
    fun everyStepAndFinalStatusTheServerSendsIsKnown() {
        (VerificationServer.STEPS + VerificationServer.FINISHED).forEach { assertNotEquals(it, SessionCurrentStep.UNKNOWN, SessionCurrentStep.from(it)) }
        VerificationServer.FINAL_STATUSES.forEach { assertTrue(it, SessionStatus.fromJsonValue(it)?.isFinal == true) }
        // Both starting statuses must report canContinue; the !! fails the test if either name is
        // unknown.
        listOf(VerificationServer.NOT_STARTED, VerificationServer.IN_PROGRESS).forEach { assertTrue(it, SessionStatus.fromJsonValue(it)!!.canContinue) }
    }
}
