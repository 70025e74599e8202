package testing

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Calendar
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.encryption.AccessPermission
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Files a test hands to the SDK's pickers, as a device's documents provider would: each is kept
 * in the app's cache and served as content://testing.files/NAME with its MIME type. Streams are
 * served through Robolectric's content resolver: closing a provider's file descriptor needs
 * reflection into java.io that Java 17 refuses.
 */
class TestFiles : ContentProvider() {
    companion object {
        private const val AUTHORITY = "testing.files"
        private val types = ConcurrentHashMap<String, String>()

        /** Stores [bytes] as [name] of [type] and returns its content URI. */
        fun put(name: String, type: String, bytes: ByteArray): Uri {
            val app = RuntimeEnvironment.getApplication()
            Robolectric.setupContentProvider(TestFiles::class.java, AUTHORITY)
            File(app.cacheDir, name).writeBytes(bytes)
            types[name] = type
            val uri = Uri.parse("content://$AUTHORITY/$name")
            shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
            return uri
        }
    }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = types[uri.lastPathSegment]
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(context!!.cacheDir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<out String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
}

/**
 * Answers the picker the screen opened last, as the user picking [uri] would (null: backing out),
 * and returns the intent the picker was opened with.
 */
fun Flow.answerPicker(uri: Uri?): Intent {
    val shadow = shadowOf(activity)
    val opened = shadow.nextStartedActivityForResult ?: error("no picker opened: ${text()}")
    shadow.receiveResult(opened.intent, if (uri != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, uri?.let { Intent().setData(it) })
    repeat(3) { example.host.pumpMainLooper() }
    return opened.intent
}

// PDFBox warns of each standard font it stands in for; the tests' PDFs need no such warning.
private val pdfboxLog = java.util.logging.Logger.getLogger("org.apache.pdfbox").apply { level = java.util.logging.Level.SEVERE }

/** A one-page PDF showing [lines], created on [created] (none when null), locked with [password] when given. */
fun pdfFile(lines: List<String>, created: Calendar? = null, password: String? = null): ByteArray = PDDocument().use { doc ->
    val page = PDPage()
    doc.addPage(page)
    PDPageContentStream(doc, page).use { text ->
        text.beginText()
        text.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 12f)
        text.newLineAtOffset(50f, 700f)
        lines.forEach { text.showText(it); text.newLineAtOffset(0f, -16f) }
        text.endText()
    }
    doc.documentInformation.creationDate = created
    password?.let { doc.protect(StandardProtectionPolicy("owner-$it", it, AccessPermission()).apply { encryptionKeyLength = 128 }) }
    ByteArrayOutputStream().also { doc.save(it) }.toByteArray()
}

/** A [width] x [height] PNG of one colour. */
fun pngFile(width: Int, height: Int): ByteArray {
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    image.graphics.apply { color = java.awt.Color(0x2E6FD8); fillRect(0, 0, width, height); dispose() }
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}
