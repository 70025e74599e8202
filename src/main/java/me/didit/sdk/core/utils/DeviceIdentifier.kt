/*
 * Assembles a v2 device fingerprint as a map from two random UUIDs kept in SharedPreferences,
 * salted and truncated SHA-256 hashes of the Android ID and the Widevine unique id, a hash of
 * Build fields, raw Build fields, an integrity block and, optionally, a Play Integrity token.
 * makePayload is the entry point and calls each getter in turn. Results are cached in volatile
 * fields for the life of the process. The two ids and the composite hash use a double-checked lock
 * on the object. ssaid and widevineId cache without a lock and store only successful results, so a
 * null is looked up again on every call.
 */
package me.didit.sdk.core.utils

import android.annotation.SuppressLint
import android.content.Context
import android.media.MediaDrm
import android.os.Build
import android.provider.Settings
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.integrity.IntegrityManager
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityTokenRequest
import com.google.android.play.core.integrity.IntegrityTokenResponse
import me.didit.sdk.core.integrity.DeviceIntegrity
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit

object DeviceIdentifier {

    /**
     * One preferences file holds both the v1 and the v2 id, so renaming it or either key makes an
     * existing install generate fresh ids.
     */
    private const val PREF_NAME = "didit_sdk_prefs"
    // v1 random per-install id under key "device_id".
    private const val KEY_DEVICE_ID_LEGACY = "device_id"

    // v2 storage key (schema didit-fp-v2).
    private const val KEY_PERSISTENT_ID_V2 = "persistent_device_id_v2"

    // Known-bad SSAID value; treated as absent.
    private const val SSAID_FALLBACK_BUG_VALUE = "9774d56d682e549c"

    /**
     * Used only to construct MediaDrm in widevineId; if the device lacks this scheme, the
     * constructor throws, runCatching catches it, and widevineId returns null.
     */
    private val WIDEVINE_UUID = UUID(-1301668207276963122L, -6645017420763422227L)

    @Volatile private var cachedDeviceId: String? = null
    @Volatile private var cachedPersistentId: String? = null
    @Volatile private var cachedSsaid: String? = null
    @Volatile private var cachedWidevineId: String? = null
    @Volatile private var cachedCompositeHash: String? = null

    /**
     * Returns the legacy v1 random per-install identifier, sent as the
     * `legacy_id` field of the v2 envelope.
     */
    fun getDeviceId(context: Context): String {
        // This read takes no lock; the second null check inside synchronized stops two racing
        // threads from each creating and storing a different UUID.
        cachedDeviceId?.let { return it }
        return synchronized(this) {
            cachedDeviceId ?: run {
                val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                var id = prefs.getString(KEY_DEVICE_ID_LEGACY, null)
                if (id == null) {
                    id = UUID.randomUUID().toString()
                    // apply() writes asynchronously, and setting the cache right after means later
                    // calls in this process get the same id even before the disk write finishes.
                    prefs.edit().putString(KEY_DEVICE_ID_LEGACY, id).apply()
                }
                cachedDeviceId = id
                id
            }
        }
    }

    /**
     * Returns the v2 persistent identifier: a random UUID stored under the
     * v2 prefs key on first use and reused afterwards.
     */
    fun getPersistentDeviceId(context: Context): String {
        cachedPersistentId?.let { return it }
        return synchronized(this) {
            cachedPersistentId ?: run {
                val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                var id = prefs.getString(KEY_PERSISTENT_ID_V2, null)
                if (id == null) {
                    id = UUID.randomUUID().toString()
                    prefs.edit().putString(KEY_PERSISTENT_ID_V2, id).apply()
                }
                cachedPersistentId = id
                id
            }
        }
    }

    /**
     * Build the v2 envelope.
     *
     * When [gcpProjectNumber] and [nonce] are both non-blank, also fetches a
     * Google Play Integrity API classic token and embeds it as
     * `play_integrity_token` in the payload.
     */
    fun makePayload(
        context: Context,
        gcpProjectNumber: String = "",
        nonce: String = "",
    ): Map<String, Any?> {
        // Both ids are read first, so a first call creates and persists them. Every key except
        // play_integrity_token is always present, even when its value is null (ssaid and
        // widevine_id may be).
        val persistentId = getPersistentDeviceId(context)
        val legacyId = getDeviceId(context)
        val ssaid = ssaid(context)
        val widevineId = widevineId()
        val compositeHash = compositeHash()
        val hardware = hardwareSignals()
        val integrity = DeviceIntegrity.makeIntegrityBlock(context)

        val payload = mutableMapOf<String, Any?>(
            "version" to 2,
            "schema" to "didit-fp-v2",
            "platform" to "android",
            "persistent_id" to persistentId,
            "legacy_id" to legacyId,
            "ssaid" to ssaid,
            "widevine_id" to widevineId,
            "composite_hash" to compositeHash,
            "hardware" to hardware,
            "sdk_version" to "4.5.2",
            "integrity" to integrity,
        )

        // A failed, timed-out or null token leaves the key out entirely instead of mapping it to
        // null.
        if (gcpProjectNumber.isNotBlank() && nonce.isNotBlank()) {
            playIntegrityToken(context, gcpProjectNumber, nonce)?.let { token ->
                payload["play_integrity_token"] = token
            }
        }
        return payload
    }

