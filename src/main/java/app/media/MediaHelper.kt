/*
 * Holds three untyped slots (owner, state, extra) plus a kind, and each constructor fills them for
 * one use. Kind 0 serves caption SEI tracks, 1 screenshot queries, 3 a chain of observed values,
 * and 6 and 7 other holders. The general constructor takes any kind, and toString formats kind 2
 * as a deep-link request. Methods cast the slots to the types their use expects, so calling a
 * method on an instance built for another use fails at the cast. For captions, createTracks must
 * run before samples arrive, because it fills the output array that CallbackAdapter.consume reads.
 */
package app.media

import android.content.Context
import android.net.Uri
import android.os.Build
import android.view.View

import androidx.appcompat.widget.t1_2
import androidx.compose.runtime.A1_2

import captions.SampleOutput
import captions.TrackSink
import checks.Checks
import formats.FormatBuilder
import formats.MimeTypeUtil
import inject.InstanceProvider
import insets.Api33Insets
import insets.Api34Insets
import insets.InsetsHandler
import mediautil.ByteReader
import observables.ObservedState
import providers.SchedulerProvider
import runtime.TransportEngine
import scheduling.Scheduler
import screenshots.ScreenshotCallback
import sei.SeiQueue
import support.InitializerProvider
import timeclocks.WallClock
import trackformats.TrackFormats
import uploader.Uploader
import uploader.WorkInitializer
import uptime.UptimeClock

import java.io.IOException
import java.util.Collections

class MediaHelper : InstanceProvider<Any?> {
    val kind: Int
    /**
     * What each slot holds depends on the constructor that filled it.
     */
    var owner: Any? = null
    var state: Any? = null
    var extra: Any? = null

    constructor(owner: Any?, state: Any?, extra: Any?, kind: Int) {
        this.kind = kind
        this.owner = owner
        this.state = state
        this.extra = extra
    }

    /**
     * Needs at least 9 bytes: two 4-byte ints and one byte. The reads advance data even when the
     * header does not match. On a match, the queue gets data positioned just past those 9 bytes.
     */
    fun parseSei(timestamp: Long, data: ByteReader) {
        if (data.bytesLeft() >= 9) {
            val remainingBytes = data.readInt()
            val gA94Identifier = data.readInt()
            val ccDataTypeCode = data.readUnsignedByte()
            // Closed caption user data: provider code 434, "GA94" identifier, cc_data type 3
            if (remainingBytes == 434 && gA94Identifier == 1195456820 && ccDataTypeCode == 3) {
                (extra as SeiQueue).add(timestamp, data)
            }
        }
    }

    /**
     * For each caption format in owner, this allocates a track of type 3 and checks that its MIME
     * type is CEA-608 or CEA-708. It then publishes a transport-stream format copied from it and
     * stores the output at the same index in state. Index i of owner must line up with index i of
     * state, which the kind 0 constructor ensures by sizing state to formats.size.
     */
    @Suppress("UNCHECKED_CAST")
    fun createTracks(sink: TrackSink, idAllocator: TrackIdAllocator) {
        val trackOutputs = state as Array<SampleOutput?>
        for (i in trackOutputs.indices) {
            idAllocator.generateNewId()
            idAllocator.checkInitialized()
            val trackOutput = sink.track(idAllocator.trackId, 3)
            val trackFormat = (owner as List<*>)[i] as androidx.media3.common.b_2
            val captionMimeType = trackFormat.n
            Checks.argument(
                "Invalid closed caption MIME type provided: %s",
                captionMimeType,
                "application/cea-608" == captionMimeType || "application/cea-708" == captionMimeType
            )
            val mediaFormat = FormatBuilder()
            idAllocator.checkInitialized()
            mediaFormat.id = idAllocator.formatId
            mediaFormat.containerMimeType = MimeTypeUtil.normalize("video/mp2t")
            mediaFormat.sampleMimeType = MimeTypeUtil.normalize(captionMimeType)
            mediaFormat.selectionFlags = trackFormat.e
            mediaFormat.roleFlags = trackFormat.d
            mediaFormat.accessibilityChannel = trackFormat.K_3
            mediaFormat.initializationData = trackFormat.q
            TrackFormats.publish(mediaFormat, trackOutput)
            trackOutputs[i] = trackOutput
        }
    }

