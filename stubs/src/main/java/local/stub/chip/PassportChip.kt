/*
 * Stand-in for the contactless chip of an ePassport (an ICAO Doc 9303 eMRTD applet), the device a
 * phone reads over NFC ISO-DEP. It answers the command APDUs a reader sends: SELECT of the eMRTD
 * applet and of files, GET CHALLENGE and MUTUAL AUTHENTICATE of Basic Access Control with keys
 * derived from the MRZ's document number and dates, then SELECT and READ BINARY of the files it
 * holds under secure messaging (3DES, retail MAC). It has no EF.CardAccess, so a reader that tries
 * PACE first falls back to BAC; it does no Active or Chip Authentication.
 *
 * [PassportChip.issue] makes the files from a document's data with jmrtd's LDS structures: DG1 (the
 * MRZ), DG2 (the face), DG7 (the signature image), DG11 (the holder's full name) and EF.SOD, the
 * data groups' SHA-256 hashes signed by a document signer key made for the chip.
 */
package local.stub.chip

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Date
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.imageio.ImageIO
import net.sf.scuba.data.Gender
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.crypto.engines.DESEngine
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.jmrtd.BACKey
import org.jmrtd.Util
import org.jmrtd.lds.DisplayedImageInfo
import org.jmrtd.lds.ImageInfo
import org.jmrtd.lds.SODFile
import org.jmrtd.lds.icao.DG11File
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File
import org.jmrtd.lds.icao.DG7File
import org.jmrtd.lds.icao.MRZInfo
import org.jmrtd.lds.iso19794.FaceImageInfo
import org.jmrtd.lds.iso19794.FaceInfo

