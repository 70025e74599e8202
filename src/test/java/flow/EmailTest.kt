package flow

import com.google.gson.JsonPrimitive
import local.stub.server.sentCode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.Flow
import testing.StandIn
import testing.startFlow

@RunWith(RobolectricTestRunner::class)
class EmailTest {
    @After
    fun close() = testing.closeFlows()

    private val Flow.sent get() = StandIn.server.sentCode(session, "email")

    private fun Flow.sendCodeTo(address: String) {
        click("Continue")
        type(address, "name@example.com")
        click("Send code")
        waitFor("Enter the 6-digit code we sent to your email.")
    }

    @Test
    fun sessionAddressIsPrefilledAndSendsCode() {
        val first = startFlow("wf-email")
        // The address is stored on the first session, then a second flow opens that session by its
        // token, so the step starts with the address already present.
        StandIn.server.setData(first.session, "email", JsonPrimitive("ana@example.com"))
        val flow = startFlow(token = first.session.token)
        flow.click("Continue")
        flow.waitFor("ana@example.com")
        flow.click("Send code")
        flow.waitFor("Enter the 6-digit code we sent to your email.")
        assertEquals("ana@example.com", flow.sent!!.address)
    }

    @Test
    fun codeCheckMovesToNextStep() {
        val flow = startFlow("wf-email")
        flow.sendCodeTo("ana@example.com")
        flow.type(flow.sent!!.code)
        flow.waitFor("Verification approved")
        assertEquals("Approved", flow.session.status)
        assertEquals("ana@example.com", flow.session.data.get("email").asString)
    }

    @Test
    fun invalidAddressIsRefusedBeforeSending() {
        val flow = startFlow("wf-email")
        flow.click("Continue")
        flow.type("ana@example", "name@example.com")
        // Send code stays disabled for this address, and the server records no code.
        assertFalse(flow.enabled("Send code"))
        assertNull(flow.sent)
    }

    @Test
    fun wrongCodeShowsItsError() {
        val flow = startFlow("wf-email")
        flow.sendCodeTo("ana@example.com")
        // Each digit is raised by one mod 10, so every digit differs from the sent code: 123459
        // becomes 234560.
        flow.type(flow.sent!!.code.map { '0' + (it - '0' + 1) % 10 }.joinToString(""))
        flow.waitFor("The code is not valid. Please try again.")
        // After the error is dismissed, the code that was sent still passes.
        flow.click("OK")
        flow.type(flow.sent!!.code)
        flow.waitFor("Verification approved")
    }
}
