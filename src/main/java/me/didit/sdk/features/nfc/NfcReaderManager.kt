/*
 * Reads an electronic travel document over NFC: startReading puts the adapter into reader mode,
 * the first tag seen is processed on a background IO coroutine, and the outcome is published
 * through four StateFlows (isReading, progress, error, readResult). For each tag the manager
 * connects through IsoDep and builds BAC credentials from the MRZ key string. It tries each PACE
 * configuration advertised in EF.CardAccess until one works, falls back to BAC otherwise, then
 * reads a fixed list of files and hex-encodes them. The atomic isProcessingTag flag and the
 * volatile isCancelled flag are shared between the caller thread and the IO worker, and
 * stopReading or reset set isCancelled so a running read drops its result. startReading must be
 * called again after each attempt, because reader mode is disabled once a tag has been handled.
 */
package me.didit.sdk.features.nfc

import android.app.Activity
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.IsoDep
import android.os.Bundle
import android.util.Log

import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.nfc.models.NfcError
import me.didit.sdk.features.nfc.models.NfcReadPhase
import me.didit.sdk.features.nfc.models.NfcReadProgress
import me.didit.sdk.features.nfc.models.NfcReadResult
import me.didit.sdk.features.nfc.models.toHexString

import net.sf.scuba.smartcards.CardService
import net.sf.scuba.smartcards.CardServiceException

import org.jmrtd.BACKey
import org.jmrtd.BACKeySpec
import org.jmrtd.PassportService
import org.jmrtd.lds.CardAccessFile
import org.jmrtd.lds.PACEInfo

/**
 * NFC Reader Manager — handles ISO-DEP communication and PACE/BAC authentication.
 *
 * All public [StateFlow] values are thread-safe via [MutableStateFlow].
 */
internal class NfcReaderManager {

    // ---------- State ----------

    private val _isReading = MutableStateFlow(false)
    val isReading: StateFlow<Boolean> = _isReading.asStateFlow()

    /**
     * Advances from WAITING to AUTHENTICATING to READING and then SUCCESS, with a 0..1 fraction
     * and the name of the file being read.
     */
    private val _progress = MutableStateFlow(NfcReadProgress())
    val progress: StateFlow<NfcReadProgress> = _progress.asStateFlow()

    /**
     * Null while a read is pending or after success; set once per failed attempt, together with
     * isReading going false.
     */
    private val _error = MutableStateFlow<NfcError?>(null)
    val error: StateFlow<NfcError?> = _error.asStateFlow()

    /**
     * Set only when both DG1 and DG2 were read, so a non-null value always holds both.
     */
    private val _readResult = MutableStateFlow<NfcReadResult?>(null)
    val readResult: StateFlow<NfcReadResult?> = _readResult.asStateFlow()

    // ---------- Configuration ----------

    private val dataGroupsToRead: List<Short> =
        listOf(
            PassportService.EF_DG1,
            PassportService.EF_DG2, // Required: encoded face
            (0x01 shl 8 or 0x07).toShort(), // EF_DG7: displayed signature image
            (0x01 shl 8 or 0x0B).toShort(), // EF_DG11: additional personal details
            (0x01 shl 8 or 0x1D).toShort(), // EF_SOD: document security object
        )

    /**
     * Gives each file its key in the result map and its progress label; readDataGroups skips any
     * ID that has no entry here.
     */
    private val dataGroupNames =
        mapOf(
            PassportService.EF_DG1 to "DG1",
            PassportService.EF_DG2 to "DG2",
            (0x01 shl 8 or 0x07).toShort() to "DG7",
            (0x01 shl 8 or 0x0B).toShort() to "DG11",
            (0x01 shl 8 or 0x1D).toShort() to "SOD",
        )

    /**
     * A read failure on any of these IDs aborts the whole read by rethrowing, while other files
     * are allowed to fail.
     */
    private val requiredDataGroups =
        setOf(
            PassportService.EF_DG1,
            PassportService.EF_DG2,
        )

    /**
     * Lets only one tag be processed at a time; it is set in handleTagDiscovered and cleared in
     * processTag's finally block.
     */
    private val isProcessingTag = AtomicBoolean(false)

    /**
     * Written on the caller's thread and read on the IO worker, hence volatile; it is checked
     * between files so a cancel takes effect after the current file.
     */
    @Volatile private var isCancelled = false

    private var nfcAdapter: NfcAdapter? = null
    /**
     * SupervisorJob keeps one failed read coroutine from cancelling the scope, so later tags can
     * still launch.
     */
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // ========== Public API ==========

