/*
 * Checks CountryUtils conversions between alpha-2, alpha-3 and calling codes, plus country names
 * and flag URLs, including what happens with codes it does not know.
 */
package me.didit.sdk.core.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CountryUtilsTest {
    @Test
    fun alphaCodesConvertBothWaysAndRejectUnknownCodes() {
        // Input case does not matter, and the output is upper case.
        assertEquals("ESP", CountryUtils.alpha2ToAlpha3("es"))
        assertEquals("FR", CountryUtils.alpha3ToAlpha2("fra"))
        assertEquals("GB", CountryUtils.alpha3ToAlpha2("GBR"))
        assertNull(CountryUtils.alpha2ToAlpha3("XX"))
        assertNull(CountryUtils.alpha3ToAlpha2("ZZZ"))
        // A two-letter code passed as alpha-3 gives null instead of being accepted.
        assertNull(CountryUtils.alpha3ToAlpha2("ES"))
    }

    @Test
    fun callingCodesGoBothWaysWithSharedCodesOnTheirMainCountry() {
        // A calling code shared by several countries maps to one of them, +1 to US and 7 to RU,
        // while the reverse still gives the shared code for CA and KZ. The leading plus is
        // optional.
        assertEquals("US", CountryUtils.callingCodeToAlpha2("+1"))
        assertEquals("RU", CountryUtils.callingCodeToAlpha2("7"))
        assertEquals("GB", CountryUtils.callingCodeToAlpha2("+44"))
        assertEquals("1", CountryUtils.alpha2ToCallingCode("ca"))
        assertEquals("7", CountryUtils.alpha2ToCallingCode("KZ"))
        assertEquals("34", CountryUtils.alpha2ToCallingCode("ES"))
        assertNull(CountryUtils.callingCodeToAlpha2("+999"))
        assertNull(CountryUtils.alpha2ToCallingCode("ZZ"))
        // The hand-written table holds real ISO countries only.
        assertEquals(emptyList<String>(), CountryUtils.allCountriesWithCallingCodes.map { it.first }.filter { CountryUtils.alpha2ToAlpha3(it) == null })
    }

    @Test
    fun namesAndFlagsAcceptEitherCodeLength() {
        assertEquals("Spain", CountryUtils.getCountryName("ESP"))
        assertEquals("Spain", CountryUtils.getCountryName("es"))
        // An unknown code comes back unchanged as its own name.
        assertEquals("QQQ", CountryUtils.getCountryName("QQQ"))
        // Flag URLs take the alpha-2 code in lower case, so an alpha-3 input is converted first.
        assertEquals("https://flagcdn.com/w80/es.png", CountryUtils.getFlagUrl("ESP"))
    }
}
