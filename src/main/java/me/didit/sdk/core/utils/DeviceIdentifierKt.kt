@file:JvmName("DeviceIdentifierKt")

package me.didit.sdk.core.utils

import java.security.MessageDigest
import java.util.TreeMap

/**
 * Pure helper: SHA-256 over sorted "key:value" pairs joined with "|".
 *
 * Nulls are substituted with the empty string before hashing so the input
 * shape is deterministic. Output is the first 32 hex characters.
 */
internal fun computeDeviceClassCompositeHash(stable: Map<String, String?>): String {
    // TreeMap sorts keys, so the hash does not depend on map order. A null value and an empty
    // string hash alike.
    val joined = TreeMap(stable)
        .entries
        .joinToString("|") { "${it.key}:${it.value ?: ""}" }
    val digest = MessageDigest.getInstance("SHA-256").digest(joined.toByteArray(Charsets.UTF_8))
    val sb = StringBuilder(digest.size * 2)
    for (b in digest) {
        val v = b.toInt() and 0xFF
        sb.append("0123456789abcdef"[v ushr 4])
        sb.append("0123456789abcdef"[v and 0x0F])
    }
    // Keeps the first 32 hex characters, i.e. 16 bytes of the digest.
    return sb.toString().take(32)
}
