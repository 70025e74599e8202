/*
 * Wraps one untyped target object and offers several unrelated jobs over it: building content
 * payloads, answering camera preview surface requests, visiting annotations, reading and keying an
 * image memory cache, transforming a draw canvas, notifying autofill and choosing a credential
 * provider. Each method casts target to the type it needs, so the constructor used decides which
 * methods can run without a ClassCastException. The cache methods work as a group. createCacheKey
 * records a transformation size in the key, getCachedValue later checks that size, and
 * toSuccessResult turns a cache hit into a load result. provideSurface sets up the preview
 * registry in a fixed order: listener, implementation, controller, then overlay.
 */
package app.compose.layout

import android.content.ClipData
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.Rational
import android.view.ContentInfo
import android.view.View
import android.view.autofill.AutofillManager
import androidx.credentials.CredentialProvider
import annotations.KnownAnnotations
import app.bridge.TaskRunnable
import app.camera5.CameraUtils
import app.core2.BitmapConfigs
import app.core2.Subscription
import app.core2.SurfaceProvider
import app.source.AnnotationSourceElement
import callbacks.Disposable
import camera.compat.CredentialOption
import camera.compat.CredentialRequest
import camera.compat.PlatformCredentialProvider
import coil.memory.MemoryCache
import compat.ContentInfoApi
import config.LoaderConfig
import content.ContentBuilder
import content.ContentPayload
import contentcompat.PlatformContent
import datasource.DataSource
import drawing.DrawState
import executors.MainExecutors
import graphics.Checks
import imagecache.CachedImage
import imagecache.MemoryCacheHolder
import imagecache.WeakEntry
import imageload.ImageLoaderImpl
import imageload.LoadEvents
import intercept.InterceptorChain
import keys.CacheKeyer
import listeners.SurfaceResultListener
import logging.DebugFlags
import metadata.AnnotationVisitor
import metadata.KotlinClassSource
import names.ClassId
import preview.PlaybackController
import preview.Registry
import preview.SurfaceImplementation
import preview.TextureImplementation
import request.LoadOptions
import request.LoadRequest
import request.LoadSuccess
import settings.CameraConfig
import size.PixelDimension
import size.ScaleMode
import size.TargetSize
import threading.Tracer
import utils.RequestUtils
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs

class Adapter(@JvmField val target: Any) : AnnotationVisitor, SurfaceProvider, ContentBuilder {

    constructor(loader: ImageLoaderImpl, config: LoaderConfig) : this(loader as Any)

    constructor(context: Context) : this(context as Any)

    constructor(config: CameraConfig) : this(config as Any)

    /**
     * Unlike the other constructors, this one stores a new ContentInfo.Builder made from the clip
     * and flags. setExtras, setLinkUri, setFlags and build all cast target back to that builder.
     */
    constructor(data: ClipData, flags: Int) : this(ContentInfoApi.newBuilder(data, flags))

    override fun setExtras(bundle: Bundle?) {
        ContentInfoApi.setExtras(target as ContentInfo.Builder, bundle)
    }

    override fun setLinkUri(uri: Uri?) {
        ContentInfoApi.setLinkUri(target as ContentInfo.Builder, uri)
    }

    override fun setFlags(flags: Int) {
        ContentInfoApi.setFlags(target as ContentInfo.Builder, flags)
    }

    /**
     * Builds from the same builder the setters wrote to, so extras, link URI and flags set earlier
     * go into the payload wrapped in PlatformContent.
     */
    override fun build(): ContentPayload {
        return ContentPayload(PlatformContent((target as ContentInfo.Builder).build()))
    }

