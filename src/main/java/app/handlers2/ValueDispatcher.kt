/*
 * Bundles many small single-method interface implementations into one class, with the kind field
 * choosing behaviour only where one interface method has to serve several roles. Its largest path
 * rebuilds a caption object from a Bundle, restoring styled spans and filling every absent field
 * with a fixed default. Several methods handle Tink key material, serializing a KMS envelope key,
 * building an AES-GCM key template, parsing an AES-CMAC key from its proto form and creating a
 * CMAC primitive that prefers a provider-backed implementation. The remaining methods are short
 * adapters for surfaces, object construction, layout, curves and audio underrun reporting.
 */
package app.handlers2

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.SurfaceTexture
import android.os.Bundle
import android.os.SystemClock
import android.text.Layout
import android.text.SpannableString
import android.view.Surface
import androidx.lifecycle.c0_2
import app.aead.AesGcmProtoConverter
import app.audio.AudioRenderer
import app.audio.StreamCallback
import app.bytes.ByteSequence
import app.cmac.CmacKeyMaterial
import app.cmac.CmacSettings
import app.collect.FrozenList
import app.collect.ListTransforms
import app.compare.PairCheck
import app.core2.Subscription
import app.core2.SurfaceSupplier
import app.curves.Curve
import app.curves.Curves
import app.dispatch.ElementMapper
import app.filters.PairFilter
import app.functions.Mapper
import app.keys.SparseMerger
import app.kms.AesGcmSettings
import app.kms.EnvelopeKey
import app.kms.EnvelopeProtoConverter
import app.mac.CmacMac
import app.mac.CmacProviders
import app.mac.CmacVariants
import app.media.MessageReceiver
import app.media.TimeUtil
import app.models.Entry
import app.params.KeyParameters
import app.playback.MediaEventListener
import app.predicates.PairCondition
import app.proto.ClickableHelper
import app.proto.CmacKeyProto
import app.proto.GcmFormatProto
import app.proto.TemplateProto
import app.results.ResultHolder
import app.secret.SecretBytes
import app.surface.SurfaceReleaser
import app.tasks.UnderrunTask
import app.text.CaptionData
import app.text.EmphasisSpan
import app.text.RubyTextSpan
import app.text.SpanBundleKeys
import app.text.SpeakerSpan
import app.text.VerticalRunSpan
import app.tracks.TrackSource
import app.transitions.Animation2
import app.transitions.Component
import app.transitions.Container
import com.google.crypto.tink.internal.D_2
import com.google.crypto.tink.internal.I_2
import com.google.crypto.tink.internal.M_2
import com.google.crypto.tink.internal.N_2
import com.google.crypto.tink.internal.P_2
import com.google.crypto.tink.internal.k_2
import com.google.crypto.tink.internal.t_2
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException
import com.google.crypto.tink.shaded.protobuf.q_2
import com.google.firebase.messaging.reporting.MessagingClientEventExtension
import com.google.gson.internal.ObjectConstructor
import com.nimbusds.jose.shaded.gson.internal.ConstructorConstructor
import h8.W0_2
import java.security.GeneralSecurityException
import java.security.Provider
import java.util.Objects
import java.util.concurrent.ConcurrentSkipListMap

/**
 * kind is fixed at construction and read only by apply, construct and invoke; every other override
 * behaves the same for all kinds.
 */
