/*
 * Wraps one target object and an integer kind so a single class can serve many unrelated callback
 * interfaces. Each overridden method casts target to the type it expects and forwards to it. The
 * methods shared by several uses (onResult, onFailure, onMessage, onSuccess) branch on kind to
 * pick the receiver. The kind given at construction must match the callback the instance is
 * registered for, because a mismatch fails at the cast. The larger paths are the wallet deep-link
 * handler in onResult, which decrypts a reply and completes a pending task, the gzip JSON upload
 * in doSend, and the transactional read of dropped-event counts in execute.
 */
package app.media

import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.location.Location
import android.net.Uri
import android.util.Log

import androidx.activity.result.ActivityResult
import androidx.credentials.playservices.controllers.identityauth.getsigninintent.CredentialProviderGetSignInIntentController
import androidx.media3.common.PlaybackException

import builders.MetricsBuilder
import callbacks.ResultCallback
import camera.CameraSurface
import captions.CaptionUtil
import captions.SampleOutput
import colorcurves.CurveParams
import colorcurves.Curves
import colorcurves.DoubleCurve
import encoding.Base64Codec
import eventstore.DroppedEventsReader
import eventstore.SqlEventStore
import functions.Mapping
import geo.LocationMapper
import handlers.SuccessHandler
import jsoncodec.JsonNode
import jsoncodec.JsonNodeSerializer
import jsoncodec.JsonNodes
import locationupdates.LocationUpdateHandler
import logging.TransportLog
import mapping.Mapper
import mediautil.ByteReader
import mediautil.ListenerEvent
import metrics.Metrics
import playback.ListenerImpl
import playback.PlaybackSession
import results.TaskResult
import sei.SeiSink
import signin.SignInHandler
import sync.CriticalWork
import transport.CctBackend
import transport.SendResponse
import transportmodel.LogBatch
import transportmodel.LogReply
import wallet.WalletLauncher
import walletjson.MessageSerializer
import walletjson.WalletJson
import walletjson.WalletMessage
import walletkeys.PublicKeySerializer
import walletmessages.ResponseHandler
import walletmodel.FailureContent
import response.ResponseContent
import walletmodel.SecretCipher
import walletmodel.SuccessContent
import wallettasks.Task
import wallettasks.TaskManager

import com.coinbase.android.nativesdk.CoinbaseWalletSDKError
import com.google.android.gms.cloudmessaging.CloudMessage
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.encoders.EncodingException
import com.google.firebase.messaging.FirebaseMessaging
import com.microsoft.identity.common.internal.providers.oauth2.WebViewAuthorizationFragment
import com.nimbusds.jose.shaded.gson.internal.ConstructorConstructor
import com.nimbusds.jose.shaded.gson.internal.ObjectConstructor

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.firebase.core.GeneratedAndroidFirebaseCore
import io.flutter.plugins.googlesignin.GoogleSignInPlugin
import io.flutter.plugins.sharedpreferences.SharedPreferencesAsyncApi
import io.flutter.plugins.videoplayer.VideoPlayerInstanceApi

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.security.Key
import java.security.interfaces.ECPublicKey
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * Adapts a single target object to several callback interfaces; [kind] selects
 * which handler a shared callback method dispatches to.
 */