class PassportChip(
    private val documentNumber: String,
    /** YYMMDD, as in the MRZ. */
    private val dateOfBirth: String,
    /** YYMMDD, as in the MRZ. */
    private val dateOfExpiry: String,
    /** File identifier (0x0101 DG1, 0x0102 DG2, ..., 0x011D EF.SOD) to the file's bytes. */
    val files: Map<Int, ByteArray>,
) {
    private class Command(val ins: Int, val p1: Int, val p2: Int, val data: ByteArray, val le: Int)
    private class Answer(val data: ByteArray, val sw: Int)

    private val random = SecureRandom()
    private var appletSelected = false
    private var challenge: ByteArray? = null
    private var session: SecureMessaging? = null
    private var selected: ByteArray? = null

    /** Answers one command APDU with the response APDU (data, then the status word). */
    @Synchronized
    fun transceive(apdu: ByteArray): ByteArray {
        if (apdu.size < 4) return status(SW_WRONG_LENGTH)
        val secured = apdu[0].toInt() and 0x0C == 0x0C
        if (!secured) {
            session = null
            val answer = process(parse(apdu), secured = false)
            return answer.data + status(answer.sw)
        }
        val sm = session ?: return status(SW_SM_MISSING)
        val command = sm.unwrap(apdu)
        if (command == null) {
            session = null
            return status(SW_SM_INCORRECT)
        }
        return sm.wrap(process(command, secured = true))
    }

    private fun process(c: Command, secured: Boolean): Answer = when (c.ins) {
        0xA4 -> select(c, secured)
        0xB0 -> readBinary(c, secured)
        0x84 -> if (!appletSelected) Answer(EMPTY, SW_NOT_FOUND) else {
            challenge = ByteArray(8).also(random::nextBytes)
            Answer(challenge!!, SW_OK)
        }
        0x82 -> mutualAuthenticate(c)
        else -> Answer(EMPTY, SW_INS_NOT_SUPPORTED)
    }

    private fun select(c: Command, secured: Boolean): Answer {
        if (c.p1 == 0x04) {
            if (!c.data.contentEquals(EMRTD_AID)) return Answer(EMPTY, SW_NOT_FOUND)
            appletSelected = true
            session = null
            selected = null
            return Answer(EMPTY, SW_OK)
        }
        if (c.data.size != 2) return Answer(EMPTY, SW_WRONG_LENGTH)
        val fid = ((c.data[0].toInt() and 0xFF) shl 8) or (c.data[1].toInt() and 0xFF)
        if (fid == MASTER_FILE) return Answer(EMPTY, SW_OK)
        val file = files[fid]?.takeIf { appletSelected } ?: return Answer(EMPTY, SW_NOT_FOUND)
        if (!secured) return Answer(EMPTY, SW_SECURITY_NOT_SATISFIED)
        selected = file
        return Answer(EMPTY, SW_OK)
    }

    private fun readBinary(c: Command, secured: Boolean): Answer {
        if (!secured) return Answer(EMPTY, SW_SECURITY_NOT_SATISFIED)
        if (c.p1 and 0x80 != 0) return Answer(EMPTY, SW_FUNCTION_NOT_SUPPORTED)
        val file = selected ?: return Answer(EMPTY, SW_NO_CURRENT_EF)
        val offset = (c.p1 shl 8) or c.p2
        if (offset > file.size) return Answer(EMPTY, SW_WRONG_P1P2)
        val length = minOf(if (c.le <= 0) 256 else c.le, file.size - offset)
        return Answer(file.copyOfRange(offset, offset + length), SW_OK)
    }

    /** BAC: checks the reader's cryptogram against the MRZ keys, answers its own and opens secure messaging. */
    private fun mutualAuthenticate(c: Command): Answer {
        val rndIC = challenge ?: return Answer(EMPTY, SW_CONDITIONS_NOT_SATISFIED)
        challenge = null
        if (c.data.size != 40) return Answer(EMPTY, SW_WRONG_LENGTH)
        val seed = BACKey(documentNumber, dateOfBirth, dateOfExpiry).key
        val kEnc = Util.deriveKey(seed, Util.ENC_MODE)
        val kMac = Util.deriveKey(seed, Util.MAC_MODE)
        val eIFD = c.data.copyOfRange(0, 32)
        if (!mac(kMac, Util.pad(eIFD, 8)).contentEquals(c.data.copyOfRange(32, 40))) return Answer(EMPTY, SW_SECURITY_NOT_SATISFIED)
        val s = crypt(Cipher.DECRYPT_MODE, kEnc, eIFD)
        if (!s.copyOfRange(8, 16).contentEquals(rndIC)) return Answer(EMPTY, SW_SECURITY_NOT_SATISFIED)
        val rndIFD = s.copyOfRange(0, 8)
        val kIFD = s.copyOfRange(16, 32)
        val kIC = ByteArray(16).also(random::nextBytes)
        val eIC = crypt(Cipher.ENCRYPT_MODE, kEnc, rndIC + rndIFD + kIC)
        val sessionSeed = ByteArray(16) { (kIFD[it].toInt() xor kIC[it].toInt()).toByte() }
        val ssc = ByteBuffer.wrap(rndIC.copyOfRange(4, 8) + rndIFD.copyOfRange(4, 8)).long
        session = SecureMessaging(Util.deriveKey(sessionSeed, Util.ENC_MODE), Util.deriveKey(sessionSeed, Util.MAC_MODE), ssc)
        return Answer(eIC + mac(kMac, Util.pad(eIC, 8)), SW_OK)
    }

    /** ICAO 9303 secure messaging: DO'87' (encrypted data), DO'97' (Le), DO'99' (status), DO'8E' (MAC). */
    private class SecureMessaging(val kEnc: SecretKey, val kMac: SecretKey, var ssc: Long) {
        /** The plain command of a protected APDU; null when its MAC or form is wrong. */
        fun unwrap(apdu: ByteArray): Command? {
            ssc++
            if (apdu.size < 5) return null
            val lc = apdu[4].toInt() and 0xFF
            if (apdu.size < 5 + lc) return null
            val objects = tlvs(apdu.copyOfRange(5, 5 + lc)) ?: return null
            val macced = ByteArrayOutputStream()
            macced.write(Util.pad(apdu.copyOfRange(0, 4), 8))
            var data = EMPTY
            var le = -1
            var cc: ByteArray? = null
            for ((tag, raw, value) in objects) when (tag) {
                0x87 -> {
                    macced.write(raw)
                    if (value.isEmpty() || value[0].toInt() != 1) return null
                    data = Util.unpad(crypt(Cipher.DECRYPT_MODE, kEnc, value.copyOfRange(1, value.size)))
                }
                0x97 -> {
                    macced.write(raw)
                    le = value.fold(0) { acc, b -> (acc shl 8) or (b.toInt() and 0xFF) }
                }
                0x8E -> cc = value
                else -> return null
            }
            if (cc == null || !mac(kMac, Util.pad(counter() + macced.toByteArray(), 8)).contentEquals(cc)) return null
            return Command(apdu[1].toInt() and 0xFF, apdu[2].toInt() and 0xFF, apdu[3].toInt() and 0xFF, data, le)
        }

        fun wrap(answer: Answer): ByteArray {
            ssc++
            val body = ByteArrayOutputStream()
            if (answer.data.isNotEmpty()) body.write(tlv(0x87, byteArrayOf(1) + crypt(Cipher.ENCRYPT_MODE, kEnc, Util.pad(answer.data, 8))))
            body.write(tlv(0x99, status(answer.sw)))
            body.write(tlv(0x8E, mac(kMac, Util.pad(counter() + body.toByteArray(), 8))))
            return body.toByteArray() + status(answer.sw)
        }

        private fun counter(): ByteArray = ByteBuffer.allocate(8).putLong(ssc).array()
    }

    companion object {
        /** The eMRTD applet's AID. */
        val EMRTD_AID = byteArrayOf(0xA0.toByte(), 0, 0, 2, 0x47, 0x10, 1)
        const val DG1 = 0x0101
        const val DG2 = 0x0102
        const val DG7 = 0x0107
        const val DG11 = 0x010B
        const val SOD = 0x011D
        private const val MASTER_FILE = 0x3F00

        private const val SW_OK = 0x9000
        private const val SW_WRONG_LENGTH = 0x6700
        private const val SW_SM_MISSING = 0x6987
        private const val SW_SM_INCORRECT = 0x6988
        private const val SW_SECURITY_NOT_SATISFIED = 0x6982
        private const val SW_CONDITIONS_NOT_SATISFIED = 0x6985
        private const val SW_NO_CURRENT_EF = 0x6986
        private const val SW_FUNCTION_NOT_SUPPORTED = 0x6A81
        private const val SW_NOT_FOUND = 0x6A82
        private const val SW_WRONG_P1P2 = 0x6B00
        private const val SW_INS_NOT_SUPPORTED = 0x6D00
        private val EMPTY = ByteArray(0)

        /**
         * A chip holding the data groups of a document: [mrz], the holder's [face] and [signature]
         * (JPEG images) and, when given, the holder's [fullName] in DG11; EF.SOD hashes them all.
         */
        fun issue(mrz: MRZInfo, face: ByteArray, signature: ByteArray? = null, fullName: String? = null): PassportChip {
            val image = ImageIO.read(ByteArrayInputStream(face))
            val faceImage = FaceImageInfo(
                Gender.UNSPECIFIED, FaceImageInfo.EyeColor.UNSPECIFIED, 0, FaceImageInfo.HAIR_COLOR_UNSPECIFIED, 0,
                intArrayOf(0, 0, 0), intArrayOf(0, 0, 0), FaceImageInfo.FACE_IMAGE_TYPE_FULL_FRONTAL,
                FaceImageInfo.IMAGE_COLOR_SPACE_RGB24, FaceImageInfo.SOURCE_TYPE_STATIC_PHOTO_UNKNOWN_SOURCE, 0, 0,
                emptyArray(), image?.width ?: 0, image?.height ?: 0, ByteArrayInputStream(face), face.size,
                FaceImageInfo.IMAGE_DATA_TYPE_JPEG,
            )
            val groups = linkedMapOf(
                1 to DG1File(mrz).encoded,
                2 to DG2File(listOf(FaceInfo(listOf(faceImage)))).encoded,
            )
            signature?.let { groups[7] = DG7File(listOf(DisplayedImageInfo(ImageInfo.TYPE_SIGNATURE_OR_MARK, it))).encoded }
            fullName?.let { groups[11] = DG11File(it, null, null, null as String?, null, null, null, null, null, null, null, null, null).encoded }

            val sha256 = MessageDigest.getInstance("SHA-256")
            val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
            val signer = X500Name("CN=Document Signer, C=${mrz.issuingState.take(2)}")
            val now = System.currentTimeMillis()
            val certificate = JcaX509CertificateConverter().getCertificate(
                JcaX509v3CertificateBuilder(signer, BigInteger.ONE, Date(now - DAY), Date(now + 365 * DAY), signer, keys.public)
                    .build(JcaContentSignerBuilder("SHA256withECDSA").build(keys.private)),
            )
            val sod = SODFile("SHA-256", "SHA256withECDSA", groups.mapValues { sha256.digest(it.value) }, keys.private, certificate)
            val files = groups.mapKeys { 0x0100 or it.key } + (SOD to sod.encoded)
            return PassportChip(mrz.documentNumber, mrz.dateOfBirth, mrz.dateOfExpiry, files)
        }

        private const val DAY = 24 * 3600 * 1000L

        private fun status(sw: Int) = byteArrayOf((sw shr 8).toByte(), sw.toByte())

        private fun crypt(mode: Int, key: SecretKey, data: ByteArray): ByteArray =
            Cipher.getInstance("DESede/CBC/NoPadding").apply { init(mode, key, IvParameterSpec(ByteArray(8))) }.doFinal(data)

        /** ISO 9797-1 MAC algorithm 3 over already padded [data], with the first two DES keys of [key]. */
        private fun mac(key: SecretKey, data: ByteArray): ByteArray {
            val mac = ISO9797Alg3Mac(DESEngine())
            mac.init(KeyParameter(key.encoded.copyOf(16)))
            mac.update(data, 0, data.size)
            return ByteArray(8).also { mac.doFinal(it, 0) }
        }

        private fun tlv(tag: Int, value: ByteArray): ByteArray {
            val length = when {
                value.size < 0x80 -> byteArrayOf(value.size.toByte())
                value.size < 0x100 -> byteArrayOf(0x81.toByte(), value.size.toByte())
                else -> byteArrayOf(0x82.toByte(), (value.size shr 8).toByte(), value.size.toByte())
            }
            return byteArrayOf(tag.toByte()) + length + value
        }

        /** The one-byte-tag objects of [body]: tag, the whole object, its value; null when malformed. */
        private fun tlvs(body: ByteArray): List<Triple<Int, ByteArray, ByteArray>>? {
            val out = mutableListOf<Triple<Int, ByteArray, ByteArray>>()
            var i = 0
            while (i < body.size) {
                val start = i
                val tag = body[i++].toInt() and 0xFF
                if (i >= body.size) return null
                var length = body[i++].toInt() and 0xFF
                if (length > 0x80) {
                    val count = length - 0x80
                    if (count > 2 || i + count > body.size) return null
                    length = (0 until count).fold(0) { acc, k -> (acc shl 8) or (body[i + k].toInt() and 0xFF) }
                    i += count
                }
                if (i + length > body.size) return null
                out += Triple(tag, body.copyOfRange(start, i + length), body.copyOfRange(i, i + length))
                i += length
            }
            return out
        }

        private fun parse(apdu: ByteArray): Command {
            val lc = if (apdu.size > 5) apdu[4].toInt() and 0xFF else 0
            val data = if (lc > 0 && apdu.size >= 5 + lc) apdu.copyOfRange(5, 5 + lc) else ByteArray(0)
            val le = when {
                apdu.size == 5 -> apdu[4].toInt() and 0xFF
                apdu.size > 5 + lc -> apdu[5 + lc].toInt() and 0xFF
                else -> -1
            }
            return Command(apdu[1].toInt() and 0xFF, apdu[2].toInt() and 0xFF, apdu[3].toInt() and 0xFF, data, le)
        }
    }
}
