/*
 * Bundles several unrelated adapters into one class: each constructor fixes kind, value and extra,
 * and most methods cast value or extra to the type their role expects, so a method called on an
 * instance built by another constructor fails at the cast. The MediaCodec constructor (kind 4)
 * backs the codec methods, which forward to the codec with zero offsets and zero timeouts and tie
 * release to an optional loudness tracker. The kind-14 constructor backs navigation by emitting
 * events into one shared flow that navigationEvents exposes read-only. Other roles cover a
 * two-tier bitmap cache, camera session callbacks, surface futures, task completion and audio
 * offload checks, and the companion walks a layout node tree to notify position-aware modifiers.
 */
package app.camera5

import android.content.Context
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.media.AudioFormat
import android.media.AudioManager
import android.media.LoudnessCodecController
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.Surface

import androidx.compose.runtime.B_2
import androidx.compose.runtime.p1_2
import androidx.concurrent.futures.k_2
import androidx.concurrent.futures.o_2
import androidx.media3.common.b_2
import androidx.work.impl.WorkDatabase_Impl

import audio.EncodingLookup
import audio.PlaybackAttributes

import audiosystem.AudioServices

import builders.OffloadSupportBuilder

import callbacks.CallbackList

import capture.PlaceholderCaptureSession

import checks.StateChecks

import codec.CodecAdapter
import codec.FrameRenderedForwarder

import coil.memory.MemoryCache.Key

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.valtatix.appkit.ui.navigation.Navigator

import crypto.CryptoData

import futures.FutureResultCallback

import java.nio.ByteBuffer

import kotlin.collections.O_2

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

import layout.LayoutPolicy

import logging.CameraLog

import loudness.LoudnessTracker

import memory.CacheValue
import memory.CachedBitmap
import memory.StrongCache
import memory.StrongMemoryStore

import modifier.ModifierNode

import names.Identifier

import navevents.CloseModal
import navevents.NavigateTo
import navevents.NavigationEvent
import navevents.PopBackStack
import navevents.PopBackStackTo
import navevents.ShowError

import nodes.DelegatingElement
import nodes.NodeHelpers
import nodes.NodeState
import nodes.PositionAwareNode
import nodes.TreeNode

import offload.OffloadSupport

import platform.PlatformUtil

import precondition.Requirements

import signatures.MethodSignature
import signatures.MethodVisitor
import signatures.SignatureCollector

import state.StateFactory

import support.SupportUtils
import support.SurfaceClosedError
import support.SurfaceResult
import support.WeakCacheStore

import tasks.PendingTaskRegistry

import text.StringJoins

import textureview.SurfaceTextureCallbacks

import vector.NodeVector

import video.FrameRenderedCallback

class CodecWrapper : CodecAdapter, FutureResultCallback<Any?>, OnCompleteListener<Any?>, StrongMemoryStore, Navigator {
    // Which of the merged roles this instance plays; selects behaviour in the shared callbacks.
    @JvmField
    val kind: Int

    /**
     * Primary slot whose type depends on the constructor: a MediaCodec, a navigation flow, a weak
     * bitmap store, a SurfaceTexture, a Context and so on; clearReferences nulls it.
     */
    @JvmField
    var value: Any? = null

    /**
     * Secondary slot; for kind 12 it starts null and offloadSupportFor lazily caches the
     * variable-rate answer in it as a Boolean.
     */
    @JvmField
    var extra: Any? = null

    /**
     * Caller supplies both slots; kind 5 is read by onFailure and onSuccess as a k_2 in value and
     * an o_2 in extra.
     */
    constructor(kind: Int, value: Any?, extra: Any?) {
        this.kind = kind
        this.value = value
        this.extra = extra
    }

