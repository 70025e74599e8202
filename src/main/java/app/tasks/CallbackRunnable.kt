/*
 * Runs one of several callbacks chosen by kind, each taking two arguments that are cast to the
 * types that branch expects. Most branches are short hand-offs: they release a Surface and its
 * SurfaceTexture, reply to a pending Flutter MethodChannel result, pass an entry to a consumer,
 * record a frame size and queue an event, or cancel a future. Kind 9 is the one with real logic.
 * It serves one page of an open SQLite cursor, keeps the cursor registered while rows remain and
 * closes it once it is exhausted, cancelled or has failed.
 */
package app.tasks

import android.database.Cursor
import android.graphics.SurfaceTexture
import android.view.Surface
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.playservices.controllers.ResponseUtils
import androidx.credentials.playservices.controllers.blockstore.getrestorecredential.CredentialProviderGetRestoreCredentialController
import androidx.credentials.playservices.controllers.identityauth.createpublickeycredential.CredentialProviderCreatePublicKeyCredentialController
import app.bridge.BarcodeScanner2
import capture.CaptureCallback
import capture.CaptureQueue
import common.Constants
import concurrent.ObservableFuture
import credentials.CredentialRequestHandler
import futures.Cancellation
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.K_2
import notify.SizeEvent
import operation.Request2
import playback.PlayerListenerBridge
import playlist.PlaylistBundle
import relay.ResultPoster
import session.SessionConsumer
import sqlite.Dispatcher
import sqlite.LogLevel
import sqlite.QueryCursor
import surface.SurfaceEntry
import util.HashCombiner
import video.FrameSize
import work.WorkRunner

/**
 * The kind comes first here, unlike ActionRunnable and DelegateRunnable; firstArg and secondArg
 * are interpreted only by the chosen branch.
 */
