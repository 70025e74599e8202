/*
 * Part of the stand-ins for the wallet side (the wallet kit's stand-in wallet signs with it, the
 * stand-in server checks with it): Ethereum personal-message signatures over secp256k1, as wallets
 * make them for personal_sign (EIP-191 hash, ECDSA with RFC 6979 nonces, low s, v = 27 + recovery
 * id) and recovery of the public key that made one. Built on BouncyCastle.
 */
package local.stub.server

import java.math.BigInteger
import org.bouncycastle.crypto.digests.KeccakDigest
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.ec.CustomNamedCurves
import org.bouncycastle.crypto.params.ECDomainParameters
import org.bouncycastle.crypto.params.ECPrivateKeyParameters
import org.bouncycastle.crypto.signers.ECDSASigner
import org.bouncycastle.crypto.signers.HMacDSAKCalculator
import org.bouncycastle.math.ec.ECAlgorithms
import org.bouncycastle.util.BigIntegers
import org.bouncycastle.util.encoders.Hex

object EthSignatures {
    private val curve = CustomNamedCurves.getByName("secp256k1")
    private val domain = ECDomainParameters(curve.curve, curve.g, curve.n, curve.h)

    fun keccak256(bytes: ByteArray): ByteArray {
        val digest = KeccakDigest(256)
        digest.update(bytes, 0, bytes.size)
        return ByteArray(32).also { digest.doFinal(it, 0) }
    }

    /** The hash a wallet signs for personal_sign: keccak256 of the EIP-191 prefix and the message. */
    fun personalMessageHash(message: ByteArray): ByteArray =
        keccak256("\u0019Ethereum Signed Message:\n${message.size}".toByteArray(Charsets.UTF_8) + message)

    /** The uncompressed public key (65 bytes, 04‖X‖Y) of [privateKey]. */
    fun publicKey(privateKey: BigInteger): ByteArray = curve.g.multiply(privateKey).normalize().getEncoded(false)

    /** The lower-case 0x address of [publicKey]: the last 20 bytes of keccak256(X‖Y). */
    fun address(publicKey: ByteArray): String =
        "0x" + Hex.toHexString(keccak256(publicKey.copyOfRange(1, 65)).copyOfRange(12, 32))

    /** r‖s‖v (65 bytes) of [hash] signed with [privateKey]. */
    fun sign(hash: ByteArray, privateKey: BigInteger): ByteArray {
        val signer = ECDSASigner(HMacDSAKCalculator(SHA256Digest()))
        signer.init(true, ECPrivateKeyParameters(privateKey, domain))
        val (r, s0) = signer.generateSignature(hash)
        val s = if (s0 > curve.n.shiftRight(1)) curve.n - s0 else s0
        val key = publicKey(privateKey)
        val recId = (0..1).first { recover(hash, r, s, it)?.contentEquals(key) == true }
        return BigIntegers.asUnsignedByteArray(32, r) + BigIntegers.asUnsignedByteArray(32, s) + (27 + recId).toByte()
    }

    /** The public key that made [signature] (r‖s‖v) over [hash]; null when none can have. */
    fun recover(hash: ByteArray, signature: ByteArray): ByteArray? {
        if (signature.size != 65) return null
        val v = signature[64].toInt() and 0xff
        val recId = if (v >= 27) v - 27 else v
        if (recId !in 0..1) return null
        return recover(hash, BigInteger(1, signature.copyOfRange(0, 32)), BigInteger(1, signature.copyOfRange(32, 64)), recId)
    }

    private fun recover(hash: ByteArray, r: BigInteger, s: BigInteger, recId: Int): ByteArray? {
        val n = curve.n
        if (r.signum() <= 0 || r >= n || s.signum() <= 0 || s >= n) return null
        // The point R whose x is r and whose y has the parity of the recovery id.
        val point = try {
            curve.curve.decodePoint(byteArrayOf((2 + recId).toByte()) + BigIntegers.asUnsignedByteArray(32, r))
        } catch (_: IllegalArgumentException) {
            return null
        }
        val rInv = r.modInverse(n)
        val e = BigInteger(1, hash)
        // Q = r⁻¹(sR − eG)
        val q = ECAlgorithms.sumOfTwoMultiplies(curve.g, n.subtract(e).multiply(rInv).mod(n), point, s.multiply(rInv).mod(n))
        return if (q.isInfinity) null else q.normalize().getEncoded(false)
    }
}