    companion object {
        // Walks the node tree and notifies position-aware modifier nodes of idle, attached nodes.
        @JvmStatic
        fun dispatchPositionChanges(node: TreeNode) {
            // Only nodes with a positive activeCount are handled; an inactive node skips its whole
            // subtree and keeps its invalidationPending flag.
            if (node.activeCount > 0) {
                val layoutState = node.layoutDelegate.layoutState
                val idle = NodeState.Idle
                // Notifications go out only for an idle node with no pending measure or layout
                // that is attached and not deactivated; otherwise the flag is still cleared and
                // the children are still visited.
                if (layoutState == idle && !node.hasPendingMeasure() && !node.hasPendingLayout() && !node.isDeactivated && node.isAttached()) {
                    var current: ModifierNode? = node.nodeChain.head
                    // The chain is scanned only when the head's aggregate mask has bit 0x100, and
                    // the loop below stops at the first node whose aggregate mask lacks it; a null
                    // head throws here.
                    if ((current!!.aggregateKindSet and 0x100) != 0) {
                        while (current != null) {
                            if ((current.kindSet and 0x100) != 0) {
                                var candidate: ModifierNode? = current
                                var stack: NodeVector? = null
                                // Flattens delegation: with exactly one matching delegate it
                                // becomes the candidate directly, while two or more matches are
                                // all pushed onto the stack and handled as popOrNull returns them;
                                // for delegates A (match), B (no), C (match), A is pushed when C
                                // makes the second match, then C is pushed.
                                while (candidate != null) {
                                    if (candidate is PositionAwareNode) {
                                        // 256 is the same value as the 0x100 mask tested above.
                                        candidate.onPositioned(NodeHelpers.requireCoordinator(candidate, 256))
                                    } else if ((candidate.kindSet and 0x100) != 0 && candidate is DelegatingElement) {
                                        var delegate = candidate.delegate
                                        var matches = 0
                                        while (delegate != null) {
                                            if ((delegate.kindSet and 0x100) != 0) {
                                                // The first match is kept as candidate without
                                                // allocating; the 16-slot stack is only created once
                                                // a second match appears.
                                                if (++matches == 1) {
                                                    candidate = delegate
                                                } else {
                                                    if (stack == null) {
                                                        stack = NodeVector(arrayOfNulls<ModifierNode>(16))
                                                    }
                                                    // Once a second match shows up, the held first match
                                                    // moves to the stack so candidate becomes null and
                                                    // the loop ends by popping.
                                                    if (candidate != null) {
                                                        stack.add(candidate)
                                                        candidate = null
                                                    }
                                                    stack.add(delegate)
                                                }
                                            }
                                            delegate = delegate.child
                                        }
                                        // A single match loops again to inspect that delegate;
                                        // zero or several matches fall through to taking the next
                                        // candidate from the stack.
                                        if (matches == 1) {
                                            continue
                                        }
                                    }
                                    // The inner loop ends when this yields null.
                                    candidate = NodeHelpers.popOrNull(stack)
                                }
                            }
                            if ((current.aggregateKindSet and 0x100) == 0) {
                                break
                            }
                            current = current.child
                        }
                    }
                }
                // Cleared on every active node visited, whether or not any notification was sent.
                node.invalidationPending = false
                val children = node.childrenVector()
                val content = children.content
                val size = children.size
                // Recurses depth-first in vector order, reading only the first size slots of the
                // backing array.
                for (i in 0 until size) {
                    dispatchPositionChanges(content[i] as TreeNode)
                }
            }
        }
    }

    /**
     * Fans out to every registered StateCallback, passing the placeholder session from value
     * rather than a real one.
     */
    fun onSessionConfigureFailed(cameraId: String) {
        for (callback in (extra as CallbackList).items as List<CameraCaptureSession.StateCallback>) {
            callback.onConfigureFailed(value as PlaceholderCaptureSession)
        }
    }

    /**
     * Same fan-out as onSessionConfigureFailed, calling onConfigured instead.
     */
    fun onSessionConfigured(cameraId: String) {
        for (callback in (extra as CallbackList).items as List<CameraCaptureSession.StateCallback>) {
            callback.onConfigured(value as PlaceholderCaptureSession)
        }
    }

