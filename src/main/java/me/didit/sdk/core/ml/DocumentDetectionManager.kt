package me.didit.sdk.core.ml

import android.content.Context
import android.graphics.RectF
import android.util.Log

import java.util.concurrent.CancellationException

import kotlin.math.abs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import me.didit.sdk.core.utils.SdkLogger

class DocumentDetectionManager {
    private val _state = MutableStateFlow<DetectionState>(DetectionState.Loading)
    val state: StateFlow<DetectionState> = _state.asStateFlow()

    private val _closenessScore = MutableStateFlow(0f)
    val closenessScore: StateFlow<Float> = _closenessScore.asStateFlow()

    private val _isScanning = MutableStateFlow(false)
    val isScanning: StateFlow<Boolean> = _isScanning.asStateFlow()

    private val _currentInstruction = MutableStateFlow(InstructionMessage.LOADING)
    val currentInstruction: StateFlow<InstructionMessage> = _currentInstruction.asStateFlow()

    /** True while detection is in an error that asks the UI to switch to manual capture. */
    val manualCaptureFallback: Flow<Boolean> = state.map { it is DetectionState.Error && it.fallbackToManual }

    private val _detectedBoundingBoxInViewCoords = MutableStateFlow<RectF?>(null)
    val detectedBoundingBoxInViewCoords: StateFlow<RectF?> = _detectedBoundingBoxInViewCoords.asStateFlow()

    val manualButtonDelay: Double = 5.0

    var onAutoCapture: (() -> Unit)? = null
    var onInstructionChange: ((InstructionMessage) -> Unit)? = null
    var isAutoDetectionEnabled = false
        private set

    /** Human-readable reason why auto-detection is not available. Null when it is enabled. */
    var autoDetectionFailureReason: String? = null
        private set

    var viewWidth: Float = 0f
    var viewHeight: Float = 0f
    var guideFrame: RectF = RectF()

    // Configuración según el tipo de documento
    // Default: ID_CARD
    private var config: DetectionConfig = DetectionConfig.ID_CARD

    var isPassport: Boolean = false
        set(value) {
            field = value
            // Cuando cambia el estado, actualizamos la config
            config = if (value) DetectionConfig.PASSPORT else DetectionConfig.ID_CARD
        }

    private var positionCounter = 0
    private var qualityCounter = 0

    private var lastBitmap: android.graphics.Bitmap? = null
    private var stableStartTime: Long = 0
    var isBackSide = false
    private var detector: DocumentDetectorEngine? = null

    // Grace frame system: allow a few frames without detection before resetting
    private var graceFramesLeft = 0

    // Timer freezing: start of the current grace pause, used to shift the stable timer on resume.
    private var gracePauseStart: Long? = null

    private companion object {
        const val passportAspectRatio = 1.42f
        const val idCardAspectRatio = 1.586f
        // Relative aspect ratio tolerance (15%)
        const val aspectRatioTolerance = 0.15f

        // Relaxation factors applied while the document is already being held in position
        val holdingMinSizeRelax = 0.8f
        val holdingMaxSizeRelax = 1.1f
        val holdingMarginRelax = 1.3f
        val holdingExtraAspectRatioTolerance = 0.05f

        val holdingStabilityRelax = 1.5f
    }
    private val graceFrameLimit = 4
    
    // Stability check: keep recent detection results
    private val detectionHistory = mutableListOf<DocumentDetectionResult>()

