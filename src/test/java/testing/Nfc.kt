package testing

import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.IsoDep
import android.nfc.tech.TagTechnology
import android.os.Bundle
import local.stub.chip.PassportChip
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

/**
 * Where the passport chip stand-in joins the phone: IsoDep.transceive, the one call through which
 * every APDU of the reader (scuba's IsoDepCardService under jmrtd) reaches a tag. The rest of the
 * tag (connect, timeout, close) stays Robolectric's. Tests that read a chip run with
 * `@Config(shadows = [ShadowChipIsoDep::class])`.
 */
@Implements(IsoDep::class)
class ShadowChipIsoDep : ShadowIsoDep() {
    @Implementation
    override fun transceive(data: ByteArray): ByteArray = (held ?: throw TagLostException("Tag was lost.")).transceive(data)

    companion object {
        /** The chip held against the phone; none answers as a tag taken away. */
        @Volatile
        var held: PassportChip? = null
    }
}

/** Gives the device NFC hardware, switched on unless [enabled] is false; returns its adapter. */
fun nfcHardware(enabled: Boolean = true): NfcAdapter {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
    ShadowNfcAdapter.setNfcHardwareExists(true)
    return NfcAdapter.getDefaultAdapter(app).also { shadowOf(it).setEnabled(enabled) }
}

/** Holds [chip] against the phone: the adapter hands the reader-mode callback an ISO-DEP tag that [chip] answers. */
fun presentChip(chip: PassportChip) {
    ShadowChipIsoDep.held = chip
    val tag = ReflectionHelpers.callStaticMethod<Tag>(
        Tag::class.java, "createMockTag",
        from(ByteArray::class.java, byteArrayOf(4, 1, 2, 3)),
        from(IntArray::class.java, intArrayOf(TagTechnology.ISO_DEP)),
        from(Array<Bundle>::class.java, arrayOf(Bundle())),
        from(Long::class.javaPrimitiveType, 0L),
    )
    shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).dispatchTagDiscovered(tag)
}