    /**
     * The signature key is the identifier's string joined with the descriptor; the returned
     * visitor keeps a reference to this wrapper.
     */
    fun visitMethod(name: Identifier, desc: String): MethodVisitor {
        val nameString = name.asString()
        val signature = MethodSignature(StringJoins.join(nameString, desc))
        return MethodVisitor(this, signature)
    }

    /**
     * After this, any method that casts value or extra fails.
     */
    fun clearReferences() {
        value = null
        extra = null
    }

    override fun setParameters(bundle: Bundle) {
        (value as MediaCodec).setParameters(bundle)
    }

    /**
     * With no replay and one extra buffer slot, tryEmit drops the event if no subscriber is
     * present and returns false without suspending when the slot is still full; the same applies
     * to every navigation method.
     */
    override fun closeModal() {
        (value as MutableSharedFlow<NavigationEvent>).tryEmit(CloseModal)
    }

    /**
     * The data always starts at offset 0; frameworkInfo supplies the platform CryptoInfo.
     */
    override fun queueSecureInputBuffer(index: Int, cryptoData: CryptoData, presentationTimeUs: Long, flags: Int) {
        (value as MediaCodec).queueSecureInputBuffer(index, 0, cryptoData.frameworkInfo, presentationTimeUs, flags)
    }

    /**
     * Data always starts at offset 0 and size counts the bytes written.
     */
    override fun queueInputBuffer(index: Int, size: Int, presentationTimeUs: Long, flags: Int) {
        (value as MediaCodec).queueInputBuffer(index, 0, size, presentationTimeUs, flags)
    }

    /**
     * Bitmaps whose byte count fits within maxSize go to the strong cache; larger ones go to the
     * weak store, for example a 4000-byte bitmap with maxSize 1000.
     */
    override fun set(key: Key, bitmap: Bitmap, extras: Map<String, Any>) {
        val size = SupportUtils.bitmapByteCount(bitmap)
        val cache = extra as StrongCache
        if (size <= cache.maxSize()) {
            cache.put(key, CachedBitmap(bitmap, extras, size))
            return
        }
        // Drops any older strong entry under this key so get, which reads only the strong cache,
        // stops returning the previous bitmap.
        cache.remove(key)
        (value as WeakCacheStore).store(key, bitmap, extras, size)
    }

    override fun flush() {
        (value as MediaCodec).flush()
    }

    /**
     * For kind 14 this is the read-only view of the same flow the navigation methods emit into.
     */
    override val navigationEvents: SharedFlow<NavigationEvent>
        get() = extra as SharedFlow<NavigationEvent>

    override fun getOutputFormat(): MediaFormat {
        return (value as MediaCodec).outputFormat
    }

    override fun detachOutputSurface() {
        (value as MediaCodec).detachOutputSurface()
    }

    override fun setVideoScalingMode(mode: Int) {
        (value as MediaCodec).setVideoScalingMode(mode)
    }

    override fun getInputBuffer(index: Int): ByteBuffer? {
        return (value as MediaCodec).getInputBuffer(index)
    }

    override fun setOutputSurface(surface: Surface) {
        (value as MediaCodec).setOutputSurface(surface)
    }

    /**
     * Levels of 40 or more empty the cache; levels 10 to 19 halve it, e.g. size 600 trims to 300;
     * any other level leaves it as is.
     */
    override fun trimMemory(level: Int) {
        val cache = extra as StrongCache
        if (level >= 40) {
            cache.evictAll()
            return
        }
        if (10 <= level && level < 20) {
            cache.trimToSize(cache.size() / 2)
        }
    }

    override fun navigateTo(path: String) {
        (value as MutableSharedFlow<NavigationEvent>).tryEmit(NavigateTo(path))
    }

    /**
     * Returning the buffer with render false gives it back to the codec without displaying it.
     */
    override fun discardOutputBuffer(index: Int) {
        (value as MediaCodec).releaseOutputBuffer(index, false)
    }

    /**
     * Removes the completion source from the pending set under the registry's lock, so removal
     * cannot race other access that takes that lock; the task result is not read.
     */
    override fun onComplete(task: Task<Any?>) {
        val registry = value as PendingTaskRegistry
        val source = extra as TaskCompletionSource<*>
        synchronized(registry.lock) {
            registry.pending.remove(source)
        }
    }