    private fun checkDocumentStability(
        current: DocumentDetectionResult,
        videoWidth: Float,
        videoHeight: Float
    ): StabilityResult {
        // Add current detection to history
        detectionHistory.add(current)
        
        // Keep only last stability frames for comparison
        while (detectionHistory.size > config.stabilityWindowSize) {
            detectionHistory.removeAt(0)
        }
        
        // Need at least 3 frames to check stability
        if (detectionHistory.size < 3) {
            return StabilityResult.NeedMoreFrames(
                detectionHistory.size, 
                3
            )
        }

        // Relaxed stability threshold when already holding still (positionCounter > 0)
        val effectiveStabilityThreshold = if (positionCounter > 0) {
            config.stabilityThreshold * holdingStabilityRelax
        } else {
            config.stabilityThreshold
        }

        // Compare all frames in the window
        var maxDiff = 0f
        // Compares every older frame in the window with the current frame, which is the last entry
        // and is skipped here. Differences are fractions of the video size. For example, with a
        // threshold of 0.02 on a 1000 px wide video, a 25 px shift fails. It passes when holding,
        // because the limit becomes 0.03.
        for (i in 0 until detectionHistory.size - 1) {
            val previous = detectionHistory[i]
            
            // Calculate differences in position and size as percentage of screen
            val originXDiff = abs(previous.originX - current.originX) / videoWidth
            val originYDiff = abs(previous.originY - current.originY) / videoHeight
            val widthDiff = abs(previous.width - current.width) / videoWidth
            val heightDiff = abs(previous.height - current.height) / videoHeight
            
            val frameMaxDiff = maxOf(originXDiff, originYDiff, widthDiff, heightDiff)
            if (frameMaxDiff > maxDiff) {
                maxDiff = frameMaxDiff
            }
            
            // If any difference exceeds relaxed threshold, document is moving
            if (originXDiff >= effectiveStabilityThreshold ||
                originYDiff >= effectiveStabilityThreshold ||
                widthDiff >= effectiveStabilityThreshold ||
                heightDiff >= effectiveStabilityThreshold
            ) {
                // maxDiff covers only the frames compared before this early exit, not the whole
                // window.
                return StabilityResult.Unstable(
                    maxDiff = maxDiff
                )
            }
        }

        return StabilityResult.Stable(maxDiff)
    }

    /**
     * Consume un grace frame si quedan disponibles.
     * Retorna true si se consumio un grace frame (se debe usar el ultimo resultado exitoso).
     * Retorna false si se agotaron los grace frames (se debe resetear).
     */
    private fun consumeGraceFrame(): Boolean {
        // Grace applies only after at least one Stable frame, because positionCounter > 0. Each
        // Stable frame refills graceFramesLeft to graceFrameLimit, and any reset sets it to 0, so
        // at most 4 bad frames in a row are absorbed.
        if (positionCounter > 0 && graceFramesLeft > 0) {
            graceFramesLeft--

            if (gracePauseStart == null) {
                gracePauseStart = System.currentTimeMillis()
            }

            // Mantener el estado visual con el ultimo score o ALIGNED
            _closenessScore.value = 1f
            _currentInstruction.value = InstructionMessage.HOLD_STILL
            return true
        }
        return false
    }

