/*
 * Checks that phone validation takes the allowed national length from the calling code that the
 * country lookup returns, and that formatting for the API drops the punctuation and puts a plus
 * sign and that calling code in front of the digits.
 */
package me.didit.sdk.core.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PhoneValidatorTest {
    @Test
    fun nationalLengthFollowsTheCallingCodeThePickerGives() {
        val us = CountryUtils.alpha2ToCallingCode("US")!!
        val es = CountryUtils.alpha2ToCallingCode("ES")!!
        assertTrue(PhoneValidator.validate("(415) 555-1234", us))
        // Ten digits pass for the US code and nine fail.
        assertFalse(PhoneValidator.validate("415 555 123", us))
        assertTrue(PhoneValidator.validate("612 34 56 78", es))
        // A leading zero makes ten digits, which the Spanish code rejects while nine pass.
        assertFalse(PhoneValidator.validate("0612 34 56 78", es))
        // A code outside the table takes 6 to 12 digits.
        assertTrue(PhoneValidator.validate("123456", "999"))
        assertFalse(PhoneValidator.validate("12345", "999"))
        assertEquals("+14155551234", PhoneValidator.formatForAPI("(415) 555-1234", us))
    }
}