    /**
     * For kind 5 a SurfaceClosedError cancels the o_2 future without interrupting and any other
     * error completes k_2 with null; checkState fails if that call returns false. Every other kind
     * rethrows the failure wrapped.
     */
    override fun onFailure(t: Throwable) {
        when (kind) {
            5 -> {
                if (t is SurfaceClosedError) {
                    Requirements.checkState((extra as o_2<*>).cancel(false), null)
                } else {
                    Requirements.checkState((value as k_2<Any?>).a(null), null)
                }
            }
            else -> throw IllegalStateException("SurfaceReleaseFuture did not complete nicely.", t)
        }
    }

    /**
     * Kind 5 completes k_2 with null; otherwise this is the SurfaceTexture role (kind 8): a result
     * code of 3 fails the check, then the texture is released and the owner's detached texture
     * reference is cleared.
     */
    override fun onSuccess(result: Any?) {
        when (kind) {
            5 -> {
                Requirements.checkState((value as k_2<Any?>).a(null), null)
            }
            else -> {
                Requirements.checkState((result as SurfaceResult).code != 3, "Unexpected result from SurfaceRequest. Surface was provided twice.")
                CameraLog.debug("TextureViewImpl", "SurfaceTexture about to manually be destroyed")
                (value as SurfaceTexture).release()
                val owner = (extra as SurfaceTextureCallbacks).owner
                if (owner.detachedTexture != null) {
                    owner.detachedTexture = null
                }
            }
        }
    }

    /**
     * The codec calls the forwarder, which gets both this adapter and the listener.
     */
    override fun setOnFrameRenderedListener(listener: FrameRenderedCallback, handler: Handler) {
        (value as MediaCodec).setOnFrameRenderedListener(FrameRenderedForwarder(this, listener), handler)
    }

    override fun popBackStack() {
        (value as MutableSharedFlow<NavigationEvent>).tryEmit(PopBackStack)
    }

    /**
     * Renders the buffer at the given presentation time in nanoseconds and returns it to the
     * codec.
     */
    override fun renderOutputBuffer(index: Int, renderTimeNs: Long) {
        (value as MediaCodec).releaseOutputBuffer(index, renderTimeNs)
    }

    /**
     * A zero timeout means no waiting: the codec returns -1 at once when no input buffer is free.
     */
    override fun dequeueInputBufferIndex(): Int {
        return (value as MediaCodec).dequeueInputBuffer(0L)
    }

    /**
     * Teardown order: on API 30 to 32 the codec is stopped first, on API 35+ it is unregistered
     * from the loudness tracker, then released; if stop throws, the same unregister and release
     * run before the exception is rethrown.
     */
    override fun release() {
        val tracker = extra as LoudnessTracker?
        val codec = value as MediaCodec
        val sdkInt: Int
        try {
            sdkInt = Build.VERSION.SDK_INT
            // For example SDK 31 stops the codec, while 29 and 33 go straight to release.
            if (sdkInt >= 30 && sdkInt < 33) {
                codec.stop()
            }
        } catch (e: Throwable) {
            if (Build.VERSION.SDK_INT >= 35 && tracker != null) {
                tracker.unregister(codec)
            }
            codec.release()
            throw e
        }
        if (sdkInt >= 35 && tracker != null) {
            tracker.unregister(codec)
        }
        codec.release()
    }

    override fun dequeueOutputBufferIndex(info: MediaCodec.BufferInfo): Int {
        var index: Int
        // Skips the deprecated "output buffers changed" signal (-3).
        do {
            // With a zero timeout this never waits; other negative codes, such as -1 when nothing
            // is ready, go back to the caller.
            index = (value as MediaCodec).dequeueOutputBuffer(info, 0L)
        } while (index == -3)
        return index
    }

    override fun showError(message: String?) {
        (value as MutableSharedFlow<NavigationEvent>).tryEmit(ShowError(message))
    }

