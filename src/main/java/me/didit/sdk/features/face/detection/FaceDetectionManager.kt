package me.didit.sdk.features.face.detection

import android.content.Context
import android.graphics.Bitmap
import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import me.didit.sdk.core.ml.ModelDownloader
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.face.models.FaceInstruction

/**
 * Orchestrates face detection lifecycle: initialization, instruction state machine,
 * auto-capture logic, and manual capture fallback.
 */
internal class FaceDetectionManager {

    // ─── Auto-capture timing constants ───

    /**
     * Consecutive stable frame count. After more than this many consecutive frames
     * in the holding zone AND [minAlignmentDurationMs] of dwell, fire auto-capture.
     */
    private val requiredFrameCount = 25

    /** Minimum continuous-hold duration in ms before auto-capture fires. */
    private val minAlignmentDurationMs = 1000L

    /**
     * Max normalized bounding-box movement allowed between consecutive
     * holding-zone frames (TIGHT) before the stable counter is reset.
     */
    private val stabilityThresholdTight = 0.02f

    /**
     * LOOSE threshold used once consecutive holding-zone frames have begun.
     * Wider jitter budget once the user is settled into the framing box.
     */
    private val stabilityThresholdLoose = 0.035f

    /** Factor applied to the minimum face area while an alignment streak is active. */
    private val holdingAreaRelax = 0.8f

    /** Amount subtracted from the minimum confidence while an alignment streak is active. */
    private val holdingScoreRelax = 0.05f

    /** Margin added around the target zone while an alignment streak is active. */
    private val holdingRangeRelax = 0.04f

    /** Hold-dropped frames tolerated before a streak is fully reset. */
    private val graceFrameLimit = 6

    /** Delay in ms before the manual capture option is offered. */
    val manualButtonDelay = 5000L

    // ─── State flows ───

    private val _currentInstruction = MutableStateFlow(FaceInstruction.PLACE_HEAD)

    /** The current face detection instruction shown to the user. */
    val currentInstruction: StateFlow<FaceInstruction> = _currentInstruction.asStateFlow()

    /**
     * Scores reported are 0 (no face or out of zone), 0.5 (not frontal), 0.85 (too small or low
     * confidence) and 1.0 (hold).
     */
    private val _alignmentScore = MutableStateFlow(0f)

    /** Alignment quality score (0.0–1.0). */
    val alignmentScore: StateFlow<Float> = _alignmentScore.asStateFlow()

    /**
     * Stays null when no engine could be created; set only when the model download or engine init
     * fails.
     */
    var autoDetectionFailureReason: String? = null
        private set

    private val _isAutoDetectionEnabled = MutableStateFlow(false)
    /** Whether auto-detection is available (detector initialized). */
    val isAutoDetectionEnabled: StateFlow<Boolean> = _isAutoDetectionEnabled.asStateFlow()

    // ─── Callbacks ───

    /** Called when auto-capture should be triggered. */
    var onAutoCapture: (() -> Unit)? = null

    /** Called when the instruction changes. */
    var onInstructionChange: ((FaceInstruction) -> Unit)? = null

    // ─── Internal state ───

    private var detector: FaceDetectorEngine? = null

    private var consecutiveAlignments = 0
    private var previousDetection: FaceDetectionResult? = null

    /** Timestamp when continuous alignment (HOLD_ON) started. Nulls mean no active alignment run. */
    private var alignmentStartTime: Long? = null

    /** Countdown of "grace frames" remaining.
     *  When hold drops but an alignment streak is in progress, the next
     *  [graceFrameLimit] frames keep returning HOLD_ON and bypass the reset,
     *  so occasional glitches are forgiven but strings of failures still
     *  reset cleanly. */
    private var graceFramesLeft = 0

    /** Timestamp marking when HOLD_ON broke and grace began. Used to shift
     *  [alignmentStartTime] forward by the pause length once hold resumes. */
    private var gracePauseStart: Long? = null

    // ─── Feedback state machine ───