    /**
     * The work runs only on the main thread. From any other thread it posts a TaskRunnable
     * carrying this adapter and the subscription to the registry's main executor, then returns
     * without touching registry state.
     */
    override fun provideSurface(subscription: Subscription) {
        // Surface handling has to run on the main thread; re-post otherwise.
        if (!Tracer.isMainThread()) {
            val registry = target as Registry
            val executor = MainExecutors.of(registry.context)
            executor.execute(
                TaskRunnable(
                    12,
                    this,
                    subscription,
                )
            )
            return
        }

        DebugFlags.debug("PreviewView", "Surface requested by Preview.")

        val surfaceRequest = subscription.source
        val registryObj = target as Registry

        // Records the request's surface info on the registry; the same info object supplies the
        // crop rect and the controller below.
        registryObj.surface = surfaceRequest.info()

        val rectLock = registryObj.rectLock
        val surfaceBounds = surfaceRequest.info().cropRect()

        Rational(surfaceBounds.width(), surfaceBounds.height())
        // The crop rect is written under rectLock, so readers holding that lock never see a partly
        // updated value.
        synchronized(rectLock) {
            rectLock.cropRect = surfaceBounds
        }

        val context = registryObj.context
        val executor = MainExecutors.of(context)

        // The result listener gets both the request and the subscription and runs on the main
        // executor; it is attached before the implementation is asked to handle the request.
        val listenerHelper = SurfaceResultListener(this, surfaceRequest, subscription)
        subscription.setListener(executor, listenerHelper)

        val impl = registryObj.implementation
        val config = registryObj.config

        // Keep the current implementation only if it already fits the request.
        if (impl !is SurfaceImplementation || Registry.useTextureImplementation(subscription, config)) {
            if (Registry.useTextureImplementation(subscription, registryObj.config)) {
                // A fresh texture implementation starts unreleased, with an empty pending-request
                // reference.
                val implInitialized = TextureImplementation(registryObj, registryObj.previewTransform)
                implInitialized.released = false
                implInitialized.pendingRequest = AtomicReference()
                registryObj.implementation = implInitialized
            } else {
                registryObj.implementation = SurfaceImplementation(registryObj, registryObj.previewTransform)
            }
        }

        // Built after the implementation choice, so the controller drives the implementation that
        // will actually serve this request; it is then stored in controllerRef and registered for
        // the request's callbacks on the main executor.
        val playbackController = PlaybackController(
            surfaceRequest.info(),
            registryObj.scaleType,
            registryObj.implementation,
        )

        registryObj.controllerRef.set(playbackController)

        surfaceRequest.callbacks().register(
            MainExecutors.of(registryObj.context),
            playbackController
        )

        // The Disposable passed here holds this adapter, the controller and the request.
        registryObj.implementation.onSurfaceRequested(
            subscription,
            Disposable(this, playbackController, surfaceRequest)
        )

        // The overlay is added only when indexOfChild returns -1, so repeated surface requests
        // never add it twice.
        val indexOfOverlay = registryObj.indexOfChild(registryObj.overlay)
        if (indexOfOverlay == -1) {
            registryObj.addView(registryObj.overlay)
        }
    }

    /**
     * Returns null in every case; only a classId equal to KnownAnnotations.marker changes the
     * target.
     */
    override fun visitAnnotation(classId: ClassId, source: AnnotationSourceElement): KotlinClassSource? {
        if (classId == KnownAnnotations.marker) {
            (target as kotlin.jvm.internal.G_2).a = true
        }
        return null
    }

    /**
     * Does nothing beyond the cast. It only confirms the target's type and throws
     * ClassCastException when the type does not match.
     */
    fun requireComposeTarget() {
        target as androidx.compose.runtime.x_2
    }