class CallbackAdapter : SeiSink, ResultCallback<Any?>, OnSuccessListener<Any?>, OnFailureListener,
    androidx.concurrent.futures.m<Any?>, LocationUpdateHandler, ObjectConstructor<Any?>, CriticalWork<Any?>,
    Mapping<Any?, TaskResult>, BasicMessageChannel.MessageHandler<Any?>, DoubleCurve, ListenerEvent<Any?> {
    /**
     * Selects the branch in the shared callback methods; methods that do not branch ignore it.
     */
    val kind: Int
    /**
     * The single object that every callback casts and forwards to. Its runtime type must match
     * what the invoked method expects, or the call throws ClassCastException.
     */
    val target: Any?

    constructor(obj: Any?, kind: Int) {
        this.kind = kind
        this.target = obj
    }

    /**
     * Stores the error as the target with kind 20 so that invoke can copy it onto a listener; the
     * session argument is not kept.
     */
    constructor(session: PlaybackSession, error: PlaybackException) {
        this.kind = 20
        this.target = error
    }

    /**
     * Kind 1 forwards to the web-view authorization fragment. Any other kind treats the target as
     * the wallet launcher and processes a deep-link reply, doing nothing when the intent, its data
     * URI or a matching payload is absent.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onResult(act: Any?) {
        when (kind) {
            1 -> WebViewAuthorizationFragment.f(target as WebViewAuthorizationFragment, act as ActivityResult)
            else -> {
                val launcher = target as WalletLauncher
                val result = act as ActivityResult
                // result.b holds the returned intent; without it the reply is dropped.
                val localIntent: Intent? = result.b
                if (localIntent != null) {
                    val dataUri: Uri? = localIntent.data
                    if (dataUri != null) {
                        // Acts like a lateinit read, so a launcher whose client was never set
                        // fails here instead of ignoring the reply.
                        val coinbaseClient = launcher.coinbaseClient
                            ?: throw UninitializedPropertyAccessException(
                                "lateinit property coinbaseClient has not been initialized"
                            )
                        val handler = coinbaseClient.messageHandler as ResponseHandler
                        val callbackUri = handler.callbackUri as Uri
                        // Only responses addressed to our callback URI and carrying a payload are handled
                        if (dataUri.host == callbackUri.host && dataUri.path == callbackUri.path &&
                            dataUri.getQueryParameter("p") != null
                        ) {
                            // Our key pair plus any peer key saved from an earlier exchange; the
                            // peer key decides below where the sender key comes from.
                            val ecPublicKey: ECPublicKey? = handler.keyManager().ownPublicKey()
                            val ecPublicKey2: ECPublicKey? = handler.keyManager().peerPublicKey()
                            val ecPrivateKey = handler.keyManager().ownPrivateKey()
                            val uri2: String = requireNotNull(dataUri.getQueryParameter("p"))
                            // The payload is Base64 text of a UTF-8 JSON document.
                            val bytes = Base64Codec.decode(2, uri2)
                            val data = String(bytes, Charsets.UTF_8)
                            val codec = WalletJson.json
                            val message = codec.parse(JsonNodeSerializer.INSTANCE, data) as JsonNode
                            // Shared secret with the sender; none when the sender key is our own
                            val sharedSecret: ByteArray? = run {
                                // A saved peer key wins over the message's own sender field. With
                                // neither, the block yields null and the message is decoded
                                // without a secret.
                                val senderKey: ECPublicKey = if (ecPublicKey2 != null) {
                                    ecPublicKey2
                                } else {
                                    val sender = JsonNodes.asObject(message).get("sender") as JsonNode?
                                        ?: return@run null
                                    codec.decode(PublicKeySerializer.INSTANCE, sender) as ECPublicKey
                                }
                                // A secret is derived only for a distinct peer; a message whose
                                // sender key equals our own public key gets a null secret.
                                if (senderKey != ecPublicKey) {
                                    org.slf4j.helpers.k_2.N(ecPrivateKey, senderKey)
                                } else {
                                    null
                                }
                            }
                            val cipher = SecretCipher(sharedSecret)
                            // The cipher carries the secret, possibly null, into the message
                            // serializer, which decodes the content.
                            val walletMessage = codec.decode(MessageSerializer(cipher), message) as WalletMessage
                            // On first contact, with no stored peer key, the sender's key is saved
                            // Base64-encoded so that later replies pick it up as ecPublicKey2.
                            // commit writes synchronously before any task is completed.
                            if (ecPublicKey2 == null && walletMessage.sender != ecPublicKey) {
                                val keyManager = handler.keyManager()
                                val senderKey: Key = walletMessage.sender as ECPublicKey
                                val storage = keyManager.storage
                                val encodedKey = Base64Codec.encode(senderKey.encoded)
                                val editor = storage.preferences.edit()
                                editor.putString("peer_public_key", encodedKey)
                                editor.commit()
                            }
                            // Pending requests are keyed by request id, and both success and
                            // failure content carry that id.
                            val tasks = (handler.taskManager.value as TaskManager).tasks
                            val content = walletMessage.content as ResponseContent
                            val callbackId: String
                            val callback: Result<Any?>
                            when (content) {
                                is SuccessContent -> {
                                    callbackId = content.requestId
                                    callback = Result.success(content.value)
                                }
                                is FailureContent -> {
                                    callbackId = content.requestId
                                    callback = Result.failure(
                                        CoinbaseWalletSDKError.WalletReturnedError(content.error, null)
                                    )
                                }
                                else -> throw NoWhenBranchMatchedException()
                            }
                            // An id with no pending task is ignored. Otherwise the callback
                            // receives the Result and the entry is removed, so a second reply with
                            // the same id finds nothing.
                            val task = tasks.get(callbackId) as Task?
                            if (task != null) {
                                (task.callback as Function1<Any?, Any?>).invoke(callback)
                                tasks.remove(callbackId)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Delegates to the target Mapper and casts its result to TaskResult.
     */
    override fun apply(input: Any?): TaskResult {
        return (target as Mapper).invoke(input) as TaskResult
    }

    /**
     * Forwards a caption sample at timeUs to the per-track outputs held in the target
     * MediaHelper's state array, the array that createTracks fills.
     */
    @Suppress("UNCHECKED_CAST")
    override fun consume(timeUs: Long, buffer: ByteReader) {
        CaptionUtil.consume(timeUs, buffer, (target as MediaHelper).state as Array<SampleOutput?>)
    }

    /**
     * Answers a platform-channel result with the location converted to a map.
     */
    override fun onLocation(location: Location) {
        (target as MethodChannel.Result).success(LocationMapper.toMap(location))
    }

    /**
     * Builds an instance through the constructor helper keyed by the target string.
     */
    override fun construct(): Any? {
        return ConstructorConstructor.a(target as String)
    }

    /**
     * Posts one gzip-compressed JSON batch to request.owner, taking request.state as the LogBatch
     * and request.extra as an optional API key. Each outcome becomes a SendResponse of status,
     * redirect URL and next-request value. Failures while writing the body come back as status
     * codes. Errors outside that block, such as opening the connection or reading the response,
     * propagate as IOException.
     */
    @Throws(IOException::class)
    fun doSend(request: MediaHelper): SendResponse {
        val backend = target as CctBackend
        val url: URL = request.owner as URL
        val format: String = TransportLog.tag("CctTransportBackend")
        // Level 4 is Log.INFO, so the URL is logged only when that level is enabled for the tag.
        if (Log.isLoggable(format, 4)) {
            Log.i(format, String.format("Making request to: %s", url))
        }
        val allocated: HttpURLConnection = url.openConnection() as HttpURLConnection
        // The connect timeout is fixed at 30 s; the read timeout comes from the backend.
        allocated.setConnectTimeout(30000)
        allocated.setReadTimeout(backend.readTimeout)
        allocated.setDoOutput(true)
        // Redirects are not followed here; they go back to the caller together with the Location
        // URL.
        allocated.setInstanceFollowRedirects(false)
        allocated.setRequestMethod("POST")
        allocated.setRequestProperty("User-Agent", "datatransport/3.1.9 android/")
        // Matches the body, which is written through GZIPOutputStream below.
        allocated.setRequestProperty("Content-Encoding", "gzip")
        allocated.setRequestProperty("Content-Type", "application/json")
        allocated.setRequestProperty("Accept-Encoding", "gzip")
        val key: String? = request.extra as String?
        if (key != null) {
            allocated.setRequestProperty("X-Goog-Api-Key", key)
        }
        try {
            // Closing the gzip stream inside use finishes the compressed body before the response
            // code is requested.
            allocated.getOutputStream().use { outputStream ->
                GZIPOutputStream(outputStream).use { stream ->
                    backend.dataEncoder.encode(request.state as LogBatch, BufferedWriter(OutputStreamWriter(stream)))
                }
            }
        } catch (e: ConnectException) {
            // ConnectException and UnknownHostException are subclasses of IOException, so they
            // must be caught before the IOException branch; both map to 500.
            TransportLog.error(e, "CctTransportBackend", "Couldn't open connection, returning with 500")
            return SendResponse(500, null, 0L)
        } catch (e: UnknownHostException) {
            TransportLog.error(e, "CctTransportBackend", "Couldn't open connection, returning with 500")
            return SendResponse(500, null, 0L)
        } catch (e: EncodingException) {
            // Encoding failures and any other write failure map to 400.
            TransportLog.error(e, "CctTransportBackend", "Couldn't encode request, returning with 400")
            return SendResponse(400, null, 0L)
        } catch (e: IOException) {
            TransportLog.error(e, "CctTransportBackend", "Couldn't encode request, returning with 400")
            return SendResponse(400, null, 0L)
        }
        val responseCode: Int = allocated.getResponseCode()
        val statusTag: String = TransportLog.tag("CctTransportBackend")
        if (Log.isLoggable(statusTag, 4)) {
            Log.i(statusTag, String.format("Status Code: %d", responseCode))
        }
        TransportLog.debug("CctTransportBackend", "Content-Type: %s", allocated.getHeaderField("Content-Type"))
        TransportLog.debug("CctTransportBackend", "Content-Encoding: %s", allocated.getHeaderField("Content-Encoding"))
        // Example: a 200 with gzip encoding is decompressed and its nextRequestMillis returned; a
        // 404 returns (404, null, 0); a 301, 302 or 307 falls through to the redirect branch.
        if (responseCode != 302 && responseCode != 301 && responseCode != 307) {
            if (responseCode != 200) {
                return SendResponse(responseCode, null, 0L)
            }
            allocated.getInputStream().use { inputStream ->
                val responseBody: InputStream = if ("gzip" == allocated.getHeaderField("Content-Encoding")) {
                    GZIPInputStream(inputStream)
                } else {
                    inputStream
                }
                responseBody.use { body ->
                    val nextRequestMillis = LogReply.fromJson(BufferedReader(InputStreamReader(body))).nextRequestMillis
                    return SendResponse(responseCode, null, nextRequestMillis)
                }
            }
        }
        // Redirect: follow the Location header
        val headerField = allocated.getHeaderField("Location")
        // Other 3xx codes, such as 303, never reach this line; they return as plain status codes
        // from the non-200 check.
        return SendResponse(responseCode, URL(headerField), 0L)
    }

    /**
     * Reads every row of log_event_dropped inside a transaction and lets DroppedEventsReader fold
     * the rows into Metrics, using the fresh builder and map as its accumulators.
     */
    override fun execute(): Any? {
        val store = target as SqlEventStore
        val builder = MetricsBuilder()
        // The builder starts with an empty source list and an empty namespace, so it holds only
        // what the reader adds.
        builder.timeWindow = null
        builder.logSources = ArrayList()
        builder.globalMetrics = null
        builder.appNamespace = ""
        val map = HashMap<Any?, Any?>()
        val database: SQLiteDatabase = store.database()
        database.beginTransaction()
        try {
            val metrics = SqlEventStore.withCursor(
                database.rawQuery(
                    "SELECT log_source, reason, events_dropped_count FROM log_event_dropped",
                    arrayOf<String>()
                ),
                DroppedEventsReader(store, map, builder)
            ) as Metrics
            // The transaction is marked successful only after the cursor is consumed. If the
            // reader throws, endTransaction in finally rolls back and the exception propagates.
            database.setTransactionSuccessful()
            return metrics
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Evaluates the target's curve parameters at x.
     */
    override fun transform(x: Double): Double {
        val params = target as CurveParams
        return Curves.evaluate(params, x)
    }

    /**
     * Pairs with the session constructor and records the stored error on each listener it is
     * invoked with.
     */
    override fun invoke(listener: Any?) {
        val error = target as PlaybackException
        (listener as ListenerImpl).playbackError = error
    }

    /**
     * Registers the completer on the target surface under its lock, replacing any earlier one, and
     * returns a label that includes the surface's string form.
     */
    override fun l(completer: androidx.concurrent.futures.k_2<Any?>): Any? {
        val surface = target as CameraSurface
        synchronized(surface.lock) {
            surface.terminationCompleter = completer
        }
        return "DeferrableSurface-termination($surface)"
    }

    /**
     * Kind 3 reports the error text to the sign-in handler. Any other kind passes the exception to
     * the Google Sign-In delegate, with the target as the callback.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onFailure(e: Exception) {
        when (kind) {
            3 -> {
                val handler = target as SignInHandler
                val onError = handler.onError
                val localizedMessage: String? = e.localizedMessage
                // Falls back to toString when the exception has no localized message, so onError
                // always gets a non-null string.
                onError.invoke(localizedMessage ?: e.toString())
            }
            else -> GoogleSignInPlugin.Delegate.a(target as Function1<Any?, Unit>, e)
        }
    }

    /**
     * Routes a platform-channel message and its reply by kind: 14 to the Firebase core host API,
     * 16 to the shared-preferences API, and anything else to the video player API.
     */
    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
        when (kind) {
            14 -> GeneratedAndroidFirebaseCore.FirebaseAppHostApi.d(
                target as GeneratedAndroidFirebaseCore.FirebaseAppHostApi,
                message,
                reply
            )
            16 -> SharedPreferencesAsyncApi.Companion.f(target as SharedPreferencesAsyncApi, message, reply)
            else -> VideoPlayerInstanceApi.Companion.i(target as VideoPlayerInstanceApi, message, reply)
        }
    }

    /**
     * Kind 2 invokes the success handler, and kind 7 hands the result to the credential
     * sign-in-intent controller. Any other kind treats the result as a CloudMessage for
     * FirebaseMessaging.
     */
    override fun onSuccess(result: Any?) {
        when (kind) {
            2 -> (target as SuccessHandler).invoke(result)
            7 -> CredentialProviderGetSignInIntentController.`$r8$lambda$atnaNB8sJHcW55eNKpGyQV_aUBE`(
                target as androidx.credentials.playservices.controllers.identityauth.getsigninintent.c_2,
                result
            )
            else -> FirebaseMessaging.r(target as FirebaseMessaging, result as CloudMessage)
        }
    }
}