    /**
     * Returns true once the owner's value is no longer the identical object captured in extra.
     * While it still is, the answer comes from the next link, and a chain ending in null returns
     * false. Example: with A→B→null and neither value changed, B returns false, so A does too; if
     * B's value changed, B returns true and so does A.
     */
    fun isFinished(): Boolean {
        if ((owner as A1_2).value === extra) {
            val next = state as MediaHelper?
            if (next == null || !next.isFinished()) {
                return false
            }
        }
        return true
    }

    /**
     * Queries the _data column and keeps the paths that contain "screenshot" in any case; a null
     * cursor yields an empty list.
     */
    @Throws(IOException::class)
    fun getScreenshotPaths(uri: Uri): ArrayList<String> {
        val list = ArrayList<String>()
        val projection = arrayOf("_data")
        val cursor = (owner as Context).contentResolver.query(uri, projection, null, null, null)
        if (cursor != null) {
            cursor.use {
                val columnIndex = it.getColumnIndex("_data")
                while (it.moveToNext()) {
                    val fileName = it.getString(columnIndex)!!
                    if (fileName.contains("screenshot", ignoreCase = true)) {
                        list.add(fileName)
                    }
                }
            }
            return list
        }
        return list
    }

    /**
     * Matches on either the display name or the relative path, but returns only the display name.
     */
    @Throws(IOException::class)
    fun getScreenshotRelativePaths(uri: Uri): ArrayList<String> {
        val list = ArrayList<String>()
        val projection = arrayOf("_display_name", "relative_path")
        val cursor = (owner as Context).contentResolver.query(uri, projection, null, null, null)
        if (cursor != null) {
            cursor.use {
                val pathCol = it.getColumnIndex("relative_path")
                val nameCol = it.getColumnIndex("_display_name")
                while (it.moveToNext()) {
                    val fileName = it.getString(nameCol)
                    val path = it.getString(pathCol)
                    val nameMatches = fileName!!.contains("screenshot", ignoreCase = true)
                    // Both columns are always checked
                    if (path!!.contains("screenshot", ignoreCase = true) or nameMatches) {
                        list.add(fileName)
                    }
                }
            }
            return list
        }
        return list
    }

    /**
     * Each call builds a new engine from fresh wall and uptime clocks plus the scheduler, uploader
     * and work initializer fetched from the three providers.
     */
    override fun get(): Any? {
        val wallClock = WallClock()
        val uptimeClock = UptimeClock()
        val scheduler = (owner as SchedulerProvider).get() as Scheduler
        val uploader = (state as t1_2).get() as Uploader
        val initializer = (extra as InitializerProvider).get() as WorkInitializer
        return TransportEngine(wallClock, uptimeClock, scheduler, uploader, initializer)
    }

    override fun toString(): String {
        when (kind) {
            2 -> {
                val mimeType = extra as String?
                val action = state as String?
                val builder = StringBuilder("NavDeepLinkRequest{")
                val uri = owner as Uri?
                if (uri != null) {
                    builder.append(" uri=")
                    builder.append(uri.toString())
                }
                if (action != null) {
                    builder.append(" action=")
                    builder.append(action)
                }
                if (mimeType != null) {
                    builder.append(" mimetype=")
                    builder.append(mimeType)
                }
                return builder.append(" }").toString()
            }
            else -> return super.toString()
        }
    }

    constructor(context: Context, callback: ScreenshotCallback) {
        this.kind = 1
        this.owner = context
        this.state = callback
    }

    constructor(formats: List<*>) {
        this.kind = 0
        this.owner = formats
        this.state = arrayOfNulls<SampleOutput>(formats.size)
        // The queue's sink is a kind 0 adapter around this helper, so its consume reaches the
        // state array; the queue's size limit is set to 3.
        val queue = SeiQueue(CallbackAdapter(this, 0))
        this.extra = queue
        queue.setMaxSize(3)
    }

    constructor(handler: InsetsHandler, view: View) {
        this.kind = 7
        val sdkInt = Build.VERSION.SDK_INT
        // API 34 and up gets Api34Insets, API 33 gets Api33Insets, and lower levels leave owner
        // null.
        this.owner = if (sdkInt >= 34) Api34Insets() else if (sdkInt >= 33) Api33Insets() else null
        this.state = handler
        this.extra = view
    }

    constructor(source: ObservedState, next: MediaHelper?) {
        this.kind = 3
        this.owner = source
        this.state = next
        // Snapshots the current value so that isFinished can detect a later change by identity.
        this.extra = source.value
    }

    constructor() {
        this.kind = 6
        // owner and state share the same empty list.
        this.owner = Collections.EMPTY_LIST
        this.state = this.owner
    }
}
