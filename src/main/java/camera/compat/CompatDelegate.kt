/*
 * CompatDelegate is one adapter serving many unrelated roles, chosen by which constructor built
 * it: each constructor sets kind and usually stores a backing object in target. Most methods cast
 * target to the type they need, so calling a method on an instance built for another role fails
 * with ClassCastException. The roles include a provider forwarding to a delegate set once through
 * setDelegate, a proto type list that marks trailing types nullable, a resumer of a credential
 * continuation, a metadata header visitor, loader callbacks for an AudioHost, an ID3 tag scanner
 * over a ParsableBuffer, a crypto provider chooser and a recursive camera feature-group resolver.
 * The companion also works out which use case a camera feature lacks.
 */
package camera.compat

import android.graphics.drawable.Drawable
import android.hardware.camera2.params.StreamConfigurationMap
import android.util.Log
import android.util.Size
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.camera.core.internal.CameraUseCaseAdapter
import androidx.camera.core.internal.compat.quirk.IncorrectJpegMetadataQuirk
import androidx.credentials.exceptions.CreateCredentialException
import androidx.fragment.app.d0_2
import androidx.recyclerview.widget.p0_2
import app.binding.Binding
import app.cache.CacheEditor
import app.cache.SnapshotHandle
import app.codec.TextRanges
import app.compose.layout.HandleMode
import app.core2.AnalysisUseCase
import app.core2.BaseUseCase
import app.core2.GroupSessionConfig
import app.core2.ImageCaptureUseCase
import app.core2.PreviewUseCase
import app.dispatch.AudioHost
import app.flow2.SelectionAdjustment
import app.flow2.SelectionController
import app.holder.DefaultHolder
import app.image.AsyncImageHolder
import app.image.LoadingState
import app.image.target.ImageTarget
import app.inject.factory.DependencyFactory
import app.json.JsonValue
import app.menu.MenuCallback
import app.menu.MenuModel
import app.menu.host.MenuItemProvider
import app.storage.StorageEntry
import app.text.TextFieldValue
import camera.adapter.FeatureGroupValidator
import camera.feature.GroupableFeature
import camera.feature.type.FeatureTypeId
import camera.feature.type.StabilizationFeature
import camera.featuregroup.FeatureGroup
import camera.featuregroup.UseCaseKind
import camera.featuregroup.result.GroupResolution
import camera.featuregroup.result.MissingUseCase
import camera.featuregroup.result.SupportedGroup
import camera.featuregroup.result.UnsupportedGroup
import camera.info.CameraInfoInternal
import camera.info.CancelFrameCallback
import camera.stabilization.StabilizationMode
import camera.video.VideoUseCases
import crypto.engine.EngineProvider
import crypto.engine.EngineWrapper
import java.io.EOFException
import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.security.Provider
import java.security.Security
import java.util.ConcurrentModificationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.NoSuchPaddingException
import kmeta.constant.ConstantValue
import kmeta.header.Data1Visitor
import kmeta.header.Data2Visitor
import kmeta.header.HeaderBuilder
import kmeta.header.HeaderKind
import kmeta.name.ClassId
import kmeta.name.Name
import kmeta.proto.ProtoType
import kmeta.proto.TypeTable
import kmeta.storage.StorageManager
import kmeta.visitor.ArrayArgumentVisitor
import kmeta.visitor.KotlinClassSource
import kotlin.collections.CollectionsKt
import kotlin.collections.j0_2
import kotlin.reflect.jvm.internal.impl.protobuf.UninitializedMessageException
import kotlinx.coroutines.CancellableContinuation
import logging.Logger
import media.events.LoadListener
import media.extractor.ExtractorInput
import media.extractor.FrameHeaders
import media.id3.FramePredicate
import media.id3.Id3Decoder
import media.loader.LoadActions
import media.loader.LoadErrorAction
import media.loader.Loadable
import media.loader.LoaderCallback
import media.metadata.TagMetadata
import media.sync.LoadGate
import media.util.ParsableBuffer

