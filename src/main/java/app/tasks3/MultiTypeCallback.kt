/*
 * Implements five callback interfaces in one class, keeping a kind and two untyped slots whose
 * contents decide which methods can be used. The boundary methods read primary as text and
 * secondary as a BoundaryIterator, skipping boundaries that fall on whitespace. The action mode
 * methods forward to a ModeCallback in primary and update the AppCompatDelegateImpl in secondary.
 * With a stream client in secondary, buildTracks turns an RTSP session description into RTP
 * tracks, starts one loader for each, and updates the timeline, while onStartConfirmed moves the
 * client's state forward. onSuccess and onFailure either report a surface result or finish a
 * biometric storage setup, depending on kind.
 */
package app.tasks3

import actionmode.Mode
import actionmode.ModeCallback
import android.hardware.biometrics.BiometricPrompt
import android.util.Log
import android.util.SparseIntArray
import android.view.Menu
import android.view.MenuItem
import android.view.Surface
import androidx.appcompat.app.AppCompatCallback
import androidx.appcompat.app.AppCompatDelegateImpl
import androidx.media3.common.ParserException
import assertions.StateAssertions
import boundaries.BoundaryFinder
import boundaries.BoundaryIterator
import camera.RequestCancelledException
import camera.SurfaceResult
import collect.ArrayBackedList
import collect.Capacities
import collect.Checks
import collect.FrozenLists
import futures.ResultCallback
import java.util.ArrayList
import java.util.Arrays
import media.MediaUtil
import metadata.ClassVisitor
import metadata.ClassVisitorLoader
import metadata.ClassVisitorProvider
import names.ClassId
import response.SessionResponse
import securestorage.AuthCallback
import securestorage.StorageSession
import sources.Source
import support.Conditions
import support.ResultSink
import textcase.CaseFolding
import viewsupport.ViewSupport