    /**
     * Returns the instruction and closeness score for the document's position in the guide frame.
     */
    private fun getPositionFeedback(
        transformedRect: RectF,
        detection: DocumentDetectionResult,
        relaxed: Boolean
    ): Pair<InstructionMessage, Float> {
        val currentAspectRatio = detection.aspectRatio
        val targetAspectRatio = if (isPassport) passportAspectRatio else idCardAspectRatio
        
        // Calculate aspect ratio from transformed rect (what user sees)
        val transformedAspectRatio = if (transformedRect.height() > 0) {
            transformedRect.width() / transformedRect.height()
        } else {
            currentAspectRatio
        }

        // Check aspect ratio - passports get extra tolerance
        val baseTolerance = aspectRatioTolerance + (if (isPassport) 0.1f else 0f) +
            (if (relaxed) holdingExtraAspectRatioTolerance else 0f)
        val aspectDeviation = abs(transformedAspectRatio - targetAspectRatio) / targetAspectRatio

        // 1. Check Aspect Ratio (ALWAYS - even when relaxed)
        if (aspectDeviation > baseTolerance) {
            return Pair(InstructionMessage.PLACE_DOCUMENT, 0.3f)
        }

        // 2. Check Size (relaxed allows bigger/smaller before triggering MOVE_CLOSER/AWAY)
        val sizeThreshold = 0.65f
        val guideArea = guideFrame.width() * guideFrame.height()
        
        // With guideFrame still at its empty default, no frame can ever reach alignment.
        if (guideArea <= 0) {
            return Pair(InstructionMessage.PLACE_DOCUMENT, 0.3f)
        }

        val effectiveSizeThreshold = sizeThreshold * (if (relaxed) holdingMinSizeRelax else 1f)

        val detectedArea = transformedRect.width() * transformedRect.height()
        
        // The rect may exceed the guide by 5% in width and 10% in height. When holding, both
        // limits are multiplied by 1.1, giving 1.155× and 1.21×. Too big is checked before too
        // small.
        val tooBig = transformedRect.width() > guideFrame.width() * 1.05f * (if (relaxed) holdingMaxSizeRelax else 1f) ||
                     transformedRect.height() > guideFrame.height() * 1.1f * (if (relaxed) holdingMaxSizeRelax else 1f)
        // The rect's area must be at least 65% of the guide's area, or 52% when holding.
        val tooSmall = detectedArea < guideArea * effectiveSizeThreshold

        if (tooBig) {
            return Pair(InstructionMessage.MOVE_AWAY, 0f)
        }

        if (tooSmall) {
            return Pair(InstructionMessage.MOVE_CLOSER, 0f)
        }

        // 3. Check Position (relaxed multiplies margins)
        var topMarginPct: Float
        var horizontalMarginPct: Float
        
        // Margin limits depend on whether the document's bottom edge sits above the guide's bottom
        // edge. For example, in the other case an 800 px wide guide allows an 80 px side gap, or
        // 104 px when holding.
        val isVerticalDocBottom = transformedRect.bottom < guideFrame.bottom
        
        if (isVerticalDocBottom) {
            topMarginPct = 0.20f
            horizontalMarginPct = 0.20f
        } else {
            topMarginPct = 0.15f
            horizontalMarginPct = 0.10f
        }

        topMarginPct *= (if (relaxed) holdingMarginRelax else 1f)
        horizontalMarginPct *= (if (relaxed) holdingMarginRelax else 1f)

        val leftDiff = transformedRect.left - guideFrame.left
        val rightDiff = guideFrame.right - transformedRect.right
        
        val topDiff = transformedRect.top - guideFrame.top
        val bottomDiff = guideFrame.bottom - transformedRect.bottom

        val guideWidth = guideFrame.width()
        val guideHeight = guideFrame.height()

        val maxHorizontalMargin = guideWidth * horizontalMarginPct
        val maxTopMargin = guideHeight * topMarginPct

        // Only gaps inside the guide are checked here, and in the order left, right, top, bottom,
        // so only the first failing side is reported. Overhang past an edge is caught only by the
        // too-big check.
        if (leftDiff > maxHorizontalMargin) {
            return Pair(InstructionMessage.MOVE_RIGHT, 0f)
        }

        if (rightDiff > maxHorizontalMargin) {
            return Pair(InstructionMessage.MOVE_LEFT, 0f)
        }

        if (topDiff > maxTopMargin) {
            return Pair(InstructionMessage.MOVE_DOWN, 0f)
        }

        if (bottomDiff > maxTopMargin) {
            return Pair(InstructionMessage.MOVE_UP, 0f)
        }

        // All checks passed - document is properly aligned
        return Pair(InstructionMessage.HOLD_STILL, 1f)
    }