    /**
     * Returns a cached image only when four checks pass: the request allows cache reads, the key
     * hits the strong cache or a still-live weak entry, the bitmap passes the hardware check and
     * it passes the size checks below. Every other path returns null.
     */
    fun getCachedValue(
        request: LoadRequest,
        key: MemoryCache.Key,
        size: TargetSize,
        scale: ScaleMode
    ): CachedImage? {
        if (request.memoryCachePolicy.isReadEnabled()) {
            val strongRef = (target as ImageLoaderImpl).memoryCacheLazy.value as MemoryCacheHolder?
            var cached: CachedImage?

            if (strongRef != null) {
                // The strong cache is tried first; the weak map is consulted only on a miss, under
                // a lock on the weak cache.
                cached = strongRef.strongCache.get(key)

                if (cached == null) {
                    // Fall back to the weakly held entries for this key.
                    val weakMemoryCache = strongRef.weakCache
                    synchronized(weakMemoryCache) {
                        val entries = (weakMemoryCache.entryMap as LinkedHashMap<*, *>)[key] as ArrayList<*>?
                        cached = null
                        if (entries != null) {
                            // Entries are scanned in list order and the first one whose bitmap has
                            // not been collected wins; entries with cleared references are
                            // skipped.
                            for (i in 0 until entries.size) {
                                val entry = entries[i] as WeakEntry
                                val bitmap = entry.bitmapRef.get() as Bitmap?
                                val wrapper = if (bitmap != null) {
                                    CachedImage(bitmap, entry.extras)
                                } else {
                                    null
                                }
                                if (wrapper != null) {
                                    cached = wrapper
                                    break
                                }
                            }
                            // The postfix increment compares the old count, so cleanUp runs on a
                            // lookup made when the count had already reached 10. Lookups for keys
                            // with no entry list are never counted.
                            if (weakMemoryCache.operationCount++ >= 10) {
                                weakMemoryCache.cleanUp()
                            }
                        }
                    }
                }
            } else {
                cached = null
            }

            val found = cached
            if (found != null) {
                val bitmap = found.bitmap
                val config = bitmap.config
                val isValid: Boolean

                // Hardware bitmaps are rejected unless the request allows hardware; a bitmap with
                // a null config is checked as ARGB_8888.
                if (!BitmapConfigs.isHardware(config ?: Bitmap.Config.ARGB_8888) || request.allowHardware) {
                    val isSampled = found.extras["coil#is_sampled"] as? Boolean ?: false

                    // For an ORIGINAL target, only an unsampled bitmap is valid, whatever its
                    // dimensions.
                    if (size == TargetSize.ORIGINAL) {
                        isValid = !isSampled
                    } else {
                        // When the key carries a transformation size, as createCacheKey adds for
                        // transformed requests, validity is a plain string match against the
                        // requested size and the bitmap dimensions are ignored.
                        val sizeKey = key.b["coil#transformation_size"] as String?
                        if (sizeKey != null) {
                            isValid = sizeKey == size.toString()
                        } else {
                            val width = bitmap.width
                            val height = bitmap.height
                            val widthPx = size.width
                            // A non-pixel dimension becomes Int.MAX_VALUE, which the exact check
                            // treats as unconstrained.
                            val w = if (widthPx is PixelDimension) widthPx.px else Int.MAX_VALUE
                            val heightPx = size.height
                            val h = if (heightPx is PixelDimension) heightPx.px else Int.MAX_VALUE
                            val multiplier = CameraUtils.scaleFactor(width, height, w, h, scale)
                            val allowInexact = RequestUtils.allowInexactSize(request)

                            // In inexact mode the multiplier is capped at 1.0 and one dimension
                            // within 1 px is enough. Example: a 200x100 bitmap, target width 100
                            // and multiplier 0.5 give |100 - 0.5*200| = 0, so the bitmap is in
                            // bounds. In exact mode both dimensions must be unconstrained or
                            // within 1 px of the bitmap.
                            val inBounds = if (allowInexact) {
                                val requiredSizeMultiplier = if (multiplier > 1.0) 1.0 else multiplier
                                abs(w - requiredSizeMultiplier * width) <= 1.0 ||
                                        abs(h - requiredSizeMultiplier * height) <= 1.0
                            } else {
                                (w == Int.MIN_VALUE || w == Int.MAX_VALUE || abs(w - width) <= 1) &&
                                        (h == Int.MIN_VALUE || h == Int.MAX_VALUE || abs(h - height) <= 1)
                            }

                            isValid = if (inBounds) {
                                true
                            } else {
                                // An out-of-bounds hit is still accepted in two cases it does not
                                // fail: exact mode needing scaling (multiplier not 1.0), or a
                                // sampled bitmap needing upscaling (multiplier above 1.0).
                                // Example: inexact mode, multiplier 2.0 and an unsampled bitmap
                                // give true; the same with a sampled bitmap gives false.
                                !((multiplier != 1.0 && !allowInexact) || (multiplier > 1.0 && isSampled))
                            }
                        }
                    }
                } else {
                    isValid = false
                }

                if (isValid) {
                    return found
                }
            }
        }
        return null
    }

