/*
 * Records bitmap frames into rolling MP4 files in the app cache directory, optionally with
 * microphone audio. Each frame is drawn onto a MediaCodec H.264 input surface, and encoded output
 * is drained into a MediaMuxer for the current segment file. After a fixed number of frames, the
 * segment is finished and the encoder and muxer are rebuilt for the next file. Finished files
 * queue up to a cap, and stop returns only the newest few. When audio is on, a background thread
 * feeds AAC into the same muxer, and the muxer starts only once both tracks exist. encoderLock
 * serialises processFrame, stop and cleanup, while muxerLock guards the muxer state that the audio
 * thread shares; the expected order of calls is start, then processFrame repeatedly, then stop or
 * cleanup.
 */
package me.didit.sdk.core.ml

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaRecorder
import android.util.Log
import android.view.Surface
import me.didit.sdk.core.utils.SdkLogger
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Records document capture videos as short video segments.
 * - Captures frames at 15 FPS via MediaCodec H.264 encoding
 * - Splits into ~2 second segments
 * - Keeps only the last 10 segments
 * - On stop, returns the last 2 segments for upload
 */
class VideoSegmentRecorder(
    private val context: Context,
    private val audioEnabled: Boolean = false
) {
    /**
     * SEGMENTS_TO_UPLOAD is the only public constant; the rest configure the codecs and the
     * segment rotation.
     */
    companion object {
        private const val VIDEO_MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC
        private const val VIDEO_BITRATE = 2_000_000 // 2 Mbps
        /**
         * Used both as the encoder's declared rate and as the timestamp step: 1_000_000 / 15 in
         * integer math gives 66666 µs per frame.
         */
        private const val VIDEO_FRAME_RATE = 15
        private const val VIDEO_I_FRAME_INTERVAL = 1 // Every second

        private const val AUDIO_MIME_TYPE = MediaFormat.MIMETYPE_AUDIO_AAC
        private const val AUDIO_SAMPLE_RATE = 44100
        private const val AUDIO_CHANNEL_COUNT = 1
        private const val AUDIO_BITRATE = 128_000

        /**
         * Compared against frame-count time, not wall time. A segment ends once (frames since its
         * start) × 66666 ≥ 2_000_000. Thirty frames give only 1_999_980, so each segment holds 31
         * frames.
         */
        private const val SEGMENT_DURATION_MS = 2000L // 2 seconds per segment
        /**
         * Once an eleventh finished file is queued, the oldest is removed from the queue and
         * deleted from disk.
         */
        private const val MAX_SEGMENTS_TO_KEEP = 10
        const val SEGMENTS_TO_UPLOAD = 2
    }

    /**
     * Gates processFrame. stop uses getAndSet so that only one caller performs the teardown.
     */
    private val isActive = AtomicBoolean(false)
    private val segmentIndex = AtomicInteger(0)
    /**
     * Finished segment files in commit order, oldest at the head; pruneOldSegments polls from the
     * head.
     */
    private val allSegments = ConcurrentLinkedQueue<File>()

    /**
     * Replaced together with inputSurface on every segment rotation, so each segment gets a
     * freshly configured encoder.
     */
    private var encoder: MediaCodec? = null
    private var inputSurface: Surface? = null
    private var muxer: MediaMuxer? = null
    private var currentSegmentFile: File? = null

    private var videoWidth = 0
    private var videoHeight = 0
    /**
     * Counts frames drawn across all segments and is never reset per segment; it is the clock for
     * segment boundaries.
     */
    private var frameCount = 0L
    private var segmentStartTimeUs = 0L
    /**
     * A value of -1 means the current muxer has no video track yet, and video samples are dropped
     * until the track is added and the muxer started.
     */
    private var trackIndex = -1
    private var isMuxerStarted = false
    private var isEncoderConfigured = false  // Tracks if encoder is properly initialized
    /**
     * encoderLock covers the video encoder and segment lifecycle. muxerLock is taken inside it and
     * also by the audio thread for muxer, track and started-flag access.
     */
    private val encoderLock = Any()
    private val muxerLock = Any()

    // ── Audio capture ──
    // AudioRecord + AAC MediaCodec wired into the rolling 2s segments. The
    // muxer's audio track must exist before `MediaMuxer.start()`, so while
    // audio is active the muxer waits for the audio output format. When audio
    // is disabled, the muxer is started as soon as the video format is known.
    @Volatile
    private var audioActive = false
    private var audioRecord: AudioRecord? = null
    private var audioEncoder: MediaCodec? = null
    private var audioThread: Thread? = null
    private val audioStop = AtomicBoolean(false)
    /**
     * Cached audio output format, so a muxer created by a later rotation can add its audio track
     * immediately instead of waiting for another format change.
     */
    private var audioFormat: MediaFormat? = null
    private var audioTrackIndex = -1

    /**
     * Start the video segment recorder.
     * Frames will be continuously encoded into segments.
     * When [audioEnabled] is true, AAC audio runs in parallel and every
     * segment file is an A/V MP4.
     */
    fun start() {
        // A second start while active does nothing and keeps the existing segments.
        if (isActive.get()) return

        // Resets per-session state; frames and segments from an earlier session are not carried
        // over.
        segmentIndex.set(0)
        allSegments.clear()
        frameCount = 0
        audioFormat = null
        audioTrackIndex = -1
        audioActive = false
        audioStop.set(false)

        // Start audio before flipping isActive so the first processFrame can
        // see audioActive=true (the muxer awaits the audio format).
        if (audioEnabled) {
            // If audio setup fails, audioActive stays false and recording continues as video-only.
            startAudioCapture()
        }

        // Set last, so processFrame cannot build a muxer before audio state is settled.
        isActive.set(true)

        if (SdkLogger.isEnabled()) {
            Log.i("DiditSDK", "[VideoSegmentRecorder] Started segmented recording")
        }
    }

    /**
     * Stop recording and return the segment files to upload.
     * Returns the last [SEGMENTS_TO_UPLOAD] segments.
     *
     * This method drains the encoder's pending output
     * before returning the segment files.
     */
    fun stop(): List<File> {
        // Returns an empty list when not recording or when another stop already won the flag.
        if (!isActive.getAndSet(false)) {
            return emptyList()
        }

        // Stop audio before draining the video encoder.
        stopAudioCapture()

        // Runs after stopAudioCapture has cleared audioActive, so a muxer that was still waiting
        // for audio can start video-only during the final drain. The lock keeps this from
        // overlapping a processFrame in progress.
        synchronized(encoderLock) {
            // Signal end of stream and drain all remaining frames
            finalizeCurrentSegment()

            // Release encoder resources
            releaseEncoder()
        }

        // Get the last N segments for upload
        val allSegmentsList = allSegments.toList()
        // With ten queued files, this returns the ninth and tenth; with one file it returns one,
        // and with none it returns an empty list.
        val segmentsToReturn = allSegmentsList.takeLast(SEGMENTS_TO_UPLOAD)

        // Clean up segments that won't be uploaded
        allSegmentsList.dropLast(SEGMENTS_TO_UPLOAD).forEach { file ->
            try {
                // Only the files not returned are deleted. The caller owns the returned files.
                file.delete()
            } catch (e: Exception) {
                // Ignore
            }
        }

        // Clean up list
        allSegments.clear()

        if (SdkLogger.isEnabled()) {
            Log.i("DiditSDK", "[VideoSegmentRecorder] Stopped recording, ${segmentsToReturn.size} segments for upload")
        }

        return segmentsToReturn
    }

    /**
     * Process a frame from the document capture.
     * The bitmap is rendered to the encoder's input surface.
     */
    fun processFrame(bitmap: Bitmap) {
        // A cheap check before locking; it is repeated at 166 because stop or cleanup may have run
        // while this thread waited on the lock.
        if (!isActive.get()) return

        synchronized(encoderLock) {
            if (!isActive.get()) return
            try {
                // Initialize encoder on first frame
                if (!isEncoderConfigured) {
                    // The encoder size comes from the first frame of each configuration. For
                    // example, 1080 × 1920 becomes 1088 × 1920.
                    videoWidth = alignTo16(bitmap.width)
                    videoHeight = alignTo16(bitmap.height)

                    // On failure, the frame is dropped without advancing frameCount, and the next
                    // frame retries configuration.
                    if (!configureEncoder()) {
                        // Encoder configuration failed, skip this frame
                        return
                    }
                    startNewSegment()
                }

                // Calculate current time in microseconds
                val currentTimeUs = frameCount * (1_000_000L / VIDEO_FRAME_RATE)

                // Check if we need to start a new segment
                if (currentTimeUs - segmentStartTimeUs >= SEGMENT_DURATION_MS * 1000) {
                    // Rotation runs before drawing, so the frame that crosses the boundary becomes
                    // the first frame of the new segment.
                    rotateSegment()
                }

                // Draw bitmap to encoder's input surface
                drawFrameToSurface(bitmap)

                // Write any encoded output to the muxer
                drainEncoder(false)

                // Reached only when no exception was thrown, so a failed frame does not advance
                // segment time.
                frameCount++

            } catch (e: Exception) {
                if (SdkLogger.isEnabled()) {
                    Log.e("DiditSDK", "[VideoSegmentRecorder] Frame processing error: ${e.message}")
                }
            }
        }
    }

    /**
     * Clean up all resources and delete all segment files.
     */
    fun cleanup() {
        // Unlike stop, nothing is drained or returned. The in-progress file and every queued file
        // are deleted.
        isActive.set(false)

        stopAudioCapture()

        synchronized(encoderLock) {
            // The muxer is closed without draining the encoder, so any pending output is discarded
            // along with the file.
            closeMuxer()
            currentSegmentFile?.delete()
            currentSegmentFile = null
            releaseEncoder()
        }

        // Delete all segment files
        allSegments.forEach { file ->
            try {
                file.delete()
            } catch (e: Exception) {
                // Ignore
            }
        }
        allSegments.clear()

        isEncoderConfigured = false
    }

    /**
     * Rounds up to a multiple of 16 by adding 15 and clearing the low four bits (the mask also
     * clears the sign bit). For example, 1080 → 1088 and 720 → 720.
     */
    private fun alignTo16(value: Int): Int = (value + 15) and 0x7FFFFFF0

    private fun configureEncoder(): Boolean {
        return try {
            val format = MediaFormat.createVideoFormat(VIDEO_MIME_TYPE, videoWidth, videoHeight).apply {
                // Surface colour format means frames arrive through the input surface rather than
                // through input buffers.
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                setInteger(MediaFormat.KEY_BIT_RATE, VIDEO_BITRATE)
                setInteger(MediaFormat.KEY_FRAME_RATE, VIDEO_FRAME_RATE)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, VIDEO_I_FRAME_INTERVAL)
            }

            encoder = MediaCodec.createEncoderByType(VIDEO_MIME_TYPE).apply {
                configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                // MediaCodec requires the input surface to be created after configure and before
                // start.
                inputSurface = createInputSurface()
                start()
            }
            isEncoderConfigured = true

            if (SdkLogger.isEnabled()) {
                Log.d("DiditSDK", "[VideoSegmentRecorder] Encoder configured: ${videoWidth}x${videoHeight}")
            }
            true
        } catch (e: Exception) {
            if (SdkLogger.isEnabled()) {
                Log.e("DiditSDK", "[VideoSegmentRecorder] Failed to configure encoder: ${e.message}")
            }
            // Leaves encoder fields as they are; releaseEncoder is what clears them.
            isEncoderConfigured = false
            false
        }
    }

    private fun startNewSegment() {
        try {
            // The file name combines the running segment number with the current millisecond time.
            val index = segmentIndex.getAndIncrement()
            currentSegmentFile = File(
                context.cacheDir,
                "document_segment_${index}_${System.currentTimeMillis()}.mp4"
            )

            val newMuxer = MediaMuxer(
                currentSegmentFile!!.absolutePath,
                MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4
            )

            // Swapping the muxer and resetting its track state under muxerLock keeps the audio
            // thread from writing to a half-initialised muxer.
            synchronized(muxerLock) {
                muxer = newMuxer
                isMuxerStarted = false
                trackIndex = -1
                audioTrackIndex = -1
                // Re-arm an audio track on the fresh muxer only when its format
                // is already known.
                if (audioActive) {
                    // If the audio format is not yet known, the track is added later by
                    // drainAudioEncoder when the format change arrives.
                    audioFormat?.let { fmt ->
                        audioTrackIndex = newMuxer.addTrack(fmt)
                    }
                }
            }

            // Marks segment start on the frame clock. For example, a segment created at frame 31
            // starts at 2_066_646 µs.
            segmentStartTimeUs = frameCount * (1_000_000L / VIDEO_FRAME_RATE)
        } catch (e: Exception) {
            if (SdkLogger.isEnabled()) {
                Log.e("DiditSDK", "[VideoSegmentRecorder] Failed to start segment: ${e.message}")
            }
        }
    }

    /**
     * Finishes the current file, then rebuilds the encoder so the new file starts from a freshly
     * started codec.
     */
    private fun rotateSegment() {
        try {
            // Finalize current segment and add to queue
            drainEncoder(true)
            closeMuxer()

            // Add completed segment to list
            commitSegmentFile()

        } catch (e: Exception) {
            // Continue anyway
        }

        // Re-configure encoder to start fresh segment cleanly
        releaseEncoder()
        // If reconfiguration fails, isEncoderConfigured stays false and the next processFrame
        // retries configuration and segment creation.
        if (configureEncoder()) {
            startNewSegment()
        }
    }

    /**
     * Used by stop: drains to end of stream, closes the file and queues it. Errors are logged, and
     * any file is still handled by commitSegmentFile only if no exception occurred first.
     */
    private fun finalizeCurrentSegment() {
        try {
            drainEncoder(true)
            closeMuxer()
            commitSegmentFile()
        } catch (e: Exception) {
            if (SdkLogger.isEnabled()) {
                Log.e("DiditSDK", "[VideoSegmentRecorder] Error finalizing segment: ${e.message}")
            }
        }
    }

    /**
     * A file that is missing or zero bytes is deleted instead of queued, so only files with
     * content can be returned.
     */
    private fun commitSegmentFile() {
        currentSegmentFile?.let { file ->
            if (file.exists() && file.length() > 0) {
                allSegments.add(file)
                pruneOldSegments()
            } else {
                file.delete()
            }
        }
        currentSegmentFile = null
    }

    private fun pruneOldSegments() {
        // Loops rather than removing one file, so the queue size stays at most
        // MAX_SEGMENTS_TO_KEEP after each commit.
        while (allSegments.size > MAX_SEGMENTS_TO_KEEP) {
            val oldSegment = allSegments.poll()
            if (oldSegment != null) {
                try {
                    oldSegment.delete()
                } catch (e: Exception) {
                    // Ignore
                }
            }
        }
    }

    /**
     * stop is attempted only on a started muxer. Release and field resets always run, so the next
     * segment begins from a clean state.
     */
    private fun closeMuxer() {
        synchronized(muxerLock) {
            try {
                if (isMuxerStarted) {
                    muxer?.stop()
                }
            } catch (e: Exception) {
                // Ignore
            }
            try {
                muxer?.release()
            } catch (e: Exception) {
                // Ignore
            }
            muxer = null
            isMuxerStarted = false
            trackIndex = -1
            audioTrackIndex = -1
        }
    }

    /**
     * Clears isEncoderConfigured, which makes the next processFrame configure a new encoder and
     * segment.
     */
    private fun releaseEncoder() {
        try {
            inputSurface?.release()
        } catch (e: Exception) {
            // Ignore
        }
        inputSurface = null
        try {
            encoder?.release()
        } catch (e: Exception) {
            // Ignore
        }
        encoder = null
        isEncoderConfigured = false
    }

    /**
     * Returns without drawing if there is no surface or the canvas cannot be locked, so that frame
     * produces no encoder input.
     */
    private fun drawFrameToSurface(bitmap: Bitmap) {
        val surface = inputSurface ?: return
        val canvas: Canvas = surface.lockCanvas(null) ?: return

        try {
            // Calculate scaling to fit bitmap to encoder dimensions
            val srcRect = Rect(0, 0, bitmap.width, bitmap.height)
            val dstRect = Rect(0, 0, videoWidth, videoHeight)

            // Stretches the whole bitmap onto the aligned size. For example, 1080 × 1920 is drawn
            // into 1088 × 1920.
            canvas.drawBitmap(bitmap, srcRect, dstRect, null)
        } finally {
            // Posting in finally ensures the surface is unlocked even when drawing throws.
            surface.unlockCanvasAndPost(canvas)
        }
    }

    /**
     * Without end of stream, this polls with zero timeout and returns on the first status code.
     * With end of stream, it signals EOS, waits up to 10 ms per dequeue, and loops until the EOS
     * buffer arrives.
     */
    private fun drainEncoder(endOfStream: Boolean) {
        val enc = encoder ?: return
        val muxerLocal = muxer ?: return

        if (endOfStream) {
            enc.signalEndOfInputStream()
        }

        val bufferInfo = MediaCodec.BufferInfo()

        while (true) {
            val outputIndex = enc.dequeueOutputBuffer(bufferInfo, if (endOfStream) 10_000L else 0L)

            when {
                // The video track is added once per muxer; a repeated format change on the same
                // muxer only retries the start.
                outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    synchronized(muxerLock) {
                        if (trackIndex < 0) {
                            trackIndex = muxerLocal.addTrack(enc.outputFormat)
                        }
                        maybeStartMuxerLocked()
                    }
                }
                outputIndex >= 0 -> {
                    val outputBuffer = enc.getOutputBuffer(outputIndex) ?: continue

                    // Codec config bytes are not written as samples, since the muxer receives them
                    // through the output format given to addTrack.
                    if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                        bufferInfo.size = 0
                    }

                    if (bufferInfo.size > 0) {
                        synchronized(muxerLock) {
                            // Output produced before the muxer starts, such as while it waits for
                            // the audio track, is released without being written.
                            if (isMuxerStarted && trackIndex >= 0) {
                                outputBuffer.position(bufferInfo.offset)
                                outputBuffer.limit(bufferInfo.offset + bufferInfo.size)
                                try {
                                    muxerLocal.writeSampleData(trackIndex, outputBuffer, bufferInfo)
                                } catch (e: Exception) {
                                    // Muxer might be stopping
                                }
                            }
                        }
                    }

                    // Each dequeued buffer is returned to the codec whether or not it was written.
                    enc.releaseOutputBuffer(outputIndex, false)

                    if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        break
                    }
                }
                else -> if (!endOfStream) break
            }
        }
    }

    // ── Audio helpers ──────────────────────────────────────────────────────
    //
    // Capture, encode and mux AAC audio so each segment is an A/V MP4 when
    // [audioEnabled] is true.

    private fun startAudioCapture() {
        // Any failure tears audio down through stopAudioCapture and leaves audioActive false, so
        // video proceeds alone.
        try {
            val minBufferSize = AudioRecord.getMinBufferSize(
                AUDIO_SAMPLE_RATE,
                android.media.AudioFormat.CHANNEL_IN_MONO,
                android.media.AudioFormat.ENCODING_PCM_16BIT
            )
            // A non-positive result is an error code from getMinBufferSize; audio is then skipped.
            if (minBufferSize <= 0) return

            // The buffer is at least 44100 bytes, which at 16-bit mono is 22050 samples, about
            // half a second.
            val bufferSize = maxOf(minBufferSize, AUDIO_SAMPLE_RATE)
            val record = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                AUDIO_SAMPLE_RATE,
                android.media.AudioFormat.CHANNEL_IN_MONO,
                android.media.AudioFormat.ENCODING_PCM_16BIT,
                bufferSize
            )
            if (record.state != AudioRecord.STATE_INITIALIZED) {
                record.release()
                return
            }

            val format = MediaFormat.createAudioFormat(
                AUDIO_MIME_TYPE,
                AUDIO_SAMPLE_RATE,
                AUDIO_CHANNEL_COUNT
            ).apply {
                setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BITRATE)
                // Matches the PCM chunk size read by audioLoop, so one read fits in one encoder
                // input buffer.
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize)
            }
            val enc = MediaCodec.createEncoderByType(AUDIO_MIME_TYPE)
            enc.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            enc.start()

            record.startRecording()

            audioRecord = record
            audioEncoder = enc
            // Set only after the recorder and encoder are both running. From then on, every new
            // muxer waits for an audio track before starting.
            audioActive = true

            // The capture thread owns reading and encoding, and it writes into whichever muxer is
            // current at the time.
            audioThread = Thread { audioLoop(record, enc, bufferSize) }.also { it.start() }
        } catch (e: Exception) {
            if (SdkLogger.isEnabled()) {
                Log.e("DiditSDK", "[VideoSegmentRecorder] Audio capture unavailable: ${e.message}")
            }
            stopAudioCapture()
        }
    }

    /**
     * Reads PCM chunks, queues them with timestamps from System.nanoTime in µs, and drains
     * non-blockingly after each read. When audioStop is set, it queues an empty EOS input and
     * drains with waiting.
     */
    private fun audioLoop(record: AudioRecord, enc: MediaCodec, bufferSize: Int) {
        val pcmBuffer = ByteArray(bufferSize)
        val bufferInfo = MediaCodec.BufferInfo()
        try {
            while (!audioStop.get()) {
                val read = record.read(pcmBuffer, 0, pcmBuffer.size)
                if (read > 0) {
                    // If no input buffer frees up within 10 ms, that PCM chunk is dropped.
                    val inIndex = enc.dequeueInputBuffer(10_000L)
                    if (inIndex >= 0) {
                        val inBuf = enc.getInputBuffer(inIndex)
                        if (inBuf != null) {
                            inBuf.clear()
                            inBuf.put(pcmBuffer, 0, read)
                        }
                        enc.queueInputBuffer(
                            inIndex, 0, read,
                            System.nanoTime() / 1000, 0
                        )
                    }
                    drainAudioEncoder(enc, bufferInfo, endOfStream = false)
                }
            }
            // Signal end of stream + drain.
            val inIndex = enc.dequeueInputBuffer(10_000L)
            // If no input buffer is free, no EOS is queued, and the final drain returns at its
            // first timeout.
            if (inIndex >= 0) {
                enc.queueInputBuffer(
                    inIndex, 0, 0,
                    System.nanoTime() / 1000,
                    MediaCodec.BUFFER_FLAG_END_OF_STREAM
                )
            }
            drainAudioEncoder(enc, bufferInfo, endOfStream = true)
        } catch (e: Exception) {
            if (SdkLogger.isEnabled()) {
                Log.e("DiditSDK", "[VideoSegmentRecorder] Audio loop error: ${e.message}")
            }
        }
    }

    /**
     * Unlike the video drain, this returns on any status other than a format change, even at end
     * of stream, for example after a 10 ms timeout.
     */
    private fun drainAudioEncoder(enc: MediaCodec, bufferInfo: MediaCodec.BufferInfo, endOfStream: Boolean) {
        while (true) {
            val timeout = if (endOfStream) 10_000L else 0L
            val idx = enc.dequeueOutputBuffer(bufferInfo, timeout)
            when {
                idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    synchronized(muxerLock) {
                        // The format is cached even when no track can be added now, so
                        // startNewSegment can use it for later muxers.
                        audioFormat = enc.outputFormat
                        val m = muxer
                        // An audio track is added only to a muxer that is not yet started and has
                        // none, since tracks cannot be added after start.
                        if (m != null && audioTrackIndex < 0 && !isMuxerStarted) {
                            audioTrackIndex = m.addTrack(enc.outputFormat)
                            maybeStartMuxerLocked()
                        }
                    }
                }
                idx >= 0 -> {
                    val outBuf = enc.getOutputBuffer(idx)
                    val isCodecConfig = (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0
                    if (isCodecConfig) bufferInfo.size = 0
                    if (bufferInfo.size > 0 && outBuf != null) {
                        synchronized(muxerLock) {
                            // Samples arriving while the current muxer is not started, such as
                            // right after a rotation before its video track exists, are dropped.
                            if (isMuxerStarted && audioTrackIndex >= 0) {
                                outBuf.position(bufferInfo.offset)
                                outBuf.limit(bufferInfo.offset + bufferInfo.size)
                                try {
                                    muxer?.writeSampleData(audioTrackIndex, outBuf, bufferInfo)
                                } catch (_: Exception) { /* muxer might be stopping */ }
                            }
                        }
                    }
                    enc.releaseOutputBuffer(idx, false)
                    if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return
                }
                else -> return
            }
        }
    }

    /**
     * The caller must hold muxerLock. The muxer starts once the video track exists and, if audio
     * is active, the audio track as well.
     */
    private fun maybeStartMuxerLocked() {
        if (isMuxerStarted) return
        if (trackIndex < 0) return
        if (audioActive && audioTrackIndex < 0) return
        try {
            muxer?.start()
            isMuxerStarted = true
        } catch (e: Exception) {
            if (SdkLogger.isEnabled()) {
                Log.e("DiditSDK", "[VideoSegmentRecorder] Failed to start muxer: ${e.message}")
            }
        }
    }

    /**
     * Also called from startAudioCapture's error path and from cleanup. audioStop stays set until
     * the next start resets it.
     */
    private fun stopAudioCapture() {
        audioStop.set(true)
        // Waits at most one second for the capture thread; teardown continues even if the thread
        // has not finished.
        try { audioThread?.join(1000) } catch (_: InterruptedException) { /* ignore */ }
        audioThread = null
        audioRecord?.let { rec ->
            try {
                if (rec.state == AudioRecord.STATE_INITIALIZED) rec.stop()
            } catch (_: Exception) { /* ignore */ }
            try {
                rec.release()
            } catch (_: Exception) { /* ignore */ }
        }
        audioRecord = null
        audioEncoder?.let { enc ->
            try {
                enc.stop()
            } catch (_: Exception) { /* ignore */ }
            try {
                enc.release()
            } catch (_: Exception) { /* ignore */ }
        }
        audioEncoder = null
        // From here on, maybeStartMuxerLocked no longer waits for an audio track.
        audioActive = false
        audioFormat = null
    }
}