    /**
     * Only the strong cache is consulted, so bitmaps held only by the weak store are not returned
     * here.
     */
    override fun get(key: Key): CacheValue? {
        val entry = (extra as StrongCache).get(key) as CachedBitmap?
        if (entry != null) {
            return CacheValue(entry.bitmap, entry.extras)
        }
        return null
    }

    override fun getOutputBuffer(index: Int): ByteBuffer? {
        return (value as MediaCodec).getOutputBuffer(index)
    }

    override fun subscribeToVendorParameters(names: ArrayList<String>) {
        (value as MediaCodec).subscribeToVendorParameters(names)
    }

    override fun unsubscribeFromVendorParameters(names: ArrayList<String>) {
        (value as MediaCodec).unsubscribeFromVendorParameters(names)
    }

    /**
     * Kind 12 role: returns UNSUPPORTED below API 29, for a sample rate of -1, when no encoding or
     * channel mask is found, or when the platform rejects the format; otherwise it builds a result
     * from the platform's offload answer.
     */
    fun offloadSupportFor(format: b_2, attributes: PlaybackAttributes): OffloadSupport {
        val sampleRate = format.G
        val sdkInt = Build.VERSION.SDK_INT
        if (sdkInt >= 29 && sampleRate != -1) {
            val context = value as Context?
            val cached = extra as Boolean?
            val variableRateSupported: Boolean
            // The AudioManager query runs at most once per instance; the answer is cached in
            // extra, and a null context caches false.
            if (cached != null) {
                variableRateSupported = cached
            } else {
                if (context != null) {
                    val parameters = AudioServices.audioManager(context).getParameters("offloadVariableRateSupported")
                    // Only the exact reply "offloadVariableRateSupported=1" counts as support.
                    extra = parameters != null && parameters == "offloadVariableRateSupported=1"
                } else {
                    extra = false
                }
                variableRateSupported = extra as Boolean
            }
            // A null MIME type throws here.
            val mimeType = format.n!!
            val encoding = EncodingLookup.encodingFor(mimeType, format.k)
            // Encoding 0 means no match; the running API must also reach the minimum level for
            // that encoding.
            if (encoding != 0 && sdkInt >= PlatformUtil.minApiForEncoding(encoding)) {
                val channelMask = PlatformUtil.channelMaskFor(format.F)
                if (channelMask == 0) {
                    return OffloadSupport.UNSUPPORTED
                }
                val audioFormat: AudioFormat
                // Invalid rate, mask or encoding combinations make the builder throw
                // IllegalArgumentException, which is turned into UNSUPPORTED.
                try {
                    audioFormat = AudioFormat.Builder().setSampleRate(sampleRate).setChannelMask(channelMask).setEncoding(encoding).build()
                } catch (e: IllegalArgumentException) {
                    return OffloadSupport.UNSUPPORTED
                }
                // On API 31+ the platform returns 0 for not supported and 2 for gapless support;
                // gapless is only reported above API 32, so API 32 with result 2 still gives
                // gaplessSupported false.
                if (sdkInt >= 31) {
                    val playbackOffloadSupport = AudioManager.getPlaybackOffloadSupport(audioFormat, attributes.toPlatformAttributes())
                    if (playbackOffloadSupport == 0) {
                        return OffloadSupport.UNSUPPORTED
                    }
                    val builder = OffloadSupportBuilder()
                    val gaplessSupported = sdkInt > 32 && playbackOffloadSupport == 2
                    builder.formatSupported = true
                    builder.gaplessSupported = gaplessSupported
                    builder.speedChangeSupported = variableRateSupported
                    return builder.build()
                }
                // API 29 and 30 have only a yes/no check, so gapless is never set on this path.
                if (!AudioManager.isOffloadedPlaybackSupported(audioFormat, attributes.toPlatformAttributes())) {
                    return OffloadSupport.UNSUPPORTED
                }
                val builder = OffloadSupportBuilder()
                builder.formatSupported = true
                builder.speedChangeSupported = variableRateSupported
                return builder.build()
            }
            return OffloadSupport.UNSUPPORTED
        }
        return OffloadSupport.UNSUPPORTED
    }