    private fun getDetectionFeedback(
        detection: FaceDetectionResult?,
        videoWidth: Float,
        videoHeight: Float,
        relaxed: Boolean
    ): Pair<FaceInstruction, Float> = when {
        // A missing face follows the same grace and reset path as a face outside the zone.
        detection == null -> FaceInstruction.PLACE_HEAD to 0f

        // Use canonical invalid-for-capture predicate.
        detection.isInvalidForCapture(videoWidth, videoHeight) -> FaceInstruction.PLACE_HEAD to 0f

        else -> {
            val (centerX, centerY) = detection.normalizedCenter(videoWidth, videoHeight)
            val faceAreaPct = detection.areaPercentage(videoWidth, videoHeight)

            // Target zone: centered, large enough, high confidence.
            // Bounds are widened while an alignment streak is active.
            val expandMargin = if (relaxed) holdingRangeRelax else 0f
            val inZone = centerX > FaceRange.xMin - expandMargin &&
                centerX < FaceRange.xMax + expandMargin &&
                centerY > FaceRange.yMin - expandMargin &&
                centerY < FaceRange.yMax + expandMargin

            // Minimum face size and confidence, relaxed while an alignment streak is active.
            val holdAreaFloor = (if (relaxed) holdingAreaRelax else 1f) * 0.09f
            val holdScoreFloor = 0.85f - (if (relaxed) holdingScoreRelax else 0f)

            when {
                !inZone -> FaceInstruction.PLACE_HEAD to 0f
                // Low confidence also reports MOVE_CLOSER, not only a small face.
                !(faceAreaPct > holdAreaFloor && detection.confidence > holdScoreFloor) ->
                    FaceInstruction.MOVE_CLOSER to 0.85f
                !isFaceFrontal(detection.keypoints) -> FaceInstruction.FACE_CAMERA to 0.5f
                else -> FaceInstruction.HOLD_ON to 1.0f
            }
        }
    }

    /**
     * Top-level entry point: process a single detection frame.
     */
    fun handleDetectionResult(detection: FaceDetectionResult?, videoWidth: Float, videoHeight: Float) {
        // This gives hysteresis. With a streak, the area floor drops from 0.09 to 0.072, the
        // confidence floor from 0.85 to 0.80, and each zone edge widens by 0.04.
        val relaxed = consecutiveAlignments > 0
        val feedback = getDetectionFeedback(detection, videoWidth, videoHeight, relaxed)

        // Update counters
        val (finalInstruction, finalScore) = updateCounters(feedback, detection, videoWidth, videoHeight)

        // Update score
        _alignmentScore.value = finalScore

        // Push instruction change
        if (_currentInstruction.value != finalInstruction) {
            // Listeners are told only on a real change, not once per frame.
            _currentInstruction.value = finalInstruction
            onInstructionChange?.invoke(finalInstruction)
        }
    }

    // ─── Instruction logic functions ───

    /**
     * Gate the "jitter" / "wrong-zone" / "not-frontal" defaults behind the grace
     * window.
     *
     * If a strong alignment streak is in progress (consecutiveAlignments > 0)
     * AND grace frames remain, keep returning HOLD_ON and decrement. This
     * absorbs brief single-frame jitter or "not frontal" flickers without
     * killing the streak.
     *
     * Otherwise (no active streak, or grace exhausted), commit to the reported
     * problem — counters/timer reset and grace reloads to full capacity for the
     * next streak.
     */
    private fun holdProgressOrReset(
        feedback: Pair<FaceInstruction, Float>,
        onReset: () -> Unit
    ): Pair<FaceInstruction, Float> {
        // Grace only applies once at least one stable frame exists. Counters are left alone and
        // HOLD_ON is reported, so six bad frames are absorbed and the seventh commits the reset.
        if (consecutiveAlignments > 0 && graceFramesLeft > 0) {
            graceFramesLeft -= 1
            // Mark the start of the pause so the alignment timer can be shifted later.
            if (gracePauseStart == null) gracePauseStart = System.currentTimeMillis()
            return FaceInstruction.HOLD_ON to 1.0f
        }
        // Grace is reloaded before onReset runs. resetCounters then sets it back to 0, but the
        // next stable frame reloads it, and that is the only way a streak can start.
        graceFramesLeft = graceFrameLimit
        gracePauseStart = null
        onReset()
        return feedback
    }