    fun startReading(
        activity: Activity,
        mrzKey: String,
    ) {
        // An empty key fails at once, before any state is reset or the adapter is touched.
        if (mrzKey.isEmpty()) {
            _error.value = NfcError.NoMrzKey
            return
        }

        this.mrzKey = mrzKey
        this.currentActivity = activity
        _isReading.value = true
        _error.value = null
        _readResult.value = null
        // Previous outcomes are cleared before the adapter checks, so an unavailable or disabled
        // adapter leaves a fresh error rather than a stale result.
        _progress.value = NfcReadProgress(progress = 0f, message = null, phase = NfcReadPhase.WAITING)

        val adapter = NfcAvailability.getAdapter(activity)
        if (adapter == null) {
            _error.value = NfcError.NfcNotAvailable
            _isReading.value = false
            return
        }

        if (!adapter.isEnabled) {
            _error.value = NfcError.NfcDisabled
            _isReading.value = false
            return
        }

        nfcAdapter = adapter
        isCancelled = false
        // The flags are cleared only after the adapter checks pass, so a failed start does not
        // re-arm tag handling.
        isProcessingTag.set(false)

        // Polls NFC-A and NFC-B only; skipping the NDEF check stops the system from probing the
        // chip for NDEF content before the callback runs.
        val flags =
            NfcAdapter.FLAG_READER_NFC_A or
                NfcAdapter.FLAG_READER_NFC_B or
                NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS or
                NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK

        val extras =
            Bundle().apply {
                // Android reads this value in milliseconds, so the presence check on a detected
                // tag runs every 10 seconds.
                putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 10000)
            }