    /**
     * Returns null when no keyer produces a key, which leaves the request without a memory cache
     * key.
     */
    fun createCacheKey(
        request: LoadRequest,
        data: Any,
        options: LoadOptions,
        components: LoadEvents
    ): MemoryCache.Key? {
        val transformations = request.transformations
        val components = (target as ImageLoaderImpl).components
        val tryResolveKey = components.keyers
        var cacheKey: String? = null
        // Keyers are tried in list order. A keyer whose class matches but returns null does not
        // end the search; the first non-null key is used.
        for (i in 0 until tryResolveKey.size) {
            val pair = tryResolveKey[i] as Pair<*, *>
            val keyer = pair.first as CacheKeyer<Any>
            if ((pair.second as Class<*>).isAssignableFrom(data.javaClass)) {
                cacheKey = keyer.key(data, options)
                if (cacheKey != null) {
                    break
                }
            }
        }

        if (cacheKey == null) {
            return null
        }

        val extras = request.parameters.parameterMap
        val extraData: Map<String, String> = if (extras.isEmpty()) {
            emptyMap()
        } else {
            val tempMap = LinkedHashMap<String, String>()
            val iterator = extras.entries.iterator()
            // Parameter entries cannot be turned into key extras here.
            if (iterator.hasNext()) {
                iterator.next().value!!
                throw ClassCastException()
            }
            tempMap
        }

        // Without transformations or parameters, the key carries an empty extras map.
        if (transformations.isEmpty() && extraData.isEmpty()) {
            return MemoryCache.Key(cacheKey, emptyMap())
        }

        val finalMap = extraData.toMutableMap()
        if (!transformations.isEmpty()) {
            // Transformations cannot contribute to the key here either.
            if (transformations.size > 0) {
                transformations[0]!!
                throw ClassCastException()
            }
            // The options size is stored as a string so getCachedValue can later compare it with
            // the requested size's toString.
            finalMap.put("coil#transformation_size", options.size.toString())
        }

        return MemoryCache.Key(cacheKey, finalMap)
    }

    /**
     * On SDK levels below 27 this call does nothing.
     */
    fun notifyVisibilityChanged(view: View, virtualId: Int, isVisible: Boolean) {
        if (Build.VERSION.SDK_INT >= 27) {
            (target as AutofillManager).notifyViewVisibilityChanged(view, virtualId, isVisible)
        }
    }

    /**
     * Scales about the pivot packed in offset as float bits, with x in the high 32 bits and y in
     * the low 32 bits. The steps are: translate to the pivot, scale, translate back. With pivot
     * (50, 50) and factor 2, the point (50, 50) stays fixed while (60, 50) maps to (70, 50).
     */
    fun scale(
        x: Float,
        y: Float,
        offset: Long
    ) {
        val m = target as DrawState
        val drawTransform = m.canvas()
        val translateX = Float.fromBits((offset shr 32).toInt())
        val translateY = Float.fromBits((offset and 0xFFFFFFFFL).toInt())
        drawTransform.translate(translateX, translateY)
        drawTransform.scale(x, y)
        drawTransform.translate(-translateX, -translateY)
    }

    fun translate(
        x: Float,
        y: Float
    ) {
        (target as DrawState).canvas().translate(x, y)
    }

    /**
     * Shrinks the stored size by the insets and moves the origin by (left, top). Example: a 100x50
     * size with insets 10, 5, 10, 5 becomes 80x40, and the canvas is translated by (10, 5).
     */
    fun inset(left: Float, top: Float, right: Float, bottom: Float) {
        val drawState = target as DrawState
        val canvas = drawState.canvas()
        val newWidth = Float.fromBits((drawState.size() shr 32).toInt()) - (right + left)
        val newHeight = Float.fromBits((drawState.size() and 0xFFFFFFFFL).toInt()) - (bottom + top)
        // Width in the high 32 bits, height in the low 32 bits.
        val packedSize = (newHeight.toRawBits().toLong() and 0xFFFFFFFFL) or (newWidth.toRawBits().toLong() shl 32)
        // A negative or NaN width or height is reported through Checks.illegalArgument before
        // setSize runs.
        if (!(Float.fromBits((packedSize shr 32).toInt()) >= 0.0f &&
                    Float.fromBits((packedSize and 0xFFFFFFFFL).toInt()) >= 0.0f)
        ) {
            Checks.illegalArgument("Width and height must be greater than or equal to zero")
        }
        drawState.setSize(packedSize)
        canvas.translate(left, top)
    }