    private var consecutiveMoveCloser = 0
    private var consecutiveMisalignments = 0
    private var consecutiveFaceNotFrontal = 0

    /**
     * Compute the largest normalized change in bounding-box position or size
     * (in units of frame dimension) between the previous detection and the
     * current one. Used to detect "user is settling" vs. "user is drifting".
     */
    private fun stabilityDiff(
        current: FaceDetectionResult?,
        videoWidth: Float,
        videoHeight: Float
    ): Float? {
        val prev = previousDetection ?: return null
        val cur = current ?: return null
        // A zero or negative frame size counts as jitter, so no streak can form.
        if (videoWidth <= 0f || videoHeight <= 0f) return null
        val prevBox = prev.boundingBox
        val curBox = cur.boundingBox
        // Every term is a fraction of the frame. A 12 px shift on a 640 px wide frame is 0.019,
        // just under the tight 0.02.
        val diffX = Math.abs(prevBox.left - curBox.left) / videoWidth
        val diffY = Math.abs(prevBox.top - curBox.top) / videoHeight
        val diffW = Math.abs(prevBox.width() - curBox.width()) / videoWidth
        val diffH = Math.abs(prevBox.height() - curBox.height()) / videoHeight
        return maxOf(diffX, diffY, diffW, diffH)
    }

    /**
     * Fire auto-capture: signal RECOGNISED to the UI + invoke the capture callback,
     * then reset all counters.
     */
    private fun triggerAutoCapture() {
        // RECOGNISED is written directly, not through the change check, so listeners are told even
        // if it was already current.
        _currentInstruction.value = FaceInstruction.RECOGNISED
        onInstructionChange?.invoke(FaceInstruction.RECOGNISED)
        // The capture callback runs before the counters are cleared, so it sees the streak state
        // of the capturing frame.
        onAutoCapture?.invoke()
        resetCounters()
    }