class ValueDispatcher(@JvmField val kind: Int) :
    Mapper,
    com.google.crypto.tink.internal.m,
    Animation2,
    D_2,
    SurfaceSupplier,
    PairCondition,
    PairFilter,
    ObjectConstructor<Any>,
    com.nimbusds.jose.shaded.gson.internal.ObjectConstructor<Any>, I_2, k_2, Curve, MessageReceiver {

    /**
     * Kinds 1, 2, 8 and 14 are short conversions, while every other kind treats input as a caption
     * Bundle, so passing anything else there fails with ClassCastException.
     */
    override fun apply(input: Any?): Any? {
        when (kind) {
            1 -> {
                return FrozenList.copyOf(ListTransforms.transform((input as TrackSource).current().items, ElementMapper(1)))
            }
            2 -> {
                return (input as ResultHolder).value
            }
            8 -> {
                return (input as MessagingClientEventExtension).toByteArray()
            }
            14 -> return input as Entry
            else -> {
                val bundle = input as Bundle
                // text stays a plain CharSequence unless a spans list is present, in which case it
                // is replaced by a SpannableString that receives those spans; a null text skips
                // span restoration entirely.
                var text: CharSequence? = bundle.getCharSequence(CaptionData.KEY_TEXT)

                if (text != null) {
                    val bundledSpans = bundle.getParcelableArrayList<Bundle>(CaptionData.KEY_SPANS)
                    if (bundledSpans != null) {
                        val spannableString = SpannableString.valueOf(text)
                        text = spannableString
                        for (spanBundle in bundledSpans) {
                            val spanStart = spanBundle.getInt(SpanBundleKeys.KEY_START)
                            val spanEnd = spanBundle.getInt(SpanBundleKeys.KEY_END)

                            val spanFlags = spanBundle.getInt(SpanBundleKeys.KEY_FLAGS)
                            // A span bundle without a type gets -1, which matches no branch below,
                            // so that span is skipped rather than failing.
                            val spanType = spanBundle.getInt(SpanBundleKeys.KEY_TYPE, -1)
                            val spanParams = spanBundle.getBundle(SpanBundleKeys.KEY_PARAMS)

                            when (spanType) {
                                1 -> {
                                    // Ruby, emphasis and speaker spans all need their params
                                    // bundle; a missing bundle throws NullPointerException through
                                    // !!, and a missing ruby text or speaker name throws through
                                    // requireNonNull.
                                    val bundledRubySpan = spanParams!!
                                    val rubyText = Objects.requireNonNull(bundledRubySpan.getString(RubyTextSpan.KEY_TEXT))
                                    val position = bundledRubySpan.getInt(RubyTextSpan.KEY_POSITION)
                                    spannableString.setSpan(
                                        RubyTextSpan(
                                            rubyText,
                                            position
                                        ),
                                        spanStart,
                                        spanEnd,
                                        spanFlags
                                    )
                                }
                                2 -> {
                                    val bundledEmphasisSpan = spanParams!!
                                    val markShape = bundledEmphasisSpan.getInt(EmphasisSpan.KEY_MARK_SHAPE)
                                    val markFill = bundledEmphasisSpan.getInt(EmphasisSpan.KEY_MARK_FILL)
                                    val position = bundledEmphasisSpan.getInt(EmphasisSpan.KEY_POSITION)
                                    spannableString.setSpan(
                                        EmphasisSpan(
                                            markShape,
                                            markFill,
                                            position
                                        ),
                                        spanStart,
                                        spanEnd,
                                        spanFlags
                                    )
                                }
                                // Vertical-run spans carry no parameters, so spanParams is not
                                // read for them.
                                3 -> spannableString.setSpan(
                                    VerticalRunSpan(),
                                    spanStart,
                                    spanEnd,
                                    spanFlags
                                )
                                4 -> {
                                    val bundledSpeakerSpan = spanParams!!
                                    val value = Objects.requireNonNull(bundledSpeakerSpan.getString(SpeakerSpan.KEY_NAME))
                                    spannableString.setSpan(SpeakerSpan(value), spanStart, spanEnd, spanFlags)
                                }
                                else -> {}
                            }
                        }
                    }
                }
                val textAlignment = bundle.getSerializable(CaptionData.KEY_TEXT_ALIGNMENT) as Layout.Alignment?
                val multilineAlignment =
                    bundle.getSerializable(CaptionData.KEY_MULTI_ROW_ALIGNMENT) as Layout.Alignment?

                // A bitmap caption carries no text.
                var bitmap = bundle.getParcelable<Bitmap>(CaptionData.KEY_BITMAP)
                // A parcelled Bitmap takes precedence over encoded bytes, and the bytes are only
                // decoded when no Bitmap object is stored.
                if (bitmap != null) {
                    text = null
                } else {
                    val bitmapBytes = bundle.getByteArray(CaptionData.KEY_BITMAP_BYTES)
                    if (bitmapBytes != null) {
                        // BitmapFactory returns null for bytes it cannot decode, and text is still
                        // cleared in that case, so the caption then has neither text nor bitmap.
                        bitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.size)
                        text = null
                    }
                }

                // -3.4028235E38f is -Float.MAX_VALUE; it and Int.MIN_VALUE are the values this
                // method uses for absent float and int fields throughout.
                var line = -3.4028235E38f
                var lineType = Int.MIN_VALUE
                // line and lineType are read only as a pair, so a bundle with a line of 0.5 but no
                // line type keeps line at -Float.MAX_VALUE and lineType at Int.MIN_VALUE.
                if (bundle.containsKey(CaptionData.KEY_LINE)
                    && bundle.containsKey(CaptionData.KEY_LINE_TYPE)
                ) {
                    line = bundle.getFloat(CaptionData.KEY_LINE)
                    lineType = bundle.getInt(CaptionData.KEY_LINE_TYPE)
                }

                val lineAnchor = if (bundle.containsKey(CaptionData.KEY_LINE_ANCHOR)) {
                    bundle.getInt(CaptionData.KEY_LINE_ANCHOR)
                } else {
                    Int.MIN_VALUE
                }
                val position = if (bundle.containsKey(CaptionData.KEY_POSITION)) {
                    bundle.getFloat(CaptionData.KEY_POSITION)
                } else {
                    -3.4028235E38f
                }
                val positionAnchor = if (bundle.containsKey(CaptionData.KEY_POSITION_ANCHOR)) {
                    bundle.getInt(CaptionData.KEY_POSITION_ANCHOR)
                } else {
                    Int.MIN_VALUE
                }
                var textSize = -3.4028235E38f
                var textSizeType = Int.MIN_VALUE
                // Text size and its type follow the same pair rule as line, so one without the
                // other leaves both at their defaults.
                if (bundle.containsKey(CaptionData.KEY_TEXT_SIZE)
                    && bundle.containsKey(CaptionData.KEY_TEXT_SIZE_TYPE)
                ) {
                    textSize = bundle.getFloat(CaptionData.KEY_TEXT_SIZE)
                    textSizeType = bundle.getInt(CaptionData.KEY_TEXT_SIZE_TYPE)
                }
                val size = if (bundle.containsKey(CaptionData.KEY_SIZE)) {
                    bundle.getFloat(CaptionData.KEY_SIZE)
                } else {
                    -3.4028235E38f
                }
                val bitmapHeight = if (bundle.containsKey(CaptionData.KEY_BITMAP_HEIGHT)) {
                    bundle.getFloat(CaptionData.KEY_BITMAP_HEIGHT)
                } else {
                    -3.4028235E38f
                }
                // color stays at -16777216 unless a window color is stored, and hasBackgroundColor
                // records whether one was.
                var color = -16777216
                var hasBackgroundColor = false
                if (bundle.containsKey(CaptionData.KEY_WINDOW_COLOR)) {
                    color = bundle.getInt(CaptionData.KEY_WINDOW_COLOR)
                    hasBackgroundColor = true
                }
                // windowColorSet is true only when the flag is set and a color was present; a true
                // flag with no stored color gives false.
                val windowColorSet = bundle.getBoolean(CaptionData.KEY_WINDOW_COLOR_SET, false) && hasBackgroundColor
                val verticalType = if (bundle.containsKey(CaptionData.KEY_VERTICAL_TYPE)) {
                    bundle.getInt(CaptionData.KEY_VERTICAL_TYPE)
                } else {
                    Int.MIN_VALUE
                }
                // Shear and z-index default to 0 instead of the sentinel values used for the other
                // absent fields.
                val shearDegrees = if (bundle.containsKey(CaptionData.KEY_SHEAR_DEGREES)) {
                    bundle.getFloat(CaptionData.KEY_SHEAR_DEGREES)
                } else {
                    0f
                }
                val zIndex = if (bundle.containsKey(CaptionData.KEY_Z_INDEX)) {
                    bundle.getInt(CaptionData.KEY_Z_INDEX)
                } else {
                    0
                }
                // The constructor takes textSizeType before textSize, the reverse of the order
                // they were read, so any change to the argument list must keep that order.
                return CaptionData(
                    text,
                    textAlignment,
                    multilineAlignment,
                    bitmap,
                    line,
                    lineType,
                    lineAnchor,
                    position,
                    positionAnchor,
                    textSizeType,
                    textSize,
                    size,
                    bitmapHeight,
                    windowColorSet,
                    color,
                    verticalType,
                    shearDegrees,
                    zIndex
                )
            }
        }
    }

    /**
     * Serializes an envelope key: its parameters become proto parameters stored in a new W0_2
     * message, whose bytes become the key value with REMOTE material type, an output prefix taken
     * from the variant and the key's id requirement.
     */
    override fun b(key: SparseMerger): M_2 {
        val envelopeKey = key as EnvelopeKey
        val builder = W0_2.B()
        val protoParams = EnvelopeProtoConverter.toProtoParams(envelopeKey.parameters)
        // d is called on the builder before its message field b is written directly, the same
        // order d below uses for the GCM format builder.
        builder.d()
        W0_2.y(builder.b as W0_2, protoParams)
        return M_2.a(
            "type.googleapis.com/google.crypto.tink.KmsEnvelopeAeadKey",
            (builder.a() as W0_2).e(),
            ClickableHelper.REMOTE,
            EnvelopeProtoConverter.toOutputPrefix(envelopeKey.parameters.variant),
            envelopeKey.idRequirement
        )
    }

    /**
     * The SurfaceTexture is created on texture name 0, sized to the requested resolution and
     * detached from its GL context before the Surface is wrapped around it.
     */
    override fun renderTexture(request: Subscription) {
        val surfaceTexture = SurfaceTexture(0)
        surfaceTexture.setDefaultBufferSize(request.resolution.width, request.resolution.height)
        surfaceTexture.detachFromGLContext()
        val surface = Surface(surfaceTexture)
        // The request receives the surface with a direct executor and a SurfaceReleaser that holds
        // both the surface and its texture.
        request.provideSurface(surface, SparseMerger.directExecutor(), SurfaceReleaser(surface, surfaceTexture))
    }

    /**
     * Kind 9 produces a new ConcurrentSkipListMap; every other kind delegates to
     * ConstructorConstructor.k.
     */
    override fun construct(): Any = when (kind) {
        9 -> ConcurrentSkipListMap<Any, Any>()
        else -> ConstructorConstructor.k()
    }

    /**
     * Builds an AES-GCM key template: settings are validated before any proto is built, the key
     * size goes into a format message whose bytes become the template value, and the output prefix
     * type comes from the variant.
     */
    override fun d(parameters: KeyParameters): N_2 {
        val settings = parameters as AesGcmSettings
        AesGcmProtoConverter.validate(settings)
        val templateBuilder = TemplateProto.builder()
        templateBuilder.setTypeUrl("type.googleapis.com/google.crypto.tink.AesGcmKey")
        val formatBuilder = GcmFormatProto.builder()
        val keySize = settings.keySize
        formatBuilder.d()
        GcmFormatProto.setKeySize(formatBuilder.b as GcmFormatProto, keySize)
        templateBuilder.setValue((formatBuilder.a() as GcmFormatProto).e())
        templateBuilder.setOutputPrefixType(AesGcmProtoConverter.toOutputPrefix(settings.variant))
        return N_2.a(templateBuilder.a() as TemplateProto)
    }

    override fun attachTo(target: Container, viewGroup: Component, animateChange: Boolean) {
        target.add(viewGroup)
    }

    override fun applyCurve(x: Double): Double {
        val points = Curves.points
        return Curves.evaluate(Curves.standard, x)
    }

    /**
     * Kinds 16 to 19 only cast the player; every other kind treats it as a StreamCallback and may
     * report an audio underrun.
     */
    override fun invoke(player: Any?) {
        when (kind) {
            16, 17, 18, 19 -> {
                player as MediaEventListener
            }
            else -> {
                val callback = player as StreamCallback
                val output = callback.owner
                // A report is made only from the owner's current active callback and only when a
                // listener exists; any other callback does nothing.
                if (callback == output.activeCallback && output.listener != null) {
                    val configuration = output.configuration
                    val frameSize = configuration.outputPcmFrameSize
                    // Buffer duration comes from buffer bytes divided by PCM frame size, e.g.
                    // 35280 bytes with 4-byte frames gives 8820 frames, passed to TimeUtil with
                    // the track's sample rate; a frame size of -1 gives -9223372036854775807L
                    // instead.
                    val bufferDurationUs = if (frameSize != -1) {
                        val frames = (configuration.trackConfig.bufferSize / frameSize).toLong()
                        TimeUtil.sampleCountToDurationUs(output.trackWrapper!!.audioTrack.sampleRate, frames)
                    } else {
                        -9223372036854775807L
                    }
                    // Both values come from the elapsedRealtime clock, so
                    // lastFeedElapsedRealtimeMs must be recorded with that same clock for the
                    // difference to be meaningful.
                    val elapsedSinceLastFeedMs = SystemClock.elapsedRealtime() - output.lastFeedElapsedRealtimeMs

                    val listener = output.listener
                    val bufferSize = output.configuration.trackConfig.bufferSize
                    val bufferSizeMs = TimeUtil.usToMs(bufferDurationUs)
                    val eventDispatcher = (listener.renderer as AudioRenderer).eventDispatcher
                    val handler = eventDispatcher.handler
                    // The underrun report is posted to the dispatcher's handler with the buffer
                    // size, its length in ms and the time since the last feed; without a handler
                    // nothing is posted.
                    if (handler != null) {
                        handler.post(UnderrunTask(eventDispatcher, bufferSize, bufferSizeMs, elapsedSinceLastFeedMs))
                    }
                }
            }
        }
    }

    /**
     * A wrong type URL throws IllegalArgumentException before any parsing, while proto errors and
     * argument errors inside the try become GeneralSecurityException; the version check throws
     * GeneralSecurityException directly.
     */
    override fun j(serialization: P_2): SparseMerger {
        val protoSerialization = serialization as M_2
        if (protoSerialization.a != "type.googleapis.com/google.crypto.tink.AesCmacKey") {
            throw IllegalArgumentException("Wrong type URL in call to AesCmacProtoSerialization.parseKey")
        }

        try {
            val keyFormat = CmacKeyProto.parse(protoSerialization.c, q_2.a())

            if (keyFormat.version() != 0) {
                throw GeneralSecurityException("Only version 0 keys are accepted")
            }

            val settingsBuilder = CmacSettings.builder()
            // Key size is taken from the length of the stored key bytes, tag size from the key's
            // params, and the variant from the serialization's output prefix field.
            settingsBuilder.setKeySize(keyFormat.keyValue().size())
            settingsBuilder.setTagSize(keyFormat.params().tagSize())
            settingsBuilder.variant = CmacVariants.fromOutputPrefix(protoSerialization.e)
            val settings = settingsBuilder.build()

            // The builder's b and c fields are set to null first, then filled with the settings,
            // the key bytes passed through ByteSequence.copy and wrapped in SecretBytes, and the
            // id requirement from the serialization.
            val keyBuilder = c0_2()
            keyBuilder.b = null
            keyBuilder.c = null
            keyBuilder.a = settings
            val keyBytes = keyFormat.keyValue().f()
            keyBuilder.b = SecretBytes(ByteSequence.copy(keyBytes))
            keyBuilder.c = protoSerialization.f
            return keyBuilder.b()
        } catch (e: InvalidProtocolBufferException) {
            throw GeneralSecurityException("Parsing AesCmacKey failed")
        } catch (e: IllegalArgumentException) {
            throw GeneralSecurityException("Parsing AesCmacKey failed")
        }
    }

    /**
     * Only 32-byte keys are accepted, so a 16-byte key throws here; the size check runs before the
     * FIPS check, so a size error is reported first.
     */
    override fun k(key: SparseMerger): Any {
        val cmacKey = key as CmacKeyMaterial
        if (cmacKey.parameters.keySize != 32) {
            throw GeneralSecurityException("AesCmacKey size wrong, must be 32 bytes")
        }
        if (!CmacMac.FIPS_COMPATIBILITY.isCompatible()) {
            throw GeneralSecurityException("Cannot use AES-CMAC in FIPS-mode.")
        }
        // The provider-backed MAC is tried first. When no provider is returned, or creating the
        // MAC throws, the built-in CmacMac is used instead, with the same key.
        val provider: Provider? = t_2.n()
        if (provider != null) {
            try {
                return CmacProviders.create(cmacKey, provider)
            } catch (e: GeneralSecurityException) {
                // Fall back to the built-in implementation below.
            }
        }
        return CmacMac(cmacKey)
    }

    /**
     * Both values go to the shared PairCheck instance and its result is cast to Boolean, so a
     * non-Boolean result throws ClassCastException.
     */
    override fun test(t: Any?, u: Any?): Boolean = PairCheck.INSTANCE.invoke(t, u) as Boolean
}
