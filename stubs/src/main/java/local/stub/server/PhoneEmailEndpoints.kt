/*
 * Stand-in for the verification API's phone and e-mail code endpoints, and for the SMS, WhatsApp,
 * Telegram and mail delivery behind them: a sent code is written to the server's log (standard
 * output), one line per message, as "[server] <channel> to <address>: <message>".
 *
 *   POST /v1/phone/verify/          {phone_number, preferred_channel, ...} -> {code_size, phone_number, preferred_channel}
 *   POST /v1/phone/verify/check/    {phone_number, code}                   -> the next-step answer
 *   POST /v1/email/verify/          {email}                                -> {code_size, email}
 *   POST /v1/email/verify/check/    {email, code}                          -> the next-step answer
 *
 * Numbers are checked with libphonenumber (valid, and from a country of phone_allowed_channels);
 * the channel must be one the country allows, else its first one is used. Each send makes a new
 * random code that replaces the session's previous one. A workflow in the sandbox environment
 * takes any number, address and code. A session past the step gets the next-step answer instead
 * of a code.
 */
package local.stub.server

import com.google.gson.JsonObject
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import java.security.SecureRandom
import java.util.Collections
import java.util.WeakHashMap
import local.stub.server.VerificationServer.Companion.json
import local.stub.server.VerificationServer.Companion.obj
import okhttp3.mockwebserver.MockResponse

/** A code sent to [address] (an E.164 number or an e-mail address) and the message that carried it. */
class SentCode(val kind: String, val address: String, val channel: String, val code: String, val message: String) {
    var failedChecks = 0
}

private val sentCodes: MutableMap<VerificationServer.Session, MutableMap<String, SentCode>> =
    Collections.synchronizedMap(WeakHashMap())
private val random = SecureRandom()
private val phoneUtil: PhoneNumberUtil = PhoneNumberUtil.getInstance()
private val EMAIL = Regex("""[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\.[A-Za-z0-9-]+)*\.[A-Za-z]{2,}""")
/** Domains an only-corporate workflow refuses. */
private val FREE_MAIL = setOf("gmail.com", "googlemail.com", "yahoo.com", "hotmail.com", "outlook.com", "live.com", "icloud.com", "aol.com", "gmx.com", "proton.me")

/** The code last sent for [session]'s phone ("phone") or e-mail ("email") step, if one is pending. */
fun VerificationServer.sentCode(session: VerificationServer.Session, kind: String): SentCode? =
    sentCodes[session]?.get(kind)

fun VerificationServer.installPhoneEmailEndpoints() {
    route("POST", "/v1/phone/verify/") { call -> sendPhoneCode(call) }
    route("POST", "/v1/phone/verify/check/") { call -> checkCode(call, "phone", "phone_number") }
    route("POST", "/v1/email/verify/") { call -> sendEmailCode(call) }
    route("POST", "/v1/email/verify/check/") { call -> checkCode(call, "email", "email") }
}

private fun VerificationServer.Session.isAt(kind: String) =
    currentStep == kind.uppercase() || currentStep == "${kind.uppercase()}_VERIFICATION"

private val VerificationServer.Session.sandbox get() = workflow.environment == "sandbox"

private fun JsonObject.text(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString?.trim()

private fun fieldError(field: String, message: String): Nothing = throw FieldError(field, message)

private class FieldError(val field: String, message: String) : RuntimeException(message)

/** Runs [block], answering a [FieldError] as 400 `{"field": ["message"]}`. */
private inline fun answer(block: () -> MockResponse): MockResponse = try {
    block()
} catch (e: FieldError) {
    json(400, obj(e.field to listOf(e.message)))
}

private fun VerificationServer.sendPhoneCode(call: VerificationServer.Call): MockResponse = answer {
    val session = call.requireSession()
    if (!session.isAt("phone")) return@answer json(200, nextStep(session))
    val body = call.json()
    val settings = session.workflow.settingsFor(session.currentStep) ?: JsonObject()
    val number = parsePhone(body.text("phone_number"))
    if (number == null || (!session.sandbox && !phoneUtil.isValidNumber(number))) fieldError("phone_number", "Enter a valid phone number.")
    val e164 = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164)
    val region = phoneUtil.getRegionCodeForNumber(number)
    val allowed = settings.get("phone_allowed_channels")?.takeIf { it.isJsonObject }?.asJsonObject
    val countryChannels = allowed?.get(region)?.takeIf { it.isJsonObject }?.asJsonObject
        ?.get("channels")?.takeIf { it.isJsonObject }?.asJsonObject
    if (allowed != null && allowed.size() > 0 && countryChannels == null && !session.sandbox) {
        fieldError("phone_number", "Phone numbers of this country ($region) are not accepted.")
    }
    val wanted = body.text("preferred_channel")?.lowercase() ?: "sms"
    val channel = if (countryChannels == null || countryChannels.has(wanted)) wanted else countryChannels.keySet().firstOrNull() ?: "sms"
    val sent = send(session, "phone", e164, channel, settings)
    json(200, obj("code_size" to sent.code.length, "phone_number" to e164, "preferred_channel" to channel))
}