        adapter.enableReaderMode(activity, { tag -> handleTagDiscovered(tag) }, flags, extras)

        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[NfcReaderManager] Reader mode enabled, waiting for tag...")
        }
    }

    /**
     * Sets isCancelled before disabling reader mode so an in-flight read stops at the next file
     * boundary, and processTag suppresses any error it throws.
     */
    fun stopReading() {
        isCancelled = true
        disableReaderMode()
        _isReading.value = false
    }

    fun reset() {
        stopReading()
        _progress.value = NfcReadProgress()
        _error.value = null
        _readResult.value = null
        mrzKey = null
        currentActivity = null
        nfcAdapter = null
        isProcessingTag.set(false)
        // Stays set so a read still running on ioScope drops its outcome; startReading clears it.
        isCancelled = true
    }

    // ========== Private ==========

    private var currentActivity: Activity? = null
    private var mrzKey: String? = null

    /**
     * Runs as the reader-mode callback; the compare-and-set drops a second tag delivered while one
     * is still being handled.
     */
    private fun handleTagDiscovered(tag: Tag) {
        if (!isProcessingTag.compareAndSet(false, true)) {
            if (SdkLogger.isEnabled) {
                Log.w("DiditSDK", "[NfcReaderManager] Tag discovered but already processing, ignoring")
            }
            return
        }

        // Releases the flag straight away so the check does not leave the manager stuck in the
        // processing state.
        if (isCancelled) {
            isProcessingTag.set(false)
            return
        }

        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[NfcReaderManager] Tag discovered")
        }
        ioScope.launch { processTag(tag) }
    }

    /**
     * Authenticates the chip and reads its files, and always releases the processing flag and
     * reader mode in finally, so each startReading produces at most one read attempt.
     */
    private fun processTag(tag: Tag) {
        val isoDep = IsoDep.get(tag)
        // A tag without ISO-DEP support cannot hold the document, so the attempt ends here as
        // TagLost.
        if (isoDep == null) {
            _error.value = NfcError.TagLost
            _isReading.value = false
            isProcessingTag.set(false)
            disableReaderMode()
            return
        }

        try {
            // 30-second timeout
            isoDep.timeout = 30000
            isoDep.connect()

            if (SdkLogger.isEnabled) {
                Log.i("DiditSDK", "[NfcReaderManager] IsoDep connected, timeout=${isoDep.timeout}ms")
            }

            _progress.value = _progress.value.copy(phase = NfcReadPhase.AUTHENTICATING)

            // startReading sets mrzKey before enabling reader mode; if reset has cleared it, the
            // resulting exception goes through the error handling below.
            val mrzKey = this.mrzKey!!
            val bacKey = parseMrzKey(mrzKey)

            // The BAC key is built before any card I/O, so a malformed MRZ key fails before the
            // chip is opened.
            val cardService = CardService.getInstance(isoDep)
            cardService.open()
            val passportService =
                PassportService(
                    cardService,
                    PassportService.NORMAL_MAX_TRANCEIVE_LENGTH,
                    PassportService.DEFAULT_MAX_BLOCKSIZE,
                    false,
                    false,
                )
            passportService.open()

            // PACE-first strategy: try PACE, fall back to BAC on failure
            var paceSucceeded = false
            // A missing or unreadable EF.CardAccess throws here and is only logged, which leaves
            // paceSucceeded false and sends the flow on to BAC.
            try {
                val cardAccessFile =
                    CardAccessFile(
                        passportService.getInputStream(
                            PassportService.EF_CARD_ACCESS,
                            PassportService.DEFAULT_MAX_BLOCKSIZE,
                        ),
                    )
                val paceInfos =
                    cardAccessFile.securityInfos
                        .filterIsInstance<PACEInfo>()
                if (paceInfos.isNotEmpty()) {
                    // Try each advertised PACE configuration until one succeeds
                    for (paceInfo in paceInfos) {
                        // runCatching swallows each configuration's failure, so one rejected PACE
                        // setup moves on to the next entry instead of aborting.
                        runCatching {
                            passportService.doPACE(
                                bacKey,
                                paceInfo.objectIdentifier,
                                PACEInfo.toParameterSpec(paceInfo.parameterId),
                                paceInfo.parameterId,
                            )
                        }.onSuccess { paceSucceeded = true }
                        if (paceSucceeded) break
                    }
                }
            } catch (e: Exception) {
                if (SdkLogger.isEnabled) {
                    Log.w("DiditSDK", "[NfcReaderManager] PACE unavailable, using BAC: ${e.message}")
                }
            }

            // Applet selection is sent after PACE or before BAC, with the flag telling the service
            // whether a secure channel already exists.
            passportService.sendSelectApplet(paceSucceeded)
            if (!paceSucceeded) {
                passportService.doBAC(bacKey)
            }

            if (SdkLogger.isEnabled) {
                Log.i("DiditSDK", "[NfcReaderManager] Authenticated (PACE=$paceSucceeded)")
            }

            readDataGroups(passportService)
        } catch (e: Exception) {
            // Errors after a cancel are dropped, so stopping mid-read does not publish a spurious
            // failure.
            if (!isCancelled) handleReadError(e)
        } finally {
            // Closing may itself throw on a tag that is already gone, and that must not skip the
            // flag reset and reader-mode shutdown below.
            try {
                isoDep.close()
            } catch (_: Exception) {
            }
            isProcessingTag.set(false)
            disableReaderMode()
        }
    }

    /**
     * Reads each configured file in order and stores its bytes as hex, keeping SOD apart from the
     * data-group map, then publishes either the result or DataReadFailed.
     */
    private fun readDataGroups(passportService: PassportService) {
        val dataGroups = mutableMapOf<String, String>()
        var sodHex: String? = null
        val totalGroups = dataGroupsToRead.size
        var successCount = 0

        _progress.value =
            _progress.value.copy(
                progress = 0f,
                phase = NfcReadPhase.READING,
            )

        for (fileId in dataGroupsToRead) {
            if (isCancelled) {
                if (SdkLogger.isEnabled) {
                    Log.i("DiditSDK", "[NfcReaderManager] Reading cancelled by user")
                }
                return
            }

            // An ID with no name is skipped without counting towards progress.
            val name =
                dataGroupNames[fileId]
                    ?: continue
            val isRequired = fileId in requiredDataGroups

            // Shows the share of files already attempted; with five files, after two it is 2/5 =
            // 0.4.
            _progress.value =
                _progress.value.copy(
                    progress = successCount.toFloat() / totalGroups,
                    message = name,
                )

            try {
                if (SdkLogger.isEnabled) {
                    Log.d("DiditSDK", "[NfcReaderManager] Reading $name...")
                }

                val stream = passportService.getInputStream(fileId, PassportService.DEFAULT_MAX_BLOCKSIZE)
                val bytes = stream.readBytes()
                val hex = bytes.toHexString()

                // SOD goes into its own result field rather than the map, so only data groups are
                // keyed by name.
                if (fileId == (0x01 shl 8 or 0x1D).toShort()) {
                    sodHex = hex
                } else {
                    dataGroups[name] = hex
                }

                successCount++

                if (SdkLogger.isEnabled) {
                    Log.i("DiditSDK", "[NfcReaderManager] Read $name: ${bytes.size} bytes")
                }
            } catch (e: Exception) {
                // Rethrowing sends a required-file failure to processTag's catch and
                // handleReadError, so no partial result is published.
                if (isRequired) {
                    if (SdkLogger.isEnabled) {
                        Log.e("DiditSDK", "[NfcReaderManager] Failed to read required $name: ${e.message}")
                    }
                    throw e
                } else {
                    if (SdkLogger.isEnabled) {
                        Log.w("DiditSDK", "[NfcReaderManager] Failed to read optional $name: ${e.message}")
                    }
                }
                // A failed optional file still advances the counter, so progress keeps moving past
                // files the chip does not provide.
                successCount++
            }
        }

        // A cancel that arrives during the last file still drops the result here.
        if (isCancelled) return

        // Validate required data present
        val hasDG1 = dataGroups.containsKey("DG1")
        val hasDG2 = dataGroups.containsKey("DG2")

        // Both keys must be present; SOD and the optional groups may be missing without failing
        // the read.
        if (hasDG1 && hasDG2) {
            _progress.value =
                _progress.value.copy(
                    progress = 1f,
                    phase = NfcReadPhase.SUCCESS,
                )
            _readResult.value =
                NfcReadResult(
                    dgs = dataGroups,
                    sod = sodHex,
                )
            _isReading.value = false

            if (SdkLogger.isEnabled) {
                Log.i("DiditSDK", "[NfcReaderManager] All data groups read successfully")
            }
        } else {
            _error.value = NfcError.DataReadFailed
            _isReading.value = false

            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[NfcReaderManager] Missing required data groups (DG1 or DG2)")
            }
        }
    }

    /**
     * Parse MRZ key into BAC credentials: document number, date of birth, expiry date.
     * Separates by fixed character counts (document number has no fixed length).
     * Format: [doc_num][doc_check(1)][DOB(6)][dob_check(1)][exp(6)][exp_check(1)]
     */
    private fun parseMrzKey(mrzKey: String): BACKeySpec {
        if (SdkLogger.isEnabled) {
            Log.d("DiditSDK", "[NfcReaderManager] Parsing MRZ key (length=${mrzKey.length})")
        }

        // Fifteen characters is the minimum for one document-number character plus its check
        // digit, DOB with check (7) and expiry with check (7).
        if (mrzKey.length < 15) {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[NfcReaderManager] MRZ key too short: ${mrzKey.length}")
            }
            throw IllegalArgumentException("MRZ key too short: ${mrzKey.length} characters")
        }

        // Slices from the end: for a 24-character key, characters 17–23 hold expiry plus check,
        // 10–16 hold DOB plus check, and 0–9 hold the document number plus check, so the document
        // number is nine characters; a 15-character key keeps its single leading character,
        // because it is not stripped.
        val expiryWithCheck = mrzKey.substring(mrzKey.length - 7)
        val dobWithCheck = mrzKey.substring(mrzKey.length - 14, mrzKey.length - 7)
        val rawDocNum = mrzKey.substring(0, mrzKey.length - 14)

        val expirationDate = expiryWithCheck.substring(0, 6)
        val dateOfBirth = dobWithCheck.substring(0, 6)

        // Strip document number check digit (first check digit from the left)
        val documentNumber = if (rawDocNum.length > 1) rawDocNum.substring(0, rawDocNum.length - 1) else rawDocNum

        if (SdkLogger.isEnabled) {
            Log.d(
                "DiditSDK",
                "[NfcReaderManager] Parsed MRZ: docNum length=${documentNumber.length}, " +
                    "DOB length=${dateOfBirth.length}, exp length=${expirationDate.length}",
            )
        }

        return BACKey(documentNumber, dateOfBirth, expirationDate)
    }

    /**
     * Maps the exception to an NfcError by type; TagLostException is a subclass of IOException, so
     * both branches give TagLost.
     */
    private fun handleReadError(e: Exception) {
        _isReading.value = false
        _error.value =
            when (e) {
                is TagLostException -> NfcError.TagLost
                is IOException -> NfcError.TagLost
                is CardServiceException -> {
                    val msg = e.message?.lowercase() ?: ""
                    when {
                        // Order matters: a message that mentions both a tag and BAC is reported as
                        // TagLost, not AuthenticationFailed.
                        msg.contains("tag") || msg.contains("lost") || msg.contains("connection") -> NfcError.TagLost
                        msg.contains("auth") || msg.contains("bac") || msg.contains("pace") -> NfcError.AuthenticationFailed
                        else -> NfcError.ReaderError(e.message ?: "Card service error")
                    }
                }
                is IllegalArgumentException -> NfcError.NoMrzKey
                else -> NfcError.ReaderError(e.message ?: "Unknown NFC error")
            }
        if (SdkLogger.isEnabled) {
            Log.e("DiditSDK", "[NfcReaderManager] Read error: ${e.message}")
        }
    }

    /**
     * Only acts when both an activity and an adapter are stored, so it does nothing after reset
     * and is harmless to call repeatedly.
     */
    private fun disableReaderMode() {
        try {
            val activity = currentActivity ?: return
            nfcAdapter?.disableReaderMode(activity)
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) {
                Log.w("DiditSDK", "[NfcReaderManager] Error disabling reader mode: ${e.message}")
            }
        }
    }
}