    internal fun handleDetectionResult(
        result: DocumentDetectionResult?,
        videoWidth: Float,
        videoHeight: Float
    ) {
        // CASO 1: No hay detección en este frame
        if (result == null) {
            // Intentar consumir un grace frame antes de resetear
            if (consumeGraceFrame()) {
                return // Mantener estado anterior por un frame mas
            }
            // Se agotaron los grace frames — resetear
            updateState(DetectionState.NoDocument)
            _closenessScore.value = 0f
            _isScanning.value = false
            _detectedBoundingBoxInViewCoords.value = null
            _currentInstruction.value = if (isBackSide) {
                InstructionMessage.PLACE_DOCUMENT_BACK
            } else {
                InstructionMessage.PLACE_DOCUMENT
            }
            resetCountersButKeepHistory()
            return
        }

        // ---- CASO 2: Procesar la detección normal ----
        processDetection(result, videoWidth, videoHeight)
    }

    private fun hasElapsedMinimumStableTime(): Boolean {
        if (stableStartTime == 0L) return false
        val elapsedSeconds = (System.currentTimeMillis() - stableStartTime) / 1000.0
        return elapsedSeconds >= config.minimumStableTime
    }

    private fun processDetection(
        detection: DocumentDetectionResult,
        videoWidth: Float,
        videoHeight: Float
    ) {
        val transformedRect = transformToViewCoordinates(detection, videoWidth, videoHeight)
        _detectedBoundingBoxInViewCoords.value = transformedRect

        // Get instruction from getPositionFeedback
        val relaxed = positionCounter > 0
        val (instruction, closenessScore) = getPositionFeedback(
            transformedRect, detection, relaxed
        )

        when {
            // If not at ALIGNED level (score 1.0), reset counters
            closenessScore < 1f -> {
                // Grace frame: tolerate brief ML flickers without resetting the hold-still sequence.
                if (consumeGraceFrame()) return
                _closenessScore.value = closenessScore
                updateState(DetectionState.Detected(closenessScore))
                _isScanning.value = false

                _currentInstruction.value = instruction
                // Keep history but reset counters for new alignment attempt
                resetCountersButKeepHistory()
            }

            else -> {
                // Document is at ALIGNED level (score 1.0) - check stability & quality
                _closenessScore.value = closenessScore

                // Check document stability using the dedicated function
                val stabilityResult = checkDocumentStability(detection, videoWidth, videoHeight)
                
                when (stabilityResult) {
                    is StabilityResult.NeedMoreFrames -> {
                        updateState(DetectionState.Aligned)
                        _currentInstruction.value = InstructionMessage.HOLD_STILL
                        // Don't increment counters, just wait for more frames
                    }
                    is StabilityResult.Unstable -> {
                        // Grace frame: absorb frames where ML wobble exceeds stability threshold.
                        // Drop only the unstable frame and keep the rest of the history.
                        if (consumeGraceFrame()) {
                            // checkDocumentStability has just appended this frame, so removing the
                            // last entry drops only the wobbling frame and leaves the window as it
                            // was before this frame.
                            detectionHistory.removeLast()
                            return
                        }
                        // Document is moving, reset all counters
                        updateState(DetectionState.Detected(closenessScore))
                        _currentInstruction.value = InstructionMessage.HOLD_STILL
                        resetCountersButKeepHistory()
                    }

                    is StabilityResult.Stable -> {
                        // Stability established - start or continue tracking
                        if (stableStartTime == 0L) {
                            stableStartTime = System.currentTimeMillis()
                            gracePauseStart = null
                        } else {
                            // Resume timer after grace period (only when transitioning from grace back to real detection)
                            val pauseStart = gracePauseStart
                            if (pauseStart != null) {
                                // Moves the stable start forward by the length of the grace pause,
                                // so frames covered by grace do not count toward
                                // minimumStableTime. For example, a start at 1000 ms, a pause from
                                // 2000 ms and a resume at 2300 ms give a new start of 1300 ms.
                                stableStartTime += (System.currentTimeMillis() - pauseStart)
                                gracePauseStart = null
                            }
                        }
                        // Reset grace frames on every successful detection
                        graceFramesLeft = graceFrameLimit

                        // Increment positionCounter after first stable frame
                        positionCounter++
                        
                        // Check image quality on every stable frame after first
                        if (positionCounter > 1) {
                            if (lastBitmap != null) {
                                // The detection box is in image coordinates, not view coordinates,
                                // so it is clamped to the stored bitmap before cropping.
                                val cropRect = android.graphics.Rect(
                                    detection.originX.toInt(),
                                    detection.originY.toInt(),
                                    (detection.originX + detection.width).toInt(),
                                    (detection.originY + detection.height).toInt()
                                ).apply {
                                    // Ensure bounds are in image coords (just in case they go out of bounds)
                                    left = left.coerceAtLeast(0)
                                    top = top.coerceAtLeast(0)
                                    right = right.coerceAtMost(lastBitmap!!.width)
                                    bottom = bottom.coerceAtMost(lastBitmap!!.height)
                                }

                                val qualityResult = ImageQualityAnalyzer.analyze(lastBitmap!!, cropRect)

                                if (qualityResult.isGood) {
                                    qualityCounter++
                                    updateState(DetectionState.Scanning)
                                    _isScanning.value = true
                                    _currentInstruction.value = InstructionMessage.HOLD_STILL
                                } else {
                                    updateState(DetectionState.Aligned)
                                    _isScanning.value = false
                                    _currentInstruction.value = qualityResult.issue ?: InstructionMessage.HOLD_STILL
                                    qualityCounter = 0
                                }
                            }
                        } else {
                            updateState(DetectionState.Aligned)
                            _currentInstruction.value = InstructionMessage.HOLD_STILL
                        }

                        // Check if we can auto-capture (accounts for relaxed thresholds via counters)
                        val canCapture =
                            positionCounter >= config.requiredPositionCount &&
                                    qualityCounter >= config.requiredQualityCount &&
                                    hasElapsedMinimumStableTime()

                        if (canCapture) {
                            triggerAutoCapture()
                        }
                    }
                }
            }
        }
    }

