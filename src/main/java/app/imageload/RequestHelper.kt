/*
 * Holds two untyped slots whose meaning depends on which constructor or setter filled them, and
 * each method casts primaryParam and secondaryParam to the types it needs. A method therefore
 * works only on an instance whose slots hold the matching pair, and a mismatched pair fails with
 * ClassCastException. The pairs are used to build a composite byte source, to memoise computed
 * serializers or per-class values in concurrent maps, to build cipher parameters, to convert JSON
 * responses, to build and adjust image load options, to look up track sinks, to write protobuf
 * extension fields, and to adapt remote calls. Some methods also update the slots, so later calls
 * see what earlier ones stored.
 */
package app.imageload

import aead.Animation2
import aead.CipherVariant
import app.support.MultiWordMath
import bitmaps.BitmapChecks
import calls.BodyConverter
import calls.ExecutorCall
import calls.RemoteCall
import calls.ResponseAdapter
import collect.CollectionHelpers
import collect.ItemCollection
import extractor.DiscardingTrackSink
import extractor.TrackSink
import imagerequest.CachingPolicy
import imagerequest.FailedResult
import imagerequest.LoadOptions
import imagerequest.LoadRequest
import imageutil.BitmapConfigs
import imageutil.HardwarePolicy
import imageutil.NetworkMonitor
import imageutil.RequestUtils
import jvmmapping.ClassMapping
import logging.MediaLog
import media.SampleBuffer
import outcome.ApiMessage
import proto.ExtendableMessage
import proto.ExtensionField
import proto.ProtoFieldSet
import proto.ProtoFieldType
import proto.ProtoMessage
import proto.ProtoWriter
import reflection.KClassRef
import reflection.KTypeRef
import serialcache.CacheEntry
import serialcache.ParametrizedCache
import serialcache.TypeKey
import serializers.ElementSerializer
import sizing.ScaleMode
import sizing.SizeDimension
import sizing.TargetSize
import sources.ByteSource
import sources.CompositeSource
import sources.HttpSourceFactory
import sources.SourceFactory

import android.animation.Animator
import android.animation.AnimatorSet
import android.content.Context
import android.graphics.Bitmap
import android.view.animation.Animation

import coil.request.NullRequestDataException

import com.google.gson.Gson
import com.google.gson.JsonIOException
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonToken

import okhttp3.ResponseBody

import java.io.IOException
import java.lang.reflect.Type
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor

class RequestHelper (
    var primaryParam: Any?,
    var secondaryParam: Any?)
    : ResponseAdapter, ParametrizedCache, SourceFactory, BodyConverter {
    constructor(context: Context) : this(context, HttpSourceFactory())
    /**
     * Stores the application context rather than the given context, together with the base factory
     * that createFactory wraps.
     */
    constructor(context: Context, baseFactory: HttpSourceFactory) : this(context.applicationContext as Any?, baseFactory as Any?)
    /**
     * Pairs the serializer compute function with an empty concurrent map that computeCached fills
     * lazily.
     */
    constructor(compute: Function2<KClassRef, ArrayList<KTypeRef>, ElementSerializer>) : this(compute, ConcurrentHashMap<Any?, Any?>())
    constructor(animation: Animation) : this(animation, null)
    /**
     * Wraps the single animator in an AnimatorSet so the second slot always holds a set.
     */
    constructor(animator: Animator) : this(null, AnimatorSet().also { it.play(animator) })
    constructor(items: ItemCollection, ids: IntArray) : this(CollectionHelpers.copyOf(items) as Any?, ids)
    /**
     * Primes writeFields: the first slot keeps the extension iterator and the second holds the
     * first pending entry, or stays null when the message has no extensions.
     */
    constructor(message: ExtendableMessage) : this(null, null) {
        val iterator = message.extensions.fields.entries.iterator()
        this.primaryParam = iterator
        if (iterator.hasNext()) {
            this.secondaryParam = iterator.next()
        }
    }
    constructor() : this(null, null)

    override fun createFactory(): ByteSource {
        return CompositeSource(primaryParam as Context, (secondaryParam as SourceFactory).createFactory())
    }

    @Suppress("UNCHECKED_CAST")
    override fun computeCached (key: KClassRef, types: ArrayList<KTypeRef>): Any? {
        val outer = secondaryParam as ConcurrentHashMap<Any?, Any?>
        val jClass = ClassMapping.javaClassOf(key)
        var referenceMap = outer[jClass]
        if (referenceMap == null) {
            val weakMap = CacheEntry()
            // putIfAbsent makes racing callers share one CacheEntry. Whichever thread stored first
            // wins, and the other thread drops the entry it created.
            val placeHereFirst = outer.putIfAbsent(jClass, weakMap)
            referenceMap = placeHereFirst ?: weakMap
        }
        val outer2 = referenceMap as CacheEntry
        // Wrapping each type in TypeKey gives a list key that matches equal type lists on later
        // calls.
        val result = types.map { TypeKey(it) }
        val serializers = outer2.serializers
        var serializer = serializers[result]
        if (serializer == null) {
            // A throwing compute function is stored as a wrapped failure, like a success, so later
            // calls with the same key get that stored result without calling the function again.
            val tempSerializer = try {
                ApiMessage((primaryParam
                            as Function2<KClassRef, ArrayList<KTypeRef>, ElementSerializer?>)
                            .invoke(key, types))
            } catch (th: Throwable) {
                ApiMessage(MultiWordMath.wrapFailure(th))
            }
            // If two threads both miss, both may call the function, but the second putIfAbsent
            // returns the first stored value, so both callers return the same result.
            val placeHere = serializers.putIfAbsent(result, tempSerializer)
            serializer = placeHere ?: tempSerializer
        }
        return (serializer as ApiMessage).value
    }


    /**
     * The key size is checked before the variant, so an instance with neither set reports the key
     * size. setKeySize allows only 16 or 32.
     */
    @Throws(GeneralSecurityException::class)
    fun buildParameters(): Animation2 {
        val keySize = primaryParam as Int?
        if (keySize == null) {
            throw GeneralSecurityException("Key size is not set")
        } else if (secondaryParam  as CipherVariant? == null) {
            throw GeneralSecurityException("Variant is not set")
        }
        return Animation2(keySize, secondaryParam  as CipherVariant)
    }

    @Throws(IOException::class)
    override fun convert(value: Any?): Any? {
        val responseBody = value as ResponseBody
        // The Gson instance supplies the reader settings, and the TypeAdapter decides what type is
        // read from the body's character stream.
        val jsonReader = (primaryParam as Gson).newJsonReader(responseBody.charStream())
        try {
            return (secondaryParam as TypeAdapter<*>)
                .read(jsonReader)
                .also {
                    // After one value is read, anything left in the body, such as a second object
                    // in "{} {}", is rejected instead of being silently ignored.
                    if (jsonReader.peek() != JsonToken.END_DOCUMENT) {
                        throw JsonIOException("JSON document was not fully consumed.")
                    }
                }
        } finally {
            // The body is closed whether reading succeeds or throws.
            responseBody.close()
        }
    }
    /**
     * Single-level per-class cache. Racing callers may each run the factory, but putIfAbsent makes
     * all of them return the first stored value. A null from the factory makes putIfAbsent throw
     * NullPointerException, because ConcurrentHashMap rejects null values.
     */
    @Suppress("UNCHECKED_CAST")
    fun getOrCreate(key: Class<*>): Any? {

        val outer = secondaryParam as ConcurrentHashMap<Any?, Any?>
        var referenceMap = outer[key]
        if (referenceMap == null) {
            val realValue = key as Class<*>
            val tempSerializer = (primaryParam
                    as (Class<*>) -> Any?)
                .invoke(realValue)
            val placeHereFirst = outer.putIfAbsent(key, tempSerializer)
            referenceMap = placeHereFirst ?: tempSerializer
        }
        return referenceMap
    }

    // Falls back to ARGB_8888 when the requested config can't be used for this request and size.
    fun createOptions(request: LoadRequest, size: TargetSize): LoadOptions {
        // With transformations present, the requested config survives only if
        // BitmapConfigs.SUPPORTED lists it.
        val config = if (request.transformations.isEmpty() || BitmapConfigs.SUPPORTED.contains(request.bitmapConfig)) {
            // A hardware config is downgraded when the request disallows hardware or the
            // HardwarePolicy rejects this size.
            if (BitmapChecks.isHardware(request.bitmapConfig)
                && (BitmapChecks.isHardware(request.bitmapConfig) && !request.allowHardware
                    || !(secondaryParam as HardwarePolicy).isAllowedFor(size))
            ) {
                Bitmap.Config.ARGB_8888
            } else {
                request.bitmapConfig
            }
        } else {
            Bitmap.Config.ARGB_8888
        }
        // The requested scale is kept only when both dimensions are defined. If either is
        // UNDEFINED, the scale is forced to FIT.
        val scale = if (size.width != SizeDimension.UNDEFINED
            && size.height != SizeDimension.UNDEFINED
        ) {
            request.scale
        } else {
            ScaleMode.FIT
        }
        // RGB_565 is offered as a fallback only when the request allows it, has no
        // transformations, and the chosen config is not ALPHA_8.
        val lastResort = request.allowRgb565
                && request.transformations.isEmpty()
                && config != Bitmap.Config.ALPHA_8

        // Colour space and disk cache key start as null, and the remaining fields are copied from
        // the request.
        return LoadOptions(
            request.context, config, null, size, scale,
            RequestUtils.allowInexactSize(request), lastResort, request.premultipliedAlpha,
            null, request.headers, request.tags, request.parameters,
            request.memoryCachePolicy, request.diskCachePolicy, request.networkCachePolicy
        )
    }
    /**
     * Stores the size in the first slot for buildParameters. For example, 24 is rejected while 16
     * and 32 are accepted.
     */
    @Throws(InvalidAlgorithmParameterException::class)
    fun setKeySize (i: Int) {
        if (i != 16 && i != 32) {
            throw InvalidAlgorithmParameterException(String.format("Invalid key size %d; only " + "16-byte and 32-byte AES keys are supported", i))
        } else {
            this.primaryParam = i
        }
    }



    /**
     * The first slot holds track type ids and the second holds buffers at the same indices. For
     * ids [1, 2], i = 2 matches index 1 and returns buffers[1].
     */
    @Suppress("UNCHECKED_CAST")
    fun getTrackOutput(i: Int) : TrackSink {
        for (i1 in 0 until (primaryParam as IntArray).size) {
            if (i == (primaryParam as IntArray)[i1]) {
                return (secondaryParam as Array<SampleBuffer>)[i1]
            }
        }
        // An unknown type is logged and handed a sink that discards its samples, so the caller can
        // keep writing without a null check.
        MediaLog.error("BaseMediaChunkOutput", "Unmatched track of type: $i")
        return DiscardingTrackSink()
    }

    /**
     * Returns the same options instance when nothing needs changing, and a rebuilt copy otherwise.
     */
    fun adjustRequest(options: LoadOptions): LoadOptions {
        var bitmapConfig = options.config
        var depth = options.networkCachePolicy

        var isChange = false
        // The hardware check here uses the policy's general isAllowed without a size.
        // createOptions instead asks isAllowedFor(size).
        if (BitmapChecks.isHardware(bitmapConfig) && (secondaryParam as HardwarePolicy).isAllowed().not()) {
            bitmapConfig = Bitmap.Config.ARGB_8888
            isChange = true
        }
        // Connectivity is consulted only when the network cache policy would read. The other
        // policies are never changed here.
        if (options.networkCachePolicy.readEnabled()) {
            val option = primaryParam as NetworkMonitor

            var enabled = false
            // Registration and the online read happen under the monitor's lock, so online is read
            // only after ensureRegistered has run.
            synchronized(option) {
                option.ensureRegistered()

                enabled = option.online
            }
            if (enabled.not()) {

                // When offline, network reads are disabled so the load does not try the network.
                depth = CachingPolicy.DISABLED
                isChange = true
            }

        }
        return if (isChange) {
            LoadOptions(options.context, bitmapConfig, options.colorSpace, options.size, options.scale,
                options.allowInexactSize, options.allowRgb565, options.premultipliedAlpha,
                options.diskCacheKey, options.headers, options.tags,
                options.parameters, options.memoryCachePolicy, options.diskCachePolicy, depth)
        } else {
            options
        }
    }

    // Writes the pending extension entries whose field number is below i; tags 3 and 4 start and end a group.
    @Suppress("UNCHECKED_CAST")
    fun writeFields(i: Int, writer: ProtoWriter) {
        val iterator = primaryParam as Iterator<*>
        while (true) {
            // Stops at the first entry whose number is not below i and leaves that entry pending
            // for the next call. With pending numbers 5, 7, 9 and i = 8, it writes 5 and 7 and
            // keeps 9.
            if (!(secondaryParam  != null && (secondaryParam as Map.Entry<ExtensionField, Any?>).key.number < i)) {
                return
            }
            val field = (secondaryParam as Map.Entry<ExtensionField, Any?>).key
            val value = (secondaryParam as Map.Entry<ExtensionField, Any?>).value
            val type = field.fieldType
            val number = field.number
            // Repeated values get one tag per element, with no packed encoding.
            if (field.isRepeated) {
                for (element in (value as List<*>)) {

                    if (type == ProtoFieldType.GROUP) {
                        val message = element as ProtoMessage
                        // A group is framed by a start tag (wire type 3) and an end tag (wire type
                        // 4) that share the field number.
                        writer.writeTag(number, 3)
                        message.writeTo(writer)
                        writer.writeTag(number, 4)
                    } else {
                        writer.writeTag(number, type.wireType())
                        ProtoFieldSet.writeElement(writer, type, element)
                    }
                }
            } else if (type == ProtoFieldType.GROUP) {
                val message = value as ProtoMessage
                writer.writeTag(number, 3)
                message.writeTo(writer)
                writer.writeTag(number, 4)
            } else {
                writer.writeTag(number, type.wireType())
                ProtoFieldSet.writeElement(writer, type, value)
            }

            // Advances to the next entry, or to null once the iterator is exhausted, which ends
            // this and all later calls.
            secondaryParam = if (iterator.hasNext()) {
                iterator.next()
            } else {
                null
            }

        }
    }


    override fun getJavaType(): Type {
        return primaryParam as Type
    }

    /**
     * Without an executor the call is returned as is. With one, it is wrapped in an ExecutorCall
     * bound to that executor.
     */
    override fun adapt(call: RemoteCall<Any?>): Any? {
        val executor = secondaryParam  as Executor?
        return executor?.let { ExecutorCall(it, call) } ?: call
    }
    companion object {
        @JvmStatic
        fun createErrorResult(request: LoadRequest, error: Throwable): FailedResult {
            val drawable = if (error is NullRequestDataException) {
                RequestUtils.resolveDrawable(request, request.fallbackResId)
            } else {
                null
            }
            return FailedResult(drawable, request, error)
        }
    }
}
