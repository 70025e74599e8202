package flow

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.gson.JsonPrimitive
import java.time.Duration
import local.stub.server.sentCode
import me.didit.sdk.DiditSdk
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.Flow
import testing.StandIn
import testing.startFlow

@RunWith(RobolectricTestRunner::class)
class PhoneTest {
    @After
    fun close() = testing.closeFlows()

    /** The SDK object keeps the first test's context, and with it the last send time of the resend wait. */
    @Before
    fun clearResendWait() {
        // Runs before the preferences are read, because applicationContext is read with !! and
        // would throw if it were still null.
        StandIn.initializeSdk()
        // commit() writes the clear at once rather than in the background, so no earlier send's
        // wait is still there when the flow reads it. Without this, a later test would find its
        // send button disabled behind a countdown.
        DiditSdk.applicationContext!!.getSharedPreferences("didit_sdk_phone", 0).edit().clear().commit()
    }

    private val Flow.sent get() = StandIn.server.sentCode(session, "phone")

    /** Picks [country] in the country picker and types [number]. */
    private fun Flow.enterNumber(country: String, number: String) {
        click("Select country")
        // The picker has to be open before the country's row can be clicked.
        click(country)
        type(number, "Phone number")
    }

    /** Lets [seconds] pass on the main looper's clock, a second at a time. */
    private fun passSeconds(seconds: Int) = repeat(seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }

    @Test
    fun numberWithCountryAndChannelSendsCode() {
        val flow = startFlow("wf-phone")
        flow.click("Continue")
        flow.waitFor("Verify your phone number")
        flow.click("Select country")
        flow.waitFor("Spain (+34)")
        // The picker offers the workflow's countries only.
        assertTrue(flow.text(), "Brazil (+55)" in flow.text() && "United States (+1)" in flow.text())
        assertFalse("Germany" in flow.text())
        flow.click("Spain (+34)")
        flow.type("612 345 678", "Phone number")
        // Reaching the WhatsApp button shows that WhatsApp is offered first for Spain; SMS is only
        // reachable through "Choose another method".
        flow.waitFor("Send code via WhatsApp")
        flow.click("Choose another method")
        flow.click("SMS")
        flow.click("Send code via SMS")
        flow.waitFor("Enter the 6-digit code we sent to your phone.")
        flow.waitFor("(+34) 612 345 678")
        val sent = flow.sent!!
        // The server gets the number without spaces and with the calling code in front, so "612
        // 345 678" becomes "+34612345678".
        assertEquals(listOf("+34612345678", "sms", 6), listOf(sent.address, sent.channel, sent.code.length))
        // Right after a send, the resend button counts down from 01:00 and cannot be pressed.
        assertFalse(flow.enabled("Resend code in 01:00"))
    }

    @Test
    fun codeCheckMovesToNextStep() {
        val flow = startFlow("wf-contact")
        flow.click("Continue")
        flow.enterNumber("Spain (+34)", "612345678")
        flow.click("Send code via WhatsApp")
        // The workflow's codes have 4 digits: the boxes fill and the code goes out once 4 are typed.
        flow.waitFor("Enter the 4-digit code we sent to your phone.")
        // The code is typed with no field label; once the last box is filled the code goes out
        // without a button.
        flow.type(flow.sent!!.code)
        flow.waitFor("Verify your email")
        assertEquals("EMAIL", flow.session.currentStep)
        // The verified number is kept in the session's data in the same joined form.
        assertEquals("+34612345678", flow.session.data.get("phone_number").asString)
    }

    @Test
    fun invalidNumberShowsServerMessage() {
        val flow = startFlow("wf-phone")
        flow.click("Continue")
        // Nine digits pass the SDK's length check; no Spanish number starts with 0.
        flow.enterNumber("Spain (+34)", "012345678")
        flow.click("Send code via WhatsApp")
        flow.waitFor("Enter a valid phone number.")
        // No code was recorded, and the code screen never opened.
        assertNull(flow.sent)
        assertFalse("Enter the 6-digit code" in flow.text())
    }