    /**
     * Collects provider class names from this package's service metadata and creates each one
     * through its Context constructor. It returns the single provider that reports itself
     * available; if none is available, it returns null.
     */
    fun findProvider(): CredentialProvider? {
        val context = target as Context
        val packageInfo = context.packageManager.getPackageInfo(
            context.packageName,
            PackageManager.GET_META_DATA or PackageManager.GET_SERVICES
        )

        val providerNames = ArrayList<String>()
        val services = packageInfo.services
        if (services != null) {
            for (service in services) {
                val metaData = service.metaData
                if (metaData != null) {
                    // Services without metadata, or without this key, contribute no name.
                    val name = metaData.getString("androidx.credentials.CREDENTIAL_PROVIDER_KEY")
                    if (name != null) {
                        providerNames.add(name)
                    }
                }
            }
        }

        val availableProvidersFromClasspath = providerNames.toList()

        if (availableProvidersFromClasspath.isEmpty()) {
            return null
        }

        var availableProvider: CredentialProvider? = null
        for (className in availableProvidersFromClasspath) {
            // Any Throwable while loading, constructing or casting a class skips that class and
            // moves on to the next name.
            try {
                val providerInstance = Class.forName(className)
                    .getConstructor(Context::class.java)
                    .newInstance(context) as CredentialProvider
                if (!providerInstance.isAvailableOnDevice()) {
                    continue
                }
                if (availableProvider == null) {
                    availableProvider = providerInstance
                    continue
                }
                Log.i("CredProviderFactory", "Only one active OEM CredentialProvider allowed")
            } catch (e: Throwable) {
                continue
            }
            // A second available provider means none is chosen.
            return null
        }
        return availableProvider
    }

    companion object {
        /**
         * Clear-restore requests always go to findProvider, as do leanback and automotive devices.
         * On SDK 34 and above, the platform provider is used when available, with findProvider as
         * the fallback. SDK 33 and below use findProvider directly.
         */
        @JvmStatic
        fun resolveProvider(adapter: Adapter, request: Any): CredentialProvider? {
            if (request == "androidx.credentials.TYPE_CLEAR_RESTORE_CREDENTIAL") {
                return adapter.findProvider()
            }

            if (request is CredentialRequest) {
                for (option in request.credentialOptions as List<CredentialOption>) {
                }
            }

            val context = adapter.target as Context
            if (!context.packageManager.hasSystemFeature("android.software.leanback")) {
                if (!context.packageManager.hasSystemFeature("android.hardware.type.automotive")) {
                    val sdkInt = Build.VERSION.SDK_INT
                    if (sdkInt >= 34) {
                        val platformProvider = PlatformCredentialProvider(context)
                        var provider: CredentialProvider? = null
                        if (platformProvider.isAvailableOnDevice()) {
                            provider = platformProvider
                        }
                        if (provider == null) {
                            return adapter.findProvider()
                        }
                        return provider
                    }
                    if (sdkInt <= 33) {
                        return adapter.findProvider()
                    }
                    return null
                }
            }
            return adapter.findProvider()
        }

        /**
         * Builds the result from a memory-cache hit. The bitmap is wrapped in a BitmapDrawable
         * using the request's context resources, and the data source is always MEMORY_CACHE.
         */
        @JvmStatic
        fun toSuccessResult(
            options: InterceptorChain?,
            request: LoadRequest,
            key: MemoryCache.Key,
            cached: CachedImage
        ): LoadSuccess {
            val bitmap = cached.bitmap
            val context = request.context.resources
            val drawable = BitmapDrawable(context, bitmap)
            val source = DataSource.MEMORY_CACHE
            val cacheValue = cached.extras
            // The disk cache key is passed on only when it is stored as a String; is_sampled
            // defaults to false when it is absent or not a Boolean.
            val diskCacheKeyRaw = cacheValue.get("coil#disk_cache_key")
            val isSampledRaw = cacheValue.get("coil#is_sampled")
            val isSampledBoolean = isSampledRaw as? Boolean ?: false

            // A null chain counts as no cached placeholder.
            val isPlaceholderCached = if (options != null) {
                options.isPlaceholderCached
            } else {
                false
            }

            return LoadSuccess(
                drawable,
                request,
                source,
                key,
                diskCacheKeyRaw as? String,
                isSampledBoolean,
                isPlaceholderCached
            )
        }
    }
}
