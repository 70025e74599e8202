package me.didit.sdk.core.integrity

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Debug
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import me.didit.sdk.core.utils.DeviceInfo

/**
 * Device-integrity block: a schema'd statement of the device's own posture.
 *
 *
 * Every check returns `null` when it is not meaningfully checkable (a probe that throws, an
 * unreadable file, an unavailable service) - NEVER a false "looks fine".
 *
 *
 * ## Transport
 *
 *
 * ```
 * {
 * "schema_version": 1,
 * "platform": "android",
 * "sdk_version": "4.5.2",
 * "collected_at": "<ISO-8601>",     // ISO-8601 UTC
 * "security": { rootAccessible, hooking, debugger },
 * "environment": { emulator },
 * "capture": { externalDevice },
 * }
 * ```
 *
 *
 * A `false` boolean is meaningfully-checked-and-clean (emitted); an absent key is
 * not-checked (omitted).
 */
object DeviceIntegrity {
  /** The payload schema version this SDK emits. */
  private const val SCHEMA_VERSION = 1

  /** Well-known root-indicator file paths. */
  private val ROOT_BINARY_PATHS = listOf(
    "/system/app/Superuser.apk",
    "/sbin/su",
    "/system/bin/su",
    "/system/xbin/su",
    "/data/local/xbin/su",
    "/data/local/bin/su",
    "/system/sd/xbin/su",
    "/system/bin/failsafe/su",
    "/data/local/su",
    "/su/bin/su",
    "/system/bin/magisk",
    "/sbin/magisk",
    "/data/adb/magisk",
    "/data/adb/modules",
  )

  /** Substrings that indicate a runtime-injection / hooking framework is resident in the process. */
  private val HOOKING_LIBRARY_MARKERS = listOf("frida", "gadget", "xposed", "lspos", "substrate", "riru", "zygisk")

  /**
   * Class names whose mere presence (e.g. a Xposed bridge) indicates an attacker is running.
   * Probed with a `Class.forName` check.
   */
  private val HOOKING_CLASS_NAMES = listOf(
    "de.robv.android.xposed.XposedBridge",
    "de.robv.android.xposed.XposedHelpers",
    "org.lsposed.lspd.core.Main",
  )

  /**
   * Best-effort "is the platform running this on an emulator". `null` when indeterminate.
   * Reuses [DeviceInfo.isRunningOnEmulator].
   */
  fun isEmulator(): Boolean? = runCatching { DeviceInfo.isRunningOnEmulator() }.getOrNull()

  /**
   * Whether the process appears to host a code-injection / hooking framework. `true` = a
   * recognized instrumentation artifact was found (a Xposed bridge class loaded, or a
   * Frida/Substrate/Xposed marker in the process memory map); `false` = the introspection
   * succeeded and found none; `null` = could not be made.
   */
  fun isHookingDetected(): Boolean? = runCatching {
    // A resident hooking framework's bridge class is loadable in-process.
    for (name in HOOKING_CLASS_NAMES) {
      // The inner runCatching turns a missing class into "not present", so one absent name does
      // not push the whole probe to null.
      if (runCatching { Class.forName(name) }.isSuccess) {
        return@runCatching true
      }
    }
    // The process memory map carries an injected library (Frida gadget / agent, Xposed). An
    // unreadable map degrades to null, not false. Any entry naming a known injection-framework
    // library is a detection.
    val maps = File("/proc/self/maps")
    // The class probe runs first, so a found bridge class still yields true when the memory map is
    // unreadable.
    if (!maps.canRead()) {
      return@runCatching null
    }
    maps.bufferedReader().useLines { lines ->
      lines.any { line ->
        val lower = line.lowercase()
        // Matching is a case-insensitive substring test anywhere in the line, including library
        // paths.
        HOOKING_LIBRARY_MARKERS.any { lower.contains(it) }
      }
    }
  }.getOrNull()

  /**
   * Whether the process appears to be running with elevated privileges (a root posture).
   * `true` = a conventional root indicator file was found; `false` = the filesystem probe ran
   * and found none; `null` = the probe could not be made.
   */
  fun isRooted(): Boolean? = runCatching {
    // The known root indicators live in fixed locations the app can `File.exists()` against
    // without any elevated permission.
    ROOT_BINARY_PATHS.any { File(it).exists() }
  }.getOrNull()

  /**
   * True when any camera reports external lens facing or an external hardware level. False when no
   * camera matches, including when there are no cameras at all. Null when the camera service is
   * missing or a query throws.
   */
  fun externalCaptureDevicePresent(context: Context): Boolean? {
    return runCatching {
      // A missing camera service means the check could not be made, so it yields null rather than
      // false.
      val manager = context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager ?: return@runCatching null
      var external = false
      for (id in manager.cameraIdList) {
        val characteristics = manager.getCameraCharacteristics(id)
        val facing = characteristics.get(CameraCharacteristics.LENS_FACING)
        val hardwareLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)
        // && binds tighter than ||, so either condition on its own marks the camera as external.
        if (facing != null && facing == CameraCharacteristics.LENS_FACING_EXTERNAL ||
          hardwareLevel != null && hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL
        ) {
          external = true
          break
        }
      }
      external
    }.getOrNull()
  }

  /**
   * Probes returning null leave their key out. The three sub-maps are always present, even when
   * empty.
   */
  fun makeIntegrityBlock(context: Context): Map<String, Any> {
    val security = mutableMapOf<String, Any>()
    isRooted()?.let { security["rootAccessible"] = it }
    isHookingDetected()?.let { security["hooking"] = it }
    isDebuggerAttached()?.let { security["debugger"] = it }

    val environment = mutableMapOf<String, Any>()
    isEmulator()?.let { environment["emulator"] = it }

    val capture = mutableMapOf<String, Any>()
    externalCaptureDevicePresent(context)?.let { capture["externalDevice"] = it }

    return mapOf(
      "schema_version" to SCHEMA_VERSION,
      "platform" to "android",
      "sdk_version" to "4.5.2",
      "collected_at" to iso8601Now(),
      "security" to security,
      "environment" to environment,
      "capture" to capture,
    )
  }

  /**
   * Whether a debugger is connected, or `/proc/self/status` reports a non-zero tracer PID.
   * `null` when the pseudo-file is not readable or the probe fails.
   */
  fun isDebuggerAttached(): Boolean? = runCatching {
    // A connected debugger returns true before the status file is read, so an unreadable status
    // file cannot hide it.
    if (Debug.isDebuggerConnected()) {
      return@runCatching true
    }
    val status = File("/proc/self/status")
    if (!status.canRead()) {
      return@runCatching null
    }
    // Only an unreadable file gives null. A file with no TracerPid line gives false.
    status.useLines { lines ->
      lines.filter { it.startsWith("TracerPid:") }
        .map { it.substringAfter(':').trim().toIntOrNull() ?: 0 }
        .any { it > 0 }
    }
  }.getOrNull()

  /** Current wall-clock time as ISO-8601 UTC, whole seconds. */
  private fun iso8601Now(): String {
    // The formatter is built per call because SimpleDateFormat is not thread-safe. Locale.US keeps
    // ASCII digits whatever the device locale is.
    val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    return fmt.format(Date())
  }
}