    @Test
    fun wrongCodeShowsServerErrorAndResendAfterSixtySecondsReplacesCode() {
        val flow = startFlow("wf-phone")
        flow.click("Continue")
        flow.enterNumber("United States (+1)", "2015550123")
        flow.click("Send code via SMS")
        flow.waitFor("Resend code in 01:00")
        // After 59 seconds the label reads 00:01 and the button is still disabled; only the 60th
        // second enables it.
        passSeconds(59)
        flow.waitFor("Resend code in 00:01")
        assertFalse(flow.enabled("Resend code in 00:01"))

        val first = flow.sent!!.code
        // Adding one to every digit, modulo 10, changes each digit but keeps the length, so the
        // boxes still fill: "095123" becomes "106234".
        flow.type(first.map { '0' + (it - '0' + 1) % 10 }.joinToString(""))
        flow.waitFor("The code is incorrect.")
        flow.click("OK")
        assertFalse("The code is incorrect." in flow.text())
        // The 60th second passes, and the label loses its countdown.
        passSeconds(1)
        flow.click("Resend code")
        flow.waitFor("Resend code in 01:00")
        val second = flow.sent!!.code
        // A resend replaces the code, so the first code is refused from then on and only the
        // second one approves.
        assertNotEquals(first, second)
        flow.type(first)
        flow.waitFor("The code is incorrect.")
        flow.click("OK")
        flow.type(second)
        flow.waitFor("Verification approved")
    }

    @Test
    fun smsUserConsentFillsCodeFromMessage() {
        val flow = startFlow("wf-phone")
        flow.click("Continue")
        flow.enterNumber("United States (+1)", "2015550123")
        flow.click("Send code via SMS")
        flow.waitFor("Resend code in 01:00")
        // A plain intent whose action exists only so the test can recognise the prompt when it is
        // started.
        val consent = Intent("sms.consent")
        val retrieved = Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
            .putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
            .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent)
        // Sent the way Play services announces a retrieved SMS: a success status plus the consent
        // intent, under SEND_PERMISSION.
        RuntimeEnvironment.getApplication().sendBroadcast(retrieved, SmsRetriever.SEND_PERMISSION)
        repeat(3) { example.host.pumpMainLooper() }
        // The system's consent prompt was asked for; the user allows it and it hands back the message.
        val prompt = shadowOf(flow.activity).nextStartedActivityForResult
        assertEquals("sms.consent", prompt.intent.action)
        // The result carries the whole message text, so the SDK has to take the code out of it
        // itself, with nothing typed.
        val message = Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, flow.sent!!.message)
        shadowOf(flow.activity).receiveResult(prompt.intent, Activity.RESULT_OK, message)
        flow.waitFor("Verification approved")
    }

    @Test
    fun resendWaitSurvivesReopening() {
        val flow = startFlow("wf-phone")
        flow.click("Continue")
        flow.enterNumber("United States (+1)", "2015550123")
        flow.click("Send code via SMS")
        flow.waitFor("Resend code in 01:00")
        // A second flow on the same session token, as if the user reopened the verification.
        val again = startFlow(token = flow.session.token)
        again.click("Continue")
        again.enterNumber("United States (+1)", "2015550123")
        again.waitFor("Send code via SMS in 0")
        // The exact seconds left are not known, so a regex finds the "00:xx" or "01:xx" label
        // before checking that it is disabled.
        assertFalse(again.enabled(Regex("Send code via SMS in 0[01]:\\d\\d").find(again.text())!!.value))
    }

    @Test
    fun sessionPhoneSetsCountryAndChannels() {
        val first = startFlow("wf-phone")
        // The number is put on the server before the reopening, so the new flow reads it from the
        // session.
        StandIn.server.setData(first.session, "phone_number", JsonPrimitive("+5511987654321"))
        val flow = startFlow(token = first.session.token)
        flow.click("Continue")
        // Brazil's channels: WhatsApp first, and another method to choose.
        flow.waitFor("Send code via WhatsApp")
        // The saved number is shown split into its calling code and the national part.
        assertTrue(flow.text(), "+55" in flow.text() && "11987654321" in flow.text())
        flow.click("Choose another method")
        flow.waitFor("Telegram")
        flow.click("Telegram")
        flow.click("Send code via Telegram")
        flow.waitFor("Enter the 6-digit code")
        // The saved number goes out unchanged over the channel that was chosen.
        assertEquals(listOf("+5511987654321", "telegram"), listOf(flow.sent!!.address, flow.sent!!.channel))
    }
}
