/*
 * Stand-in for the device's PDF library behind PdfRenderer, whose native part Robolectric does not
 * run: a Robolectric shadow of PdfRenderer. A document that starts as a PDF opens unless its trailer
 * names an /Encrypt dictionary (it then needs a password); anything else is refused. Applied to
 * every test through src/test/resources/robolectric.properties.
 */
package local.stub.device

import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.IOException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PdfRenderer::class)
class PdfRendererStandIn {
    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        // Read from the descriptor without closing it: the caller owns it.
        val text = String(FileInputStream(input.fileDescriptor).readBytes(), Charsets.ISO_8859_1)
        if (!text.startsWith("%PDF-")) throw IOException("not a PDF document")
        if ("/Encrypt" in text) throw SecurityException("password required or incorrect password")
    }

    @Implementation
    fun close() {}
}