class MultiTypeCallback(
    val kind: Int,
    var primary: Any?,
    var secondary: Any?
) : ResultCallback, BoundaryFinder, ModeCallback, ClassVisitorProvider, AuthCallback {

    // The flag only selects this overload, which takes the two values in reversed order.
    constructor(kind: Int, secondary: Any?, primary: Any?, reversedOrder: Boolean) : this(kind, primary, secondary)

    /**
     * kind 8 keeps a frozen copy of tracks in primary and the IntArray in secondary.
     */
    constructor(tracks: ArrayBackedList, values: IntArray) : this(8, FrozenLists.copyOf(tracks), values)

    /**
     * kind 0 puts the stream client in secondary, which is where buildTracks and onStartConfirmed
     * read it.
     */
    constructor(client: StreamClient) : this(0, MediaUtil.obtain(null), client)

    /**
     * Every kind except 6 gets two fresh SparseIntArrays, which reset() depends on; kind 6 leaves
     * both slots null, so reset() then throws.
     */
    constructor(kind: Int) : this(
        kind,
        if (kind != 6) SparseIntArray() else null,
        if (kind != 6) SparseIntArray() else null
    )

    /**
     * Asks the iterator for the next boundary and repeats while the character at that boundary is
     * whitespace; e.g. with text "ab cd" and boundaries at 2 and 3, starting from 0 the boundary 2
     * falls on the space, so the loop goes on and returns 3.
     */
    override fun nextStart(index: Int): Int {
        val text = primary as CharSequence
        var above = index
        do {
            above = (secondary as BoundaryIterator).following(above)
            // Reaching text.length ends the search just like -1 does, so a boundary at the very
            // end of the text never counts as a start.
            if (above == -1 || above == text.length) {
                return -1
            }
        } while (Character.isWhitespace(text[above]))
        return above
    }

    override fun onCreateMode(
        mode: Mode,
        menu: Menu
    ): Boolean = (primary as ModeCallback).onCreateMode(mode, menu)

    override fun onDestroyMode(mode: Mode) {
        (primary as ModeCallback).onDestroyMode(mode)
        val delegate = secondary as AppCompatDelegateImpl
        if (delegate.y != null) {
            delegate.l.getDecorView().removeCallbacks(delegate.z)
        }
        // Any animator already stored in A is cancelled before a new fade to alpha 0 replaces it,
        // so only the latest fade stays stored in A.
        if (delegate.x != null) {
            delegate.A?.cancel()
            val animator = ViewSupport.animate(delegate.x)
            animator.alpha(0.0f)
            delegate.A = animator
            animator.setListener(androidx.appcompat.app.v_2(this))
        }
        (delegate.n as AppCompatCallback).onSupportActionModeFinished(delegate.w)

        // w is cleared only after onSupportActionModeFinished has been given it, so the callback
        // still receives the mode that is ending.
        delegate.w = null
        val view = delegate.C
        val viewTags = ViewSupport.viewTags
        view.requestApplyInsets()
        delegate.J()
    }

    override fun visitorFor(classId: ClassId, source: Source): ClassVisitor {
        // The list in secondary is passed as the third argument, so for this use it must hold an
        // ArrayList.
        return (primary as ClassVisitorLoader).loadVisitor(classId, source, secondary as ArrayList<*>)
    }

    /**
     * Backward counterpart of nextStart: a boundary is accepted once the character at it is not
     * whitespace, and -1 from preceding ends the search.
     */
    override fun previousStart(index: Int): Int {
        var above = index
        do {
            above = (secondary as BoundaryIterator).preceding(above)
            if (above == -1) return -1
        } while (Character.isWhitespace((primary as CharSequence)[above]))
        return above
    }

    /**
     * An end is a boundary whose preceding character is not whitespace; e.g. in "ab cd" with
     * boundaries 2, 3 and 5, from 2 the boundary 3 follows the space and is skipped, so 5 is
     * returned.
     */
    override fun nextEnd(index: Int): Int {
        var above = index
        do {
            above = (secondary as BoundaryIterator).following(above)
            if (above == -1) return -1
        } while (Character.isWhitespace((primary as CharSequence)[above - 1]))
        return above
    }

    override fun onModeItemClicked(
        mode: Mode,
        menuItem: MenuItem
    ): Boolean = (primary as ModeCallback).onModeItemClicked(mode, menuItem)

    override fun onError(e: Exception) {
        (primary as AuthCallback).onError(e)
    }

    override fun onPrepareMode(
        mode: Mode,
        menu: Menu
    ): Boolean {
        val view = (secondary as AppCompatDelegateImpl).C
        val viewTags = ViewSupport.viewTags
        view.requestApplyInsets()
        return (primary as ModeCallback).onPrepareMode(mode, menu)
    }

    /**
     * Boundary 0 is rejected together with -1, because it has no character before it to test.
     */
    override fun previousEnd(index: Int): Int {
        var above = index
        do {
            above = (secondary as BoundaryIterator).preceding(above)
            if (above == -1 || above == 0) {
                return -1
            }
        } while (Character.isWhitespace((primary as CharSequence)[above - 1]))
        return above
    }

    fun reset() {
        (primary as SparseIntArray).clear()
    }

    /**
     * Keeps only media descriptions whose upper-cased encoding is one of the seventeen listed
     * names, builds an RtpTrack for each one, and starts a loader per track. The timeline and
     * tracksReady are updated only after all loaders have started.
     */
    fun buildTracks(response: SessionResponse) {
        val client = secondary as StreamClient
        var timing = SessionTiming.DEFAULT
        // Without a range attribute the DEFAULT timing is kept; a range that fails to parse
        // reports an SDP format error and returns before any track is built.
        val range = (response.description as SessionDescription).attributes.get("range") as String?
        if (range != null) {
            try {
                timing = SessionTiming.parse(range)
            } catch (e: ParserException) {
                client.listener.onError("SDP format error.", e)
                return
            }
        }

        val uri = client.uri
        val listener = client.listener
        Checks.nonNegative(4, "initialCapacity")
        var trackArray = arrayOfNulls<Any>(4)
        var i = 0
        var count = 0
        while (true) {
            val descriptions = (response.description as SessionDescription).mediaDescriptions
            if (i >= descriptions.count) {
                break
            }
            val description = descriptions.get(i) as MediaDescription
            // Upper-casing makes the match case-insensitive, so "h264" maps to 7; an unlisted
            // encoding maps to -1 and its description is skipped.
            val encoding = CaseFolding.toUpperCase(description.rtpMap.encoding)

            val mediaType = when (encoding) {
                "MPEG4-GENERIC" -> 0
                "L8" -> 1
                "AC3" -> 2
                "AMR" -> 3
                "L16" -> 4
                "VP8" -> 5
                "VP9" -> 6
                "H264" -> 7
                "H265" -> 8
                "OPUS" -> 9
                "PCMA" -> 10
                "PCMU" -> 11
                "MP4A-LATM" -> 12
                "AMR-WB" -> 13
                "MP4V-ES" -> 14
                "H263-1998" -> 15
                "H263-2000" -> 16
                else -> -1
            }

            when (mediaType) {
                // The number only filters: every listed encoding builds the same kind of RtpTrack
                // from the session info, the description and the uri.
                0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 -> {
                    val rtpTrack = RtpTrack(response.sessionInfo as SessionInfo, description, uri)
                    val oldCapacity = trackArray.size
                    val requiredCapacity = count + 1
                    // The array starts with 4 slots and is copied only when grow returns a size
                    // above the current one, e.g. when a fifth track needs capacity 5.
                    val newCapacity = Capacities.grow(oldCapacity, requiredCapacity)

                    if (newCapacity > trackArray.size) {
                        trackArray = Arrays.copyOf(trackArray, newCapacity)
                    }
                    trackArray[count] = rtpTrack
                    count = requiredCapacity
                }
                else -> {
                }
            }
            i++
        }

        // count tells fromArray how many leading slots hold tracks; the slots after it are left
        // out.
        val tracks = FrozenLists.fromArray(count, trackArray)

        // When no description had a supported encoding, the listener receives "No playable track."
        // and nothing is loaded.
        if (tracks.isEmpty()) {
            listener.onError("No playable track.", null)
            return
        }
        val endTime = timing.end
        val period = listener.target as StreamPeriod
        // Each loader gets its track's position in the list as its index and is added to
        // period.loaders before it starts loading.
        for (index in 0 until tracks.count) {
            val rtpTrack = tracks.get(index) as RtpTrack
            val trackLoader = TrackLoader(period, rtpTrack, index, period.handler)
            period.loaders.add(trackLoader)
            val loadable = trackLoader.source.loadable
            val reporter = period.reporter
            trackLoader.loader.startLoading(loadable, reporter, 0)
        }

        val timeline = period.timelineHolder.state as TimelineState
        timeline.durationMs = MediaUtil.durationOf(endTime - timing.start)
        // An end equal to -9223372036854775807 marks the timeline live and not seekable; any other
        // end marks it seekable and not live. The duration is end minus start, converted by
        // durationOf.
        timeline.seekable = endTime != -9223372036854775807L
        timeline.live = endTime == -9223372036854775807L
        timeline.placeholder = false
        timeline.refresh()
        // tracksReady is set only on this path; both early returns leave it unchanged.
        client.tracksReady = true
    }

    fun onStartConfirmed() {
        val client = secondary as StreamClient
        // The client is expected to be in state 2 and is moved to state 1 with awaitingResponse
        // cleared; a stored seek position is replayed unless it equals the -9223372036854775807
        // sentinel.
        StateAssertions.checkState(client.state == 2)
        client.state = 1
        client.awaitingResponse = false
        val seekPosition = client.pendingSeekPosition
        if (seekPosition != -9223372036854775807L) {
            client.seekTo(MediaUtil.positionOf(seekPosition))
        }
    }

    override fun onFailure(e: Throwable) {
        // Any failure other than RequestCancelledException trips Conditions.check; a cancellation
        // is reported as SurfaceResult code 1 with the same surface, while a kind 1 success
        // reports code 0.
        Conditions.check(
            e is RequestCancelledException,
            "Camera surface session should only fail with request cancellation. Instead failed due to:\n$e"
        )
        val sink = primary as ResultSink
        val surface = secondary as Surface?
        sink.accept(SurfaceResult(1, surface))
    }

    override fun onSuccess(res: Any?) {
        // Only kind 1 takes the surface path; every other kind reads res as a biometric
        // authentication result and secondary as a StorageSession.
        when (kind) {
            1 -> {
                val sink = primary as ResultSink
                val surface = secondary as Surface?
                sink.accept(SurfaceResult(0, surface))
            }
            else -> {
                val result = res as BiometricPrompt.AuthenticationResult
                val callback = primary as AuthCallback
                try {
                    val session = secondary as StorageSession
                    // If creating the cipher throws, the callback gets onError alone.
                    session.storageCipher = session.cipherFactory.create(session.options, result.cryptoObject.cipher)
                    Log.d("FlutterSecureStorage", "Biometric authentication succeeded")
                } catch (cause: Exception) {
                    Log.e("FlutterSecureStorage", "Failed to initialize storage cipher after authentication", cause)
                    callback.onError(cause)
                    return
                }
                // Reached only after the cipher was created, because the error path returns first;
                // the callback gets either onError or onSuccess, not both.
                callback.onSuccess(null)
            }
        }
    }

    companion object {

        /**
         * For lineLength of 1 or more the counter resets each time it reaches lineLength, so the
         * result is textLength / lineLength and a partial last line is not counted: textLength 5
         * with lineLength 2 gives 2. For lineLength 0 every character counts and the final check
         * adds one, so 3 characters give 4.
         */
        @JvmStatic
        fun countWrappedLines(textLength: Int, lineLength: Int): Int {
            var current = 0
            var lineCount = 0
            for (i in 0 until textLength) {
                current++
                if (current == lineLength) {
                    current = 0
                    lineCount++
                } else if (current > lineLength) {
                    lineCount++
                    current = 1
                }
            }
            if (current + 1 > lineLength) {
                lineCount++
            }
            return lineCount
        }
    }
}