    /**
     * Unlike resetCountersButKeepHistory, this also clears detectionHistory. It is used after a
     * capture, on cleanup and on manual capture, so the next attempt starts with an empty window.
     */
    private fun resetCounters() {
        positionCounter = 0
        qualityCounter = 0
        stableStartTime = 0
        graceFramesLeft = 0
        gracePauseStart = null
        detectionHistory.clear()
    }

    /**
     * Reset counters but keep history for stability check.
     * Used when document is detected but not yet stable enough for capture.
     */
    private fun resetCountersButKeepHistory() {
        // History is kept so a document that only briefly failed alignment can become Stable again
        // without refilling the window.
        positionCounter = 0
        qualityCounter = 0
        stableStartTime = 0
        graceFramesLeft = 0
        gracePauseStart = null
        // NOTE: We intentionally keep detectionHistory for stability check
    }

    /**
     * Rotates the detection bounding box according to device orientation.
     * When the phone is rotated, the camera image is also rotated by the same amount,
     * so we need to transform the coordinates to match the actual visual orientation.
     */
    private fun rotateBoundingBox(
        detection: DocumentDetectionResult,
        videoWidth: Float,
        videoHeight: Float,
        rotationDegrees: Int
    ): Triple<DocumentDetectionResult, Float, Float> {
        // Any angle other than 90, 180 or 270 is treated as 0. For 90 and 270, width and height
        // are swapped in both the box and the returned frame size. For example, a 1920×1080 frame
        // with a box at x=100, y=200, w=300, h=400 rotated by 90 gives x=480, y=100, w=400, h=300
        // in a 1080×1920 frame.
        return when (rotationDegrees) {
            0 -> Triple(detection, videoWidth, videoHeight)
            90 -> {
                // Rotate 90° clockwise: (x,y) → (height - y, x)
                val rotatedDetection = detection.copy(
                    originX = videoHeight - detection.originY - detection.height,
                    originY = detection.originX,
                    width = detection.height,
                    height = detection.width
                )
                Triple(rotatedDetection, videoHeight, videoWidth)
            }
            180 -> {
                // Rotate 180°: (x,y) → (width - x, height - y)
                val rotatedDetection = detection.copy(
                    originX = videoWidth - detection.originX - detection.width,
                    originY = videoHeight - detection.originY - detection.height
                )
                Triple(rotatedDetection, videoWidth, videoHeight)
            }
            270 -> {
                // Rotate 270° clockwise: (x,y) → (y, width - x)
                val rotatedDetection = detection.copy(
                    originX = detection.originY,
                    originY = videoWidth - detection.originX - detection.width,
                    width = detection.height,
                    height = detection.width
                )
                Triple(rotatedDetection, videoHeight, videoWidth)
            }
            else -> Triple(detection, videoWidth, videoHeight)
        }
    }

