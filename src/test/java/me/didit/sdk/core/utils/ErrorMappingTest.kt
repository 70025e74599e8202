/*
 * Checks that ErrorMapping turns error keys and server messages into the app's strings, and how it
 * falls back for input it does not know.
 */
package me.didit.sdk.core.utils

import me.didit.sdk.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ErrorMappingTest {
    private val context = RuntimeEnvironment.getApplication()
    private fun message(key: String) = ErrorMapping.getErrorMessage(context, key)

    @Test
    fun errorKeysMapToTheirStringsAndUnknownOnesFallBack() {
        assertEquals("This document has expired.", message("DOCUMENT_EXPIRED"))
        // The exact key wins over the earlier DOCUMENT_EXPIRED it contains.
        assertEquals("Document too old", message("POA_DOCUMENT_EXPIRED"))
        // Matching also works on a full server message, not just a short key.
        assertEquals(context.getString(R.string.error_pdf_encrypted), message("The PDF is encrypted. Please upload a decrypted PDF or a photo instead."))
        // Keys match regardless of case.
        assertEquals("We could not read the machine-readable zone (MRZ).", message("mrz"))
        // SOME_NEW_CODE falls back to the generic message, while the free text on the next line is
        // returned unchanged.
        assertEquals("An unknown error occurred.", message("SOME_NEW_CODE"))
        assertEquals("Upload timed out", message("Upload timed out"))
        assertEquals("Please upload a more recent document.", ErrorMapping.getErrorDescription(context, "POA_DOCUMENT_EXPIRED"))
        // Only known keys have a description; others give null.
        assertNull(ErrorMapping.getErrorDescription(context, "SOME_NEW_CODE"))
    }
}