    /**
     * extra holds the state created from the policy in the node constructor; this reads its
     * current value.
     */
    fun currentLayoutPolicy(): LayoutPolicy {
        return (extra as p1_2<*>).value as LayoutPolicy
    }

    fun onSessionClosed(cameraId: String) {
        for (callback in (extra as CallbackList).items as List<CameraCaptureSession.StateCallback>) {
            callback.onClosed(value as PlaceholderCaptureSession)
        }
    }

    /**
     * Kind 10 opens two private preference files: one named with the given name as a suffix (a
     * null name appends "null") and a base file without it.
     */
    constructor(context: Context, name: String?) {
        kind = 10
        value = context.getSharedPreferences("FlutterSecureStorageConfiguration:" + name, 0)
        extra = context.getSharedPreferences("FlutterSecureStorageConfiguration", 0)
    }

    override fun popBackStack(path: String, inclusive: Boolean) {
        (value as MutableSharedFlow<NavigationEvent>).tryEmit(PopBackStackTo(path, inclusive))
    }

    /**
     * Kind 0 pairs the database with an insertion adapter built on it.
     */
    constructor(database: WorkDatabase_Impl) {
        kind = 0
        value = database
        extra = InsertionAdapter(database)
    }

    /**
     * Kind 3 gets a placeholder session and its state, kind 11 leaves both slots null, kind 14
     * gets the navigation flow, and any other kind gets a 16-slot node vector in value.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            3 -> {
                value = PlaceholderCaptureSession()
                extra = StateFactory.of(O_2.a)
            }
            11 -> {
            }
            14 -> {
                // Replay 0 with one extra buffer slot: late subscribers miss earlier events.
                val flow = MutableSharedFlow<NavigationEvent>(0, 1)
                value = flow
                extra = flow.asSharedFlow()
            }
            else -> {
                value = NodeVector(arrayOfNulls<TreeNode>(16))
            }
        }
    }

    /**
     * Kind 1 keeps the node and wraps the policy in state that currentLayoutPolicy reads.
     */
    constructor(node: TreeNode, policy: LayoutPolicy) {
        kind = 1
        value = node
        extra = B_2.r(policy)
    }

    /**
     * Kind 7: the strong cache receives this wrapper, and oversized bitmaps go to the weak store
     * in value.
     */
    constructor(maxSize: Int, weakCache: WeakCacheStore) {
        kind = 7
        value = weakCache
        extra = StrongCache(maxSize, this)
    }

    /**
     * Kind 12 keeps the application context rather than the one passed; a null context leaves
     * value null.
     */
    constructor(context: Context?) {
        kind = 12
        value = context?.applicationContext
    }

    /**
     * Kind 4: on API 35+ with a tracker, the codec is added to the tracker's set when there is no
     * controller or the controller accepts it; the check fails if the codec was already in the
     * set.
     */
    constructor(codec: MediaCodec, tracker: LoudnessTracker?) {
        kind = 4
        value = codec
        extra = tracker
        if (Build.VERSION.SDK_INT >= 35 && tracker != null) {
            val controller = tracker.controller as LoudnessCodecController?
            if (controller == null || controller.addMediaCodec(codec)) {
                StateChecks.check((tracker.codecs as HashSet<MediaCodec>).add(codec))
            }
        }
    }

    /**
     * Kind 9 keeps only the collector and the primary map.
     */
    constructor(collector: SignatureCollector, primaryMap: HashMap<*, *>?, secondaryMap: HashMap<*, *>?) {
        kind = 9
        value = collector
        extra = primaryMap
    }

    /**
     * Kind 8: the texture is released later by onSuccess, and the callbacks' owner has its
     * detached texture cleared there.
     */
    constructor(callbacks: SurfaceTextureCallbacks, texture: SurfaceTexture) {
        kind = 8
        extra = callbacks
        value = texture
    }
}