    private fun transformToViewCoordinates(
        detection: DocumentDetectionResult,
        videoWidth: Float,
        videoHeight: Float
    ): RectF {
        // Returns an empty rect until the view and video sizes are known. getPositionFeedback then
        // reports MOVE_CLOSER when a guide is set, because the area is 0.
        if (viewWidth <= 0 || viewHeight <= 0 || videoWidth <= 0 || videoHeight <= 0) return RectF()
        
        // 1. Rotate the bounding box according to device orientation
        val currentRotation = detector?.currentRotation ?: 0
        val (rotatedBox, rotatedVideoWidth, rotatedVideoHeight) = rotateBoundingBox(
            detection, videoWidth, videoHeight, currentRotation
        )

        // 2. Use CENTER_CROP logic
        // We calculate a scale that fills the entire screen (might crop parts of video)
        val scaleX = viewWidth / rotatedVideoWidth
        val scaleY = viewHeight / rotatedVideoHeight
        // Using the larger scale fills the view and crops the overflow. For example, a 1080×1920
        // video in a 1080×2400 view gives scale 1.25, a scaled width of 1350 and dx = 135, with dy
        // = 0.
        val scale = maxOf(scaleX, scaleY)

        // 3. Find how much the video is shifted due to the scale
        val scaledVideoWidth = rotatedVideoWidth * scale
        val scaledVideoHeight = rotatedVideoHeight * scale
        
        // If the video is wider than the screen, part of it went off-screen to the sides
        val dx = (scaledVideoWidth - viewWidth) / 2f
        // If the video is taller than the screen, part of it went off-screen above and below
        val dy = (scaledVideoHeight - viewHeight) / 2f

        // 4. Build the new coordinates
        val left = (rotatedBox.originX * scale) - dx
        val top = (rotatedBox.originY * scale) - dy
        val right = (rotatedBox.originX + rotatedBox.width) * scale - dx
        val bottom = (rotatedBox.originY + rotatedBox.height) * scale - dy

        return RectF(left, top, right, bottom)
    }

    private fun triggerAutoCapture() {
        if (SdkLogger.isEnabled) {
            Log.i("DocScanKit", "[DetectionManager] Auto-capture triggered!")
        }
        _state.value = DetectionState.Captured
        _currentInstruction.value = InstructionMessage.CAPTURED
        _isScanning.value = false

        // The callback runs before the counters and history are cleared.
        onAutoCapture?.invoke()

        // Reset after capture
        resetCounters()
    }

    private fun updateState(newState: DetectionState) {
        _state.value = newState
    }

    fun cleanup() {
        detector?.cleanup()
        detector = null
        lastBitmap = null
        resetCounters()
        isAutoDetectionEnabled = false
        if (SdkLogger.isEnabled) {
            Log.i("DocScanKit", "[DetectionManager] Cleaned up")
        }
    }