private fun parsePhone(raw: String?) = try {
    phoneUtil.parse(raw.orEmpty(), null)
} catch (_: NumberParseException) {
    null
}

private fun VerificationServer.sendEmailCode(call: VerificationServer.Call): MockResponse = answer {
    val session = call.requireSession()
    if (!session.isAt("email")) return@answer json(200, nextStep(session))
    val settings = session.workflow.settingsFor(session.currentStep) ?: JsonObject()
    val email = call.json().text("email").orEmpty()
    if (!session.sandbox) {
        if (!EMAIL.matches(email)) fieldError("email", "Invalid email address.")
        val corporateOnly = settings.get("only_corporate_emails_allowed")?.takeIf { it.isJsonPrimitive }?.asBoolean == true
        if (corporateOnly && email.substringAfter('@').lowercase() in FREE_MAIL) {
            fieldError("email", "Invalid email: only company addresses are accepted.")
        }
    }
    val sent = send(session, "email", email, "mail", settings)
    json(200, obj("code_size" to sent.code.length, "email" to email))
}

/** Makes a new code of the step's code_size (6 unless set) for [address], replacing any earlier one, and delivers it to the log. */
private fun send(session: VerificationServer.Session, kind: String, address: String, channel: String, settings: JsonObject): SentCode {
    val size = settings.get("code_size")?.takeIf { it.isJsonPrimitive }?.asInt ?: 6
    val code = (1..size).joinToString("") { random.nextInt(10).toString() }
    val label = session.workflow.whiteLabel?.text("app_name") ?: "identity"
    val sent = SentCode(kind, address, channel, code, "$code is your $label verification code.")
    synchronized(sentCodes) { sentCodes.getOrPut(session) { HashMap() }[kind] = sent }
    println("[server] ${channel.uppercase()} to $address: ${sent.message}")
    return sent
}

/**
 * Checks [call]'s code against the session's pending [kind] code for the same address; a match
 * stores the address on the session and moves it on. A phone step allows phone_max_check_attempts
 * wrong codes, after which the code is void.
 */
private fun VerificationServer.checkCode(call: VerificationServer.Call, kind: String, field: String): MockResponse = answer {
    val session = call.requireSession()
    if (!session.isAt(kind)) return@answer json(200, nextStep(session))
    val body = call.json()
    val code = body.text("code").orEmpty()
    val sent = sentCode(session, kind) ?: fieldError("code", "The code has expired. Request a new one.")
    val address = body.text(field).orEmpty()
    val same = if (kind == "email") address.equals(sent.address, ignoreCase = true)
        else parsePhone(address)?.let { phoneUtil.format(it, PhoneNumberUtil.PhoneNumberFormat.E164) } == sent.address
    if (!same) fieldError(field, "No code was sent to $address.")
    val maxChecks = session.workflow.settingsFor(session.currentStep)?.get("phone_max_check_attempts")
        ?.takeIf { kind == "phone" && it.isJsonPrimitive }?.asInt
    if (code != sent.code && !session.sandbox) {
        sent.failedChecks++
        if (maxChecks != null && sent.failedChecks >= maxChecks) {
            sentCodes[session]?.remove(kind)
            fieldError("code", "Too many wrong codes. The code has expired; request a new one.")
        }
        fieldError("code", "The code is incorrect.")
    }
    sentCodes[session]?.remove(kind)
    setData(session, field, com.google.gson.JsonPrimitive(sent.address))
    json(200, advance(session))
}