    private fun updateCounters(
        feedback: Pair<FaceInstruction, Float>,
        detection: FaceDetectionResult?,
        videoWidth: Float,
        videoHeight: Float
    ): Pair<FaceInstruction, Float> = when (feedback.first) {
        FaceInstruction.HOLD_ON -> {
            val movementDiff = stabilityDiff(detection, videoWidth, videoHeight)
            // Updated before the jitter check, so each frame is compared with the one just before
            // it, even a jittered one.
            previousDetection = detection

            // Without a previous reference frame the frame is not counted as stable.
            val isFaceJittered = when {
                // After any reset previousDetection is null or stale, so the first HOLD_ON frame
                // always counts as jitter; with no streak yet this resets, and counting starts on
                // the next steady frame.
                movementDiff == null -> true
                else -> movementDiff >= when {
                    // The wider budget applies only after the first stable frame. To start a
                    // streak, movement must stay under 0.02 of the frame.
                    consecutiveAlignments > 0 -> stabilityThresholdLoose
                    else -> stabilityThresholdTight
                }
            }

            if (isFaceJittered) {
                holdProgressOrReset(feedback) {
                    resetCounters()
                }
            } else {
                // Stable frame — reset grace for the next potential jitter.
                graceFramesLeft = graceFrameLimit
                consecutiveAlignments += 1
                consecutiveMoveCloser = 0
                consecutiveMisalignments = 0
                consecutiveFaceNotFrontal = 0

                // Wall-clock alignment timer with grace-pause adjustment. When
                // hold resumes after a grace pause, shift `alignmentStartTime`
                // forward by the pause duration so the paused time isn't counted.
                if (alignmentStartTime == null) {
                    // Starting a fresh run discards any pause left from before, so it cannot shift
                    // the new start.
                    alignmentStartTime = System.currentTimeMillis()
                    gracePauseStart = null
                } else {
                    val pauseStart = gracePauseStart
                    if (pauseStart != null) {
                        val pauseEnd = System.currentTimeMillis()
                        // Grace frames do not count toward the hold. Start 0, pause at 600, resume
                        // at 900 gives a new start of 300, so elapsed at 900 is 600 ms.
                        alignmentStartTime = alignmentStartTime?.let { it + (pauseEnd - pauseStart) }
                        gracePauseStart = null
                    }
                }

                // Capture needs more than 25 stable frames, so the 26th at the earliest, and at
                // least 1000 ms of hold; at 30 fps 26 frames take about 867 ms, so the time gate
                // usually decides.
                val frameStable = consecutiveAlignments > requiredFrameCount
                val elapsed = alignmentStartTime?.let { System.currentTimeMillis() - it } ?: 0L
                val timeStable = elapsed >= minAlignmentDurationMs
                if (frameStable && timeStable) {
                    triggerAutoCapture()
                    // The capturing frame reports RECOGNISED, so it is not replaced by HOLD_ON.
                    FaceInstruction.RECOGNISED to 1.0f
                } else {
                    feedback
                }
            }
        }

        FaceInstruction.MOVE_CLOSER -> {
            previousDetection = detection
            holdProgressOrReset(feedback) {
                consecutiveAlignments = 0
                consecutiveMoveCloser += 1
                consecutiveMisalignments = 0
                consecutiveFaceNotFrontal = 0
                alignmentStartTime = null
            }
        }

        FaceInstruction.FACE_CAMERA -> {
            previousDetection = detection
            holdProgressOrReset(feedback) {
                consecutiveAlignments = 0
                consecutiveMoveCloser = 0
                consecutiveMisalignments = 0
                consecutiveFaceNotFrontal += 1
                alignmentStartTime = null
            }
        }

        else -> {
            // PLACE_HEAD — face fully lost/out of zone.
            holdProgressOrReset(feedback) {
                consecutiveAlignments = 0
                consecutiveMoveCloser = 0
                consecutiveMisalignments += 1
                consecutiveFaceNotFrontal = 0
                alignmentStartTime = null
                // The last face is kept through grace frames and dropped only on a committed
                // reset.
                previousDetection = null
            }
        }
    }

    /** Reset frame counters. */
    private fun resetCounters() {
        consecutiveAlignments = 0
        consecutiveMoveCloser = 0
        consecutiveMisalignments = 0
        consecutiveFaceNotFrontal = 0
        alignmentStartTime = null
        graceFramesLeft = 0
        gracePauseStart = null
    }

    // ─── Frontalness Gate ───

    /**
     * Determine if a face is roughly frontal (facing the camera).
     * Uses keypoint geometry to reject profile views and heavy head tilt.
     *
     * Keypoints 0, 1 and 2 are taken as right eye, left eye and nose.
     */
    private fun isFaceFrontal(keypoints: List<FaceKeypoint>): Boolean {
        if (keypoints.size < 3) return true // fallback: don't gate if insufficient data

        val rightEye = keypoints[0]
        val leftEye = keypoints[1]
        val nose = keypoints[2]

        val eyeCenterX = (rightEye.x + leftEye.x) / 2f
        val eyeSpread = Math.abs(leftEye.x - rightEye.x)
        // Eyes closer than 0.01 apart would make the ratios below huge, so the gate is skipped.
        if (eyeSpread < 0.01f) return true // degenerate data, don't block

        // Check 1: Nose should be horizontally centered between eyes
        val noseOffset = Math.abs(nose.x - eyeCenterX) / eyeSpread
        // Eyes at x 0.4 and 0.6 give a spread of 0.2 and a center of 0.5. A nose at 0.56 gives an
        // offset of 0.3, which is not frontal.
        val isNoseCentered = noseOffset < 0.25f

        // Check 2: Eyes should be roughly level (rejects heavy head tilt)
        val yDifference = Math.abs(rightEye.y - leftEye.y)
        // Eyes 0.2 apart with a 0.05 height gap give 0.25, which counts as level. Tilt fails from
        // a ratio of 0.30.
        val isLevel = yDifference / eyeSpread < 0.30f

        return isNoseCentered && isLevel
    }