class CallbackRunnable(@JvmField val kind: Int, @JvmField val firstArg: Any?, @JvmField val secondArg: Any?) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val loader = firstArg as MediaLoader
                val information = secondArg as Information
                val bundles = (loader.trackerRef.tracker as PlaylistTracker).bundles
                val uri = information.uri
                // If the uri has no entry in byUri, casting the missing value to the non-null
                // PlaylistBundle throws NullPointerException before reload runs.
                val bundle = bundles.byUri[uri] as PlaylistBundle
                bundle.reload(true)
            }
            1 -> {
                val surface = firstArg as Surface
                val texture = secondArg as SurfaceTexture
                surface.release()
                texture.release()
            }
            2 -> {
                val scanner = firstArg as BarcodeScanner2
                val barcodes = secondArg as List<*>
                val result: MethodChannel.Result? = scanner.pendingResult
                if (result != null) {
                    // A reply goes out only while a result is pending; its payload map has the
                    // keys "name" and "data".
                    result.success(mapOf("name" to "barcode", "data" to barcodes))
                }
                // The field is cleared whether or not a reply was sent, so this path answers each
                // pending result at most once.
                scanner.pendingResult = null
            }
            3 -> ResponseUtils.Companion.`$r8$lambda$u7ojyQKDmKKfz1_tCnTZEKMpmR8`(firstArg as CredentialRequestHandler, secondArg as GetCredentialException)
            4 -> CredentialProviderGetRestoreCredentialController.`$r8$lambda$vw_ntyNwI101GixVLVll1_GMkj4`(firstArg as CredentialRequestHandler, secondArg as K_2)
            5 -> {
                val poster = firstArg as ResultPoster
                val value = secondArg
                poster.result.success(value)
            }
            6 -> {
                val entry = firstArg as SurfaceEntry
                val consumer = secondArg as SessionConsumer
                consumer.accept(entry)
            }
            7 -> {
                val queue = firstArg as CaptureQueue
                val callback = secondArg as CaptureCallback
                queue.trackedCallbacks.remove(callback)
            }
            8 -> {
                val bridge = firstArg as PlayerListenerBridge
                val frameSize = secondArg as FrameSize
                val handle = bridge.owner
                Constants.TAG
                val core = handle.core
                // The size is stored on core before event 25 carrying the same FrameSize is
                // queued.
                core.frameSize = frameSize
                core.listeners.queueEvent(25, SizeEvent(frameSize, 14))
            }
            9 -> {
                val dispatcher = firstArg as Dispatcher
                val request = secondArg as Request2
                val cursorManager = dispatcher.cursors
                val call: MethodCall = request.call
                // cursorId is required: if the argument is missing, !! throws NullPointerException
                // before any reply is sent.
                val cursorId: Int = call.argument<Int>("cursorId")!!
                // Only a Boolean true means cancel; a missing argument or any other value requests
                // the next page.
                val cancel: Boolean = call.argument<Any>("cancel") == true
                val debug = LogLevel.isVerbose(dispatcher.logLevel)
                // In verbose mode the log reads as the prefix followed by, for example, "cursor 3
                // next".
                if (debug) {
                    val mode = if (cancel) " cancel" else " next"
                    val builder = StringBuilder()
                    builder.append(dispatcher.logPrefix())
                    builder.append("cursor ")
                    builder.append(cursorId)
                    HashCombiner.appendAndLog(mode, "Sqflite", builder)
                }
                // Cancel closes the cursor if it is registered, and replies null even when the id
                // is unknown.
                if (cancel) {
                    val queryCursor = cursorManager[cursorId] as QueryCursor?
                    if (queryCursor != null) {
                        dispatcher.closeCursor(queryCursor)
                    }
                    request.success(null)
                } else {
                    val queryCursor = cursorManager[cursorId] as QueryCursor?
                    var hasMore = true
                    // once the page is read, an Error leaves a cursor that still has rows open
                    var keepOpen = false
                    try {
                        try {
                            if (queryCursor == null) {
                                throw IllegalStateException("Cursor " + cursorId + " not found")
                            }
                            val cursor: Cursor = queryCursor.cursor
                            // Reads at most pageSize rows from the cursor's current position into
                            // the result map.
                            val map = Dispatcher.cursorToResults(cursor, queryCursor.pageSize)
                            // For example, with pageSize 100 over 250 rows, the first two calls
                            // leave the cursor before its last row, so hasMore stays true; the
                            // third call reads the last 50 rows and sets hasMore to false.
                            if (cursor.isLast || cursor.isAfterLast) {
                                hasMore = false
                            }
                            keepOpen = hasMore
                            // Including cursorId tells the caller to ask again; when it is absent,
                            // the cursor has been closed.
                            if (hasMore) map.put("cursorId", cursorId)
                            request.success(map)
                        } catch (e: Exception) {
                            dispatcher.handleException(e, request)
                            if (queryCursor != null) {
                                dispatcher.closeCursor(queryCursor)
                            }
                            return
                        }
                    } catch (e: Throwable) {
                        if (!keepOpen && queryCursor != null) {
                            dispatcher.closeCursor(queryCursor)
                        }
                        throw e
                    }
                    // This is the normal path: the cursor is closed only once the last row has
                    // been read.
                    if (!hasMore && queryCursor != null) {
                        dispatcher.closeCursor(queryCursor)
                    }
                }
            }
            10 -> CredentialProviderCreatePublicKeyCredentialController.`$r8$lambda$V34xah0kXeEspVi57vwVreq9Wjw`(firstArg as CredentialProviderCreatePublicKeyCredentialController, secondArg as CreateCredentialException)
            else -> {
                val runner = firstArg as WorkRunner
                val future = secondArg as ObservableFuture<*>
                // The future is cancelled with interruption only when the runner's resultFuture
                // has reached a Cancellation state; otherwise it is left alone.
                if (runner.resultFuture.state is Cancellation) {
                    future.cancel(true)
                }
            }
        }
    }
}