open class CompatDelegate : CredentialCallback<CredentialResult, CreateCredentialException>, ImageTarget, StorageEntry,
    LoaderCallback, MenuCallback, p0_2, Binding, EngineProvider, KotlinClassSource, DependencyFactory {

    /**
     * Set once by every constructor; get() is the only method that reads it, and there kind 14
     * returns target directly instead of forwarding.
     */
    @JvmField
    val kind: Int

    /**
     * Backing object whose expected type depends on the method called; nothing checks its type
     * before the cast in each method.
     */
    @JvmField
    var target: Any? = null

    companion object {
        /**
         * Offset from the start of an ID3 header to its size field: the 3-byte marker plus 3 more
         * header bytes.
         */
        private const val ID3_TAG_SIZE_OFFSET: Int = 6
        /**
         * Added to the synchsafe body size to get the length of the whole tag.
         */
        private const val ID3_TAG_HEADER_LENGTH: Int = 10

        /**
         * The delegate can be set only once: a second call throws IllegalStateException, and a
         * non-null target of another type fails the cast with ClassCastException.
         */
        @JvmStatic
        fun setDelegate(factory: CompatDelegate, delegate: DependencyFactory) {
            if ((factory.target as DependencyFactory?) != null) {
                throw IllegalStateException()
            }
            factory.target = delegate
        }

        // Returns the use case a feature needs when none of the given use cases provides it.
        @JvmStatic
        fun findMissingUseCase(feature: GroupableFeature, useCases: List<BaseUseCase>): MissingUseCase? {
            // An empty list makes all four flags false, so every feature type reports a missing
            // use case, except stabilization modes other than PREVIEW and ON.
            val hasImageCapture = useCases.any { it is ImageCaptureUseCase }
            val hasPreviewOrVideo = useCases.any { it is PreviewUseCase || VideoUseCases.isVideoCapture(it) }
            val hasPreviewAnalysisOrVideo = useCases.any {
                it is PreviewUseCase || it is AnalysisUseCase || VideoUseCases.isVideoCapture(it)
            }
            val hasVideoCapture = useCases.any { VideoUseCases.isVideoCapture(it) }

            // The reason joins the acceptable UseCaseKind strings with " or ". For example, a
            // DYNAMIC_RANGE feature with only an ImageCaptureUseCase has no preview or video use
            // case, so the reason is PREVIEW + " or " + VIDEO_CAPTURE.
            val reason = when (feature.featureType()) {
                FeatureTypeId.IMAGE_FORMAT -> {
                    if (!hasImageCapture) {
                        UseCaseKind.IMAGE_CAPTURE.toString()
                    } else {
                        null
                    }
                }

                FeatureTypeId.DYNAMIC_RANGE -> {
                    if (!hasPreviewOrVideo) {
                        UseCaseKind.PREVIEW.toString() + " or " + UseCaseKind.VIDEO_CAPTURE
                    } else {
                        null
                    }
                }

                FeatureTypeId.FPS_RANGE -> {
                    if (!hasPreviewAnalysisOrVideo) {
                        UseCaseKind.PREVIEW.toString() + " or " + UseCaseKind.VIDEO_CAPTURE + " or " +
                                UseCaseKind.IMAGE_ANALYSIS
                    } else {
                        null
                    }
                }

                FeatureTypeId.VIDEO_STABILIZATION -> {
                    // PREVIEW stabilization accepts the same use cases as FPS_RANGE, ON needs a
                    // video capture, and any other mode needs nothing.
                    when ((feature as StabilizationFeature).mode) {
                        StabilizationMode.PREVIEW -> {
                            if (!hasPreviewAnalysisOrVideo) {
                                UseCaseKind.PREVIEW.toString() + " or " + UseCaseKind.VIDEO_CAPTURE + " or " +
                                        UseCaseKind.IMAGE_ANALYSIS
                            } else {
                                null
                            }
                        }

                        StabilizationMode.ON -> {
                            if (!hasVideoCapture) {
                                UseCaseKind.VIDEO_CAPTURE.toString()
                            } else {
                                null
                            }
                        }

                        else -> null
                    }
                }

                FeatureTypeId.RECORDING_QUALITY -> {
                    if (!hasVideoCapture) {
                        UseCaseKind.VIDEO_CAPTURE.toString()
                    } else {
                        null
                    }
                }
            }
            // A null reason means the given use cases already cover the feature.
            return if (reason != null) MissingUseCase(reason, feature) else null
        }
    }

    /**
     * Leaves target null, so unless kind is 14, get() throws until setDelegate supplies a
     * delegate; with kind 14, get() returns null.
     */
    constructor(kind: Int, flag: Boolean) {
        this.kind = kind
    }

    /**
     * The methods that cast target decide what it must be: a continuation for onResult and
     * onError, a HeaderBuilder for visit, an AudioHost for the loader callbacks, a CacheEditor for
     * commitAndGet.
     */
    constructor(target: Any?, kind: Int) {
        this.kind = kind
        this.target = target
    }

    /**
     * Uses kind 19. When bit 0 of bitField is set, every type at index firstNullable or later is
     * rebuilt with nullable true and bit 1 of its bitField set; otherwise the list is kept as is.
     * For example, firstNullable 2 on four types keeps types 0 and 1 and rebuilds types 2 and 3.
     */
    constructor(typeTable: TypeTable) {
        kind = 19
        val originalTypes = typeTable.typeList
        target = if ((typeTable.bitField and 1) == 1) {
            val firstNullable = typeTable.firstNullable
            originalTypes.mapIndexed { i, typeOriginal ->
                if (i >= firstNullable) {
                    val builder = ProtoType.newBuilder(typeOriginal)
                    builder.bitField = builder.bitField or 2
                    builder.nullable = true
                    val type = builder.build()
                    // A rebuilt type that lacks required fields is rejected here instead of being
                    // stored.
                    if (!type.isInitialized()) {
                        throw UninitializedMessageException()
                    }
                    type
                } else {
                    typeOriginal
                }
            }
        } else {
            originalTypes
        }
    }

    constructor(storageManager: StorageManager, samWithReceiverResolvers: kotlin.collections.O_2) {
        kind = 2
        target = samWithReceiverResolvers
        StorageManager.label
        ConcurrentHashMap<Any, Any>(3, 1.0f, 2)
    }

    /**
     * Kind 11 keeps whatever the quirk lookup returns for IncorrectJpegMetadataQuirk.
     */
    constructor(quirks: CancelFrameCallback) {
        kind = 11
        target = quirks.get(IncorrectJpegMetadataQuirk::class.java)
    }

    // The kind selects which backing object is created.
    constructor(kind: Int) {
        this.kind = kind
        // Kind 10 gives the ParsableBuffer that peekId3Data reads, and kind 17 the map that put
        // fills. Any other kind, 14 included, gets a DefaultHolder, which get() then returns
        // directly.
        target = when (kind) {
            6 -> CopyOnWriteArrayList<Any>()
            10 -> ParsableBuffer(10)
            17 -> LinkedHashMap<Any, Any>()
            else -> DefaultHolder(18)
        }
    }

    /**
     * Kind 7 supplies the CameraInfoInternal that resolveByPriority checks features against.
     */
    constructor(cameraInfoInternal: CameraInfoInternal) {
        kind = 7
        target = cameraInfoInternal
    }

    // Kind 14 holds a fixed instance; otherwise the target is the delegate set through setDelegate.
    override fun get(): Any? {
        when (kind) {
            14 -> return target
            else -> {
                // A non-null target of any other type throws ClassCastException here; a null
                // target throws IllegalStateException.
                val delegate = target as DependencyFactory?
                if (delegate == null) {
                    throw IllegalStateException()
                }
                return delegate.get()
            }
        }
    }

    /**
     * Expects the list built by the TypeTable constructor; an index outside it throws.
     */
    fun getType(index: Int): ProtoType {
        return (target as List<*>)[index] as ProtoType
    }

    /**
     * A null map gives null. A NullPointerException or IllegalArgumentException from the query
     * also gives null, after a warning. Otherwise the int array is boxed into an Array<Int>.
     */
    fun getOutputFormats(): Array<Int>? {
        val outputFormats: IntArray? = try {
            (target as StreamConfigurationMap?)?.outputFormats
        } catch (e: NullPointerException) {
            Logger.warn(
                "StreamConfigurationMapCompatBaseImpl",
                "Failed to get output formats from StreamConfigurationMap",
                e
            )
            null
        } catch (e: IllegalArgumentException) {
            Logger.warn(
                "StreamConfigurationMapCompatBaseImpl",
                "Failed to get output formats from StreamConfigurationMap",
                e
            )
            null
        }
        return outputFormats?.toTypedArray()
    }

    /**
     * Returns 0 when target is null; otherwise it returns the map's own result.
     */
    fun getOutputMinFrameDuration(format: Int, size: Size): Long {
        return (target as StreamConfigurationMap?)?.getOutputMinFrameDuration(
            format,
            size
        ) ?: 0L
    }

    /**
     * Returns null when target is null.
     */
    fun getOutputSizes(format: Int): Array<Size>? {
        return (target as StreamConfigurationMap?)?.getOutputSizes(
            format
        )
    }

    fun noop() {}

    /**
     * Never consumes a menu item selection.
     */
    override fun onMenuItemSelected(menu: MenuModel, item: MenuItem): Boolean {
        return false
    }

    override fun visitEnd() {}

    /**
     * Resumes only while the continuation is active, so a call after cancellation or after
     * onResult has no effect.
     */
    override fun onError(e: CreateCredentialException) {
        val cont = target as CancellableContinuation<Any?>
        if (cont.isActive) {
            cont.resumeWith(Result.failure(e))
        }
    }

    /**
     * Same guard as onError: once either has resumed the continuation, later calls do nothing.
     */
    override fun onResult(result: CredentialResult) {
        val cont = target as CancellableContinuation<Any?>
        if (cont.isActive) {
            cont.resumeWith(Result.success(result))
        }
    }

    /**
     * Only the "d1" and "d2" arrays get visitors, both bound to this delegate; any other name gets
     * null.
     */
    override fun visitArray(name: Name): ArrayArgumentVisitor? {
        return when (name.asString()) {
            "d1" -> Data1Visitor(this)
            "d2" -> Data2Visitor(this)
            else -> null
        }
    }

    /**
     * Fills the HeaderBuilder in target. A value is taken only when it has the expected type, so a
     * mismatched value leaves the field as it was. An unknown "k" id becomes HeaderKind.UNKNOWN,
     * and an empty "xs" string is ignored.
     */
    override fun visit(
        name: Name,
        value: Any?
    ) {
        val header = target as HeaderBuilder
        when (name.asString()) {
            "k" -> if (value is Int) header.kind = HeaderKind.entryById()[value] ?: HeaderKind.UNKNOWN
            "mv" -> if (value is IntArray) header.metadataVersion = value
            "xs" -> if (value is String && value.isNotEmpty()) header.extraString = value
            "xi" -> if (value is Int) header.extraInt = value
            // The package name is accepted but not stored.
            "pn" -> {}
        }
    }

    override fun visitClassLiteral(name: Name, value: ConstantValue<*>) {
    }

    /**
     * Nested annotations get no visitor.
     */
    override fun visitAnnotation(
        classId: ClassId,
        name: Name
    ): KotlinClassSource? {
        return null
    }

    /**
     * The providers in t.I.b receive the menu only when t.a.v is null or its k() returns false.
     * The R listener, if set, is notified in either case.
     */
    override fun onMenuModeChange(menu: MenuModel) {
        val t = target as Toolbar
        val actionButton = t.a.v
        if (actionButton == null || !actionButton.k()) {
            for (provider in t.I.b as CopyOnWriteArrayList<MenuItemProvider>) {
                (provider as d0_2).a.t(menu)
            }
        }
        t.R?.onMenuModeChange(
            menu
        )
    }

    /**
     * Recomputes the selection for the moved handle, then shows a Cursor when the resulting range
     * is collapsed and a Selection otherwise.
     */
    fun updateSelectionHandle(value: TextFieldValue, position: Long, isStartHandle: Boolean, adjustment: SelectionAdjustment) {
        val controller = target as SelectionController
        controller.setHandleMode(
            if (TextRanges.isCollapsed(
                    SelectionController.updateSelection(controller, value, position, isStartHandle, false, adjustment, false)
                )
            ) HandleMode.Cursor else HandleMode.Selection
        )
    }

    /**
     * Walks a binary tree over the entries of list. At each index it first recurses with list[int]
     * passed to CollectionsKt.b0 together with other, and only if that branch is not a
     * SupportedGroup does it recurse again with other unchanged. Earlier entries are therefore
     * decided first, and a list of two entries reaches at most four leaf checks. At a leaf, the
     * set from j0_2.e of the required features and other is checked.
     */
    fun resolveByPriority(b: GroupSessionConfig, list: ArrayList<*>, int: Int, other: List<*>): GroupResolution {
        if (int >= list.size) {
            val lastFeatures: LinkedHashSet<GroupableFeature> =
                j0_2.e(
                    b.requiredFeatures,
                    other
                )
            Logger.debug(
                "DefaultFeatureGroupResolver",
                "getFeatureListResolvedByPriority: features = $lastFeatures, useCases = ${b.useCases}"
            )

            val priorities = CollectionsKt.G(
                lastFeatures.map { it.featureType() }
            )

            // Rejects the set when more than one feature has a type listed in priorities.
            for (priority in priorities) {
                val groupedFeatures = lastFeatures.filter { it.featureType() == priority }
                if (groupedFeatures.size > 1) {
                    // There are multiple features of this type, which isn't supported
                    return UnsupportedGroup.instance
                }
            }

            // Needs the CameraInfoInternal stored by the kind-7 constructor.
            val cameraInfoInternal = target as CameraInfoInternal
            val material = FeatureGroup(lastFeatures)
            // The first feature the camera does not support rejects the whole set, before any
            // group validation runs.
            for (feature in lastFeatures) {
                if (!feature.isSupportedBy(b, cameraInfoInternal)) {
                    Logger.debug("CameraInfoInternal", "$feature is not supported.")
                    return UnsupportedGroup.instance
                }
            }
            // Either validation failure is logged at debug level only when that level is enabled.
            // It then becomes UnsupportedGroup instead of propagating, which lets the caller fall
            // back to the branch without the entry.
            try {
                FeatureGroupValidator.validate(cameraInfoInternal, b, material)
            } catch (e: IllegalArgumentException) {
                val tag = Logger.tag("CameraInfoInternal")
                if (Logger.isLevelEnabled(3, tag)) {
                    Log.d(tag, "CameraInfoInternal.isResolvedFeatureGroupSupported failed", e)
                }
                return UnsupportedGroup.instance
            } catch (e: CameraUseCaseAdapter.CameraException) {
                val tag = Logger.tag("CameraInfoInternal")
                if (Logger.isLevelEnabled(3, tag)) {
                    Log.d(tag, "CameraInfoInternal.isResolvedFeatureGroupSupported failed", e)
                }
                return UnsupportedGroup.instance
            }
            return SupportedGroup(
                FeatureGroup(
                    lastFeatures
                )
            )
        }

        val group = resolveByPriority(
            b,
            list,
            int + 1,
            CollectionsKt.b0(list[int], other)
        )
        return if (group is SupportedGroup) group else resolveByPriority(
            b,
            list,
            int + 1,
            other
        )
    }

    /**
     * Forwards every load error to the host's listener and always answers ERROR_ACTION, whatever
     * errorCount is.
     */
    override fun onLoadError(
        loadable: Loadable,
        elapsedMs: Long,
        durationMs: Long,
        e: IOException,
        errorCount: Int,
    ): LoadErrorAction {
        val host = target as AudioHost
        (host.listener as LoadListener).onLoadError(e)
        return LoadActions.ERROR_ACTION
    }

    override fun onLoadCanceled(
        loadable: Loadable,
        elapsedMs: Long,
        durationMs: Long,
        released: Boolean,
    ) {
    }

    /**
     * Reads LoadGate.open under its lock. When it is false, completion is reported as an
     * IOException wrapping a ConcurrentModificationException, and onLoaded is not called.
     */
    override fun onLoadCompleted(
        loadable: Loadable,
        elapsedMs: Long,
        durationMs: Long,
    ) {
        val audioHost = target as AudioHost
        val look: Boolean
        synchronized(LoadGate.lock) {
            look = LoadGate.open
        }
        if (!look) {
            val e = IOException(ConcurrentModificationException())
            (audioHost.listener as LoadListener).onLoadError(e)
            return
        }
        audioHost.onLoaded()
    }

    /**
     * Completing the edit and reading the snapshot for the same key happen under the cache's lock,
     * so no other holder of that lock runs between them. Returns null when the cache gives no
     * snapshot.
     */
    @Throws(IOException::class)
    fun commitAndGet(): SnapshotHandle? {
        val editor = target as CacheEditor
        val source = editor.cache
        val dest = synchronized(source) {
            editor.complete(true)
            source.getSnapshot(editor.entry.key)
        }

        if (dest != null) {
            return SnapshotHandle(dest)
        }
        return null
    }

    /**
     * Returns the previous value for key, or null when the key was absent.
     */
    fun put(
        key: String,
        element: JsonValue
    ): JsonValue? {
        val map = target as LinkedHashMap<String, JsonValue>
        return map.put(key, element)
    }

    /**
     * Tries the named providers in order, skipping those not installed, and returns the first
     * instance the engine produces. If every installed provider fails, or none is installed, it
     * falls back to a null provider, and any exception from that last call propagates.
     */
    @Throws(NoSuchAlgorithmException::class, NoSuchPaddingException::class)
    override fun getInstance(algorithm: String): Any? {
        val engine = target as EngineWrapper
        val names = arrayOf("GmsCore_OpenSSL", "AndroidOpenSSL")
        val providers = ArrayList<Provider>()
        for (i in 0 until 2) {
            val provider = Security.getProvider(names[i])
            if (provider != null) {
                providers.add(provider)
            }
        }
        var cause: Exception? = null
        for (provider in providers) {
            try {
                return engine.getInstance(algorithm, provider)
            } catch (e: Exception) {
                if (cause == null) {
                    cause = e
                }
            }
        }
        return engine.getInstance(algorithm, null)
    }

    /**
     * Publishes a LoadingState whose painter is converted from drawable, or null when drawable is
     * null.
     */
    override fun onStart(drawable: Drawable?) {
        val holder = target as AsyncImageHolder
        val painter = if (drawable != null) {
            holder.toPainter(drawable)
        } else {
            null
        }
        holder.updateState(LoadingState(painter))
    }

    /**
     * The view's left edge minus the b.left inset of its layout params and its left margin; for
     * example, left 50, inset 4 and margin 8 give 38.
     */
    override fun a(view: View): Int {
        val params: ViewGroup.MarginLayoutParams = view.layoutParams as androidx.recyclerview.widget.P_2
        return (view.left) - ((view.layoutParams) as androidx.recyclerview.widget.P_2).b.left - params.leftMargin
    }

    /**
     * The view's right edge plus the b.right inset and the right margin; for example, right 200,
     * inset 4 and margin 8 give 212.
     */
    override fun h(view: View): Int {
        val params: ViewGroup.MarginLayoutParams = view.layoutParams as androidx.recyclerview.widget.P_2
        return (view.right) + ((view.layoutParams) as androidx.recyclerview.widget.P_2).b.right + params.rightMargin
    }

    override fun b(): Int {
        return (target as androidx.recyclerview.widget.O_2).E()
    }

    override fun e(): Int {
        (target as androidx.recyclerview.widget.O_2).let {
            return it.n - it.F()
        }
    }

    override fun g(i: Int): View? {
        return (target as androidx.recyclerview.widget.O_2).u(i)
    }

    /**
     * Scans the start of input for consecutive ID3 tags. Only the first tag is decoded, and later
     * tags are skipped. Every exit resets the peek and then advances it by the total length of the
     * tags found, so the peek ends just after the last tag. Returns null when no tag was decoded.
     */
    fun peekId3Data(input: ExtractorInput, framePredicate: FramePredicate, maxSearchBytes: Int): TagMetadata? {
        val mp3FrameReader = target as ParsableBuffer

        var metadataEntry: TagMetadata? = null
        var peekedId3Bytes = 0
        while (true) {
            var searchedBytes = 0
            while (true) {
                // The buffer holds a 10-byte window that starts at searchedBytes mod 10. For
                // example, searchedBytes 13 gives a window over indices 3 to 12, whose newest byte
                // is peeked into index 12.
                val searchHoleSize = searchedBytes % 10
                val searchStartPosition = searchHoleSize + 10
                if (searchHoleSize == 0 && searchedBytes != 0) {
                    // Move the last 9 bytes of the buffer to its start.
                    val data = mp3FrameReader.data
                    System.arraycopy(data, 10, data, 0, 9)
                }
                // The first read fills the whole window, later reads add one byte.
                val readLength = if (searchedBytes == 0) 10 else 1
                try {
                    input.peek(searchStartPosition - readLength, readLength, mp3FrameReader.data)
                } catch (e: EOFException) {
                    // Running out of input ends the scan like a failed search, keeping the peek
                    // after any tags already counted.
                    input.resetPeek()
                    input.advancePeek(peekedId3Bytes)
                    return metadataEntry
                }
                mp3FrameReader.setPosition(searchHoleSize)
                mp3FrameReader.setLimit(searchStartPosition)
                if (mp3FrameReader.bytesLeft() < 3) {
                    throw IndexOutOfBoundsException("position=${mp3FrameReader.position}, limit=${mp3FrameReader.limit}")
                }
                val header = mp3FrameReader.readUnsignedInt24()
                mp3FrameReader.position -= 3
                val frameStartPosition = mp3FrameReader.position

                // 4801587 is the "ID3" tag marker.
                if (header == 4801587) {
                    mp3FrameReader.skipBytes(ID3_TAG_SIZE_OFFSET)
                    // The synchsafe size covers only the tag body; for example, a body of 1000
                    // bytes gives totalSize 1010.
                    val id3TagSize = mp3FrameReader.readSynchSafeInt()
                    val totalSize = id3TagSize + ID3_TAG_HEADER_LENGTH

                    // For the first tag, the header is copied from the window and the body is
                    // peeked after it into one array, which is then decoded. Each later tag body
                    // is only skipped by advancing the peek.
                    if (metadataEntry == null) {
                        val id3Data = ByteArray(totalSize)
                        System.arraycopy(
                            mp3FrameReader.data,
                            frameStartPosition,
                            id3Data,
                            0,
                            ID3_TAG_HEADER_LENGTH
                        )

                        input.peek(
                            ID3_TAG_HEADER_LENGTH,
                            id3TagSize,
                            id3Data
                        )

                        metadataEntry = Id3Decoder(framePredicate)
                            .decode(
                                totalSize,
                                id3Data
                            )
                    } else {
                        input.advancePeek(id3TagSize)
                    }
                    // Counting every tag, decoded or skipped, lets the final advancePeek land
                    // after the last tag. The break starts a fresh search with searchedBytes 0 at
                    // the byte after the tag.
                    peekedId3Bytes += totalSize
                    break
                }
                // A window that is neither an ID3 tag nor a valid frame header (frameSize -1)
                // slides one byte further, for up to maxSearchBytes slides. A valid frame header,
                // or running past that limit, ends the scan; with maxSearchBytes 0, the first
                // failure ends it.
                if (FrameHeaders.frameSize(mp3FrameReader.readInt()) == -1) {
                    if (searchedBytes == 0) {
                        // Enlarged on the first slide, so later windows, which reach up to index
                        // 18, and the copy from index 10 fit in the buffer.
                        mp3FrameReader.grow(20)
                    }
                    if (++searchedBytes <= maxSearchBytes) {
                        continue
                    }
                }
                input.resetPeek()
                input.advancePeek(peekedId3Bytes)
                return metadataEntry
            }
        }
    }

    /**
     * Enum arguments are ignored.
     */
    override fun visitEnum(name: Name, enumClassId: ClassId, enumEntryName: Name) {
    }
}