    // ─── Lifecycle ───

    /**
     * Initialize the face detector.
     */
    suspend fun initialize(context: Context) {
        _currentInstruction.value = FaceInstruction.PLACE_HEAD
        autoDetectionFailureReason = null

        // With no engine, no reason is recorded and the flow falls back to photo instructions.
        val engine = FaceDetectorEngineLoader.create()
        if (engine == null) {
            _isAutoDetectionEnabled.value = false
            _currentInstruction.value = FaceInstruction.PLACE_HEAD_PHOTO
            return
        }

        try {
            val modelFile = withContext(Dispatchers.IO) {
                ModelDownloader.ensureFaceModelAvailable(context)
            }

            if (modelFile == null) {
                if (SdkLogger.isEnabled()) Log.e("DiditSDK", "[FaceDetectionManager] Failed to download face model")
                autoDetectionFailureReason = "Face detection model download failed"
                _isAutoDetectionEnabled.value = false
                _currentInstruction.value = FaceInstruction.PLACE_HEAD_PHOTO
                return
            }

            withContext(Dispatchers.IO) {
                engine.initialize(modelFile, context)
            }

            // Wire the engine's detection callback to our handler
            engine.onDetectionResult = { detection, videoWidth, videoHeight ->
                handleDetectionResult(detection, videoWidth, videoHeight)
            }

            // The detector is stored and enabled only after the model load and callback wiring
            // succeed, so processFrame never reaches a half-initialized engine.
            detector = engine
            _isAutoDetectionEnabled.value = true
            if (SdkLogger.isEnabled()) Log.i("DiditSDK", "[FaceDetectionManager] Initialized successfully, auto-detection enabled")
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            if (SdkLogger.isEnabled()) Log.e("DiditSDK", "[FaceDetectionManager] Initialization failed: ${e.message}")
            autoDetectionFailureReason = e.message ?: e.javaClass.simpleName
            _isAutoDetectionEnabled.value = false
            _currentInstruction.value = FaceInstruction.PLACE_HEAD_PHOTO
        }
    }

    /**
     * Process a camera frame for face detection.
     *
     * @param rotationDegrees rotation of the frame in degrees, passed on to the detector.
     */
    fun processFrame(
        bitmap: Bitmap,
        timestampMs: Long,
        videoWidth: Float,
        videoHeight: Float,
        rotationDegrees: Int = 0
    ) {
        // The flag is checked first. After cleanup the flag stays true and the null detector makes
        // this a no-op.
        if (!_isAutoDetectionEnabled.value) return
        detector?.detectAsync(bitmap, timestampMs, videoWidth, videoHeight, rotationDegrees)
    }

    /**
     * Reset auto-detection state.
     */
    fun reset() {
        // Without a working detector the photo instruction is shown again, not the live-guidance
        // one.
        _currentInstruction.value = when {
            _isAutoDetectionEnabled.value -> FaceInstruction.PLACE_HEAD
            else -> FaceInstruction.PLACE_HEAD_PHOTO
        }
        _alignmentScore.value = 0f
        resetCounters()
        previousDetection = null
    }

    /**
     * Handle manual capture (user taps shutter button).
     * Sets instruction to RECOGNISED and resets counters.
     */
    fun handleManualCapture() {
        // Unlike auto-capture, this does not call onInstructionChange and keeps previousDetection.
        _currentInstruction.value = FaceInstruction.RECOGNISED
        resetCounters()
    }

    /**
     * Clean up detector resources.
     */
    fun cleanup() {
        detector?.cleanup()
        detector = null
    }
}