    fun handleManualCapture() {
        _state.value = DetectionState.Captured
        _currentInstruction.value = InstructionMessage.CAPTURED
        _isScanning.value = false
        resetCounters()
    }
    suspend fun initialize(context: Context) {
        autoDetectionFailureReason = null

        // Usar el factory que crea el detector o devuelve null
        val probeDetector = DocumentDetectorEngineLoader.create()

        // With no engine, the state goes straight to Error without passing through Loading, and
        // manual capture remains possible.
        if (probeDetector == null) {
            isAutoDetectionEnabled = false
            _state.value = DetectionState.Error(fallbackToManual = true)
            return
        }

        updateState(DetectionState.Loading)
        _currentInstruction.value = InstructionMessage.LOADING

        try {
            val downloadedModelFile = withContext(Dispatchers.IO) {
                ModelDownloader.ensureModelAvailable(context)
            }

            if (downloadedModelFile == null) {
                if (SdkLogger.isEnabled) {
                    Log.e("DocScanKit", "[DetectionManager] Model download failed")
                }
                autoDetectionFailureReason = "Document detection model download failed"
                isAutoDetectionEnabled = false
                _state.value = DetectionState.Error(fallbackToManual = true)
                return
            }

            withContext(Dispatchers.IO) {
                probeDetector.initialize(downloadedModelFile, context)
            }

            // The callback is registered only after initialize succeeds. Since detector is also
            // assigned only here, processFrame ignores frames until then.
            probeDetector.onDetectionResult = { r, w, h -> handleDetectionResult(r, w, h) }
            detector = probeDetector
            isAutoDetectionEnabled = true
            _state.value = DetectionState.Ready
            _currentInstruction.value = if (isBackSide)
                InstructionMessage.PLACE_DOCUMENT_BACK
            else
                InstructionMessage.PLACE_DOCUMENT
            if (SdkLogger.isEnabled) {
                Log.i("DocScanKit", "[DetectionManager] Initialized successfully (GPU: ${probeDetector.isUsingGPU})")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) {
                Log.e("DocScanKit", "[DetectionManager] Initialization failed: ${e.message}")
            }
            autoDetectionFailureReason = e.message ?: e.javaClass.simpleName
            isAutoDetectionEnabled = false
            _state.value = DetectionState.Error(fallbackToManual = true)
        }
    }

    /**
     * Process a camera frame for document detection.
     * Delegates to [DocumentDetectorEngine.detectAsync].
     * 
     * @param bitmap The camera frame as a Bitmap
     * @param timestampMs Timestamp in milliseconds
     * @param videoWidth Original video width
     * @param videoHeight Original video height
     * @param rotationDegrees Camera sensor rotation in degrees (0, 90, 180, 270)
     */
    fun processFrame(
        bitmap: android.graphics.Bitmap,
        timestampMs: Long,
        videoWidth: Float,
        videoHeight: Float,
        rotationDegrees: Int = 0
    ) {
        if (!isAutoDetectionEnabled) return
        val det = detector ?: return
        // Stored before detection so the quality check can crop the most recently stored frame.
        lastBitmap = bitmap
        det.detectAsync(bitmap, timestampMs, bitmap.width.toFloat(), bitmap.height.toFloat(), rotationDegrees)
    }

    fun reset() {
        positionCounter = 0
        qualityCounter = 0
        stableStartTime = 0
        detectionHistory.clear()
        // Returns to Ready only if initialization succeeded; otherwise it stays in a
        // manual-capture Error state.
        updateState(if (isAutoDetectionEnabled) DetectionState.Ready else DetectionState.Error(fallbackToManual = true))
        _closenessScore.value = 0f
        _isScanning.value = false
        _detectedBoundingBoxInViewCoords.value = null
        _currentInstruction.value = if (isBackSide) {
            InstructionMessage.PLACE_DOCUMENT_BACK
        } else {
            InstructionMessage.PLACE_DOCUMENT
        }
    }
}