    /**
     * Blocking Play Integrity classic token request, made through reflection.
     * Returns `null` on blank input or any error.
     */
    @Suppress("UNCHECKED_CAST")
    fun playIntegrityToken(
        context: Context,
        gcpProjectNumber: String,
        nonce: String,
    ): String? {
        if (gcpProjectNumber.isBlank() || nonce.isBlank()) return null
        // Any exception ends as null, including a NumberFormatException from toLong on a
        // non-numeric project number and an InvocationTargetException wrapping a failure inside an
        // invoked method.
        return runCatching {
            // IntegrityManagerFactory.create(context)
            val createMethod = IntegrityManagerFactory::class.java.getMethod("create", Context::class.java)
            val manager = createMethod.invoke(null, context.applicationContext)

            // IntegrityTokenRequest.Builder
            val builderClass = IntegrityTokenRequest.Builder::class.java
            val builder = builderClass.getConstructor().newInstance()
            builderClass.getMethod("setNonce", String::class.java).invoke(builder, nonce)
            builderClass.getMethod("setCloudProjectNumber", java.lang.Long.TYPE)
                .invoke(builder, gcpProjectNumber.toLong())
            val request = builderClass.getMethod("build").invoke(builder)

            // val task = manager.requestIntegrityToken(request); Tasks.await(task, 5, SECONDS)
            val requestTokenMethod = IntegrityManager::class.java.getMethod(
                "requestIntegrityToken",
                request!!.javaClass.superclass,
            )
            // The lookup uses the superclass of the built request's runtime class as the parameter
            // type, so getMethod matches the declared parameter rather than the concrete subclass.
            val task = requestTokenMethod.invoke(manager, request)

            val awaitMethod = Tasks::class.java.getMethod(
                "await",
                Task::class.java,
                java.lang.Long.TYPE,
                TimeUnit::class.java,
            )
            val timeout = 5L
            // This blocks the calling thread for up to 5 seconds. Tasks.await throws on timeout or
            // when called on the main thread, and both cases become null, so a token is only
            // obtained off the main thread.
            val response = awaitMethod.invoke(null, task, timeout, TimeUnit.SECONDS)

            // response.token()
            val tokenMethod = IntegrityTokenResponse::class.java.getMethod("token")
            tokenMethod.invoke(response) as? String
        }.getOrNull()
    }

    /**
     * Truncated SHA-256 of the package name and `android_id`. Filters the
     * known bad value. Returns null when absent/unavailable.
     */
    @SuppressLint("HardwareIds")
    fun ssaid(context: Context): String? {
        cachedSsaid?.let { return it }
        return runCatching {
            val raw = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            // Because runCatching is inline, this return exits ssaid itself with null, and nothing
            // is cached for that case.
            if (raw.isNullOrEmpty() || raw == SSAID_FALLBACK_BUG_VALUE) return null
            // Mix package name so SSAID differs across packages on the same device.
            sha256("${context.packageName}:$raw").take(32).also { cachedSsaid = it }
        }.getOrNull()
    }

    /**
     * Truncated SHA-256 of the Widevine DRM `deviceUniqueId`. Returns null
     * when MediaDrm is unavailable.
     */
    fun widevineId(): String? {
        cachedWidevineId?.let { return it }
        return runCatching {
            val drm = MediaDrm(WIDEVINE_UUID)
            // The finally block releases the DRM object even when reading the property throws.
            val raw = try {
                drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID)
            } finally {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    drm.release()
                } else {
                    drm.release()
                }
            }
            // The raw bytes are hex-encoded before hashing, so the hash input is a lowercase hex
            // string rather than the bytes themselves.
            sha256(raw.toHexString()).take(32).also { cachedWidevineId = it }
        }.getOrNull()
    }

    /**
     * Truncated SHA-256 over a fixed set of stable Build + ABI fields. Nulls
     * are substituted with empty string before hashing to keep the input
     * shape deterministic.
     */
    fun compositeHash(): String {
        cachedCompositeHash?.let { return it }
        return synchronized(this) {
            // computeDeviceClassCompositeHash sorts the keys, so map order does not affect the
            // result. These signals leave out fingerprint, sdk_int and release, which
            // hardwareSignals does send.
            cachedCompositeHash ?: computeDeviceClassCompositeHash(stableDeviceClassSignals())
                .also { cachedCompositeHash = it }
        }
    }

    // ── Internals ─────────────────────────────────────────────────────────────

    private fun stableDeviceClassSignals(): Map<String, String?> = mapOf(
        "platform" to "android",
        "manufacturer" to Build.MANUFACTURER,
        "brand" to Build.BRAND,
        "model" to Build.MODEL,
        "device" to Build.DEVICE,
        "product" to Build.PRODUCT,
        "hardware" to Build.HARDWARE,
        "board" to Build.BOARD,
        "abi_list" to Build.SUPPORTED_ABIS?.joinToString(","),
    )

    /**
     * These values are sent unhashed under "hardware", together with the OS build fields that the
     * composite hash excludes.
     */
    private fun hardwareSignals(): Map<String, Any?> = mapOf(
        "manufacturer" to Build.MANUFACTURER,
        "brand" to Build.BRAND,
        "model" to Build.MODEL,
        "device" to Build.DEVICE,
        "product" to Build.PRODUCT,
        "hardware" to Build.HARDWARE,
        "board" to Build.BOARD,
        "fingerprint" to Build.FINGERPRINT,
        "sdk_int" to Build.VERSION.SDK_INT,
        "release" to Build.VERSION.RELEASE,
        "abi_list" to Build.SUPPORTED_ABIS.joinToString(","),
    )

    /**
     * Returns all 64 lowercase hex characters; each caller truncates the result itself.
     */
    private fun sha256(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        return digest.toHexString()
    }

    private fun ByteArray.toHexString(): String {
        val sb = StringBuilder(size * 2)
        for (b in this) {
            // Masking turns a negative byte into 0..255 before taking the two nibbles, e.g. byte
            // -1 gives v=255 and "ff", and byte 10 gives "0a".
            val v = b.toInt() and 0xFF
            sb.append("0123456789abcdef"[v ushr 4])
            sb.append("0123456789abcdef"[v and 0x0F])
        }
        return sb.toString()
    }
}
