/*
 * Runs one of several unrelated actions chosen by typeId, using three untyped values that each
 * branch casts to the types it needs. Branch 0 stores a transport on a track callback and may
 * register a channel listener. Branch 1 detaches an observer from one camera's state, and branch 2
 * answers a Flutter method call by setting an SQLite database locale. Branch 3 picks one of two
 * runnables by a task's finished flag. The caller must store values that match the branch it
 * selects, or run() fails with ClassCastException.
 */
package app.tasks3

import androidx.lifecycle.Observer
import camera.CameraInfoSource
import camerainfo.CameraInfoEntry
import com.appsflyer.internal.AFi1aSDK
import com.appsflyer.internal.AFj1rSDK
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.ArrayList
import java.util.Locale
import sqlite.DatabaseRegistry
import sqlite.OpenDatabase
import work.GuardedTask

class ChannelTask(
    val currentOwner: Any?,
    val snapshot: Any?,
    val nextListener: Any?,
    val typeId: Int,
) : Runnable {
    override fun run() {
        when (typeId) {
            0 -> {
                val loadable = currentOwner as TrackLoadable
                val transport = snapshot as String?
                val channel = nextListener as DataChannel
                val callback = loadable.owner.callback as TrackCallback
                val period = callback.period
                callback.transport = transport
                val channelListener = channel.dataListener()
                // Only a channel that has a listener is registered under its channel id and sets
                // transportSet; onTransportReady still runs in both cases, after the transport has
                // been stored on the callback.
                if (channelListener != null) {
                    val client = period.client
                    val channelId = channel.channelId()
                    client.messageChannel.listeners.put(channelId, channelListener)
                    period.transportSet = true
                }
                period.onTransportReady()
            }
            1 -> {
                val arrayList = currentOwner as ArrayList<*>
                val observer = nextListener as Observer<*>
                val cameraId = snapshot as String?
                try {
                    var match: Any? = null
                    val it = arrayList.iterator()
                    while (it.hasNext()) {
                        val candidate = it.next()
                        // Kotlin == compares with equals and accepts null, so a null cameraId
                        // matches only an entry whose id is also null; the loop stops at the first
                        // match.
                        if ((candidate as CameraInfoEntry).cameraId() == cameraId) {
                            match = candidate
                            break
                        }
                    }

                    // When no entry matches, info is null and the safe calls skip the removal.
                    val info: CameraInfoSource? = match as CameraInfoEntry?
                    info?.stateData()?.removeObserver(observer)

                } catch (e: IllegalArgumentException) {
                }
            }
            2 -> {
                val call = currentOwner as MethodCall
                val database = snapshot as OpenDatabase
                val result = nextListener as MethodChannel.Result
                val openDatabases = DatabaseRegistry.openDatabases

                val argument = call.argument<String>("locale")

                // Any exception raised while building the locale or setting it is sent back as
                // result.error with code sqlite_error and the exception message, so the Dart side
                // gets an error reply instead of the task throwing.
                try {
                    database.sqliteDatabase.setLocale(Locale.forLanguageTag(argument))
                    result.success(null)
                } catch (e: Exception) {
                    result.error("sqlite_error", "Error calling setLocale: ${e.message}", null)
                }
            }
            3 -> {
                val task = currentOwner as GuardedTask
                val onFinished = snapshot as Runnable
                val otherwise = nextListener as Runnable
                // finished is the flag that DeferredAction's typeId 9 branch sets before calling
                // complete().
                if (task.finished) {
                    onFinished.run()
                } else {
                    otherwise.run()
                }
            }
            else -> {
                AFj1rSDK.e((currentOwner as AFj1rSDK), (snapshot as AFi1aSDK), (nextListener as Runnable))
            }
        }
    }

    /**
     * Fixes typeId 1 and puts cameraId into snapshot and the observer into nextListener, which is
     * the order branch 1 casts them in.
     */
    constructor(cameraInfos: ArrayList<*>?, observer: Observer<*>?, cameraId: String?) : this(
        cameraInfos,
        cameraId,
        observer,
        1
    )
}
