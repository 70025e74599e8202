/*
 * Bundles many unrelated callbacks into one class: the Id3 frame filter, colour transfer, key
 * conversions for the CMAC template and the ChaCha20-Poly1305 parser, and the extractor, sign-in
 * and Firebase hooks ignore kind, while apply, b and invoke branch on the kind value fixed at
 * construction. Each object is meant to serve as one behaviour, so callers pick a kind that
 * matches the interface they pass it to. The key methods turn typed key objects into serialized
 * Tink protobuf form and back, rebuilding each message through its builder before wrapping it.
 * Nothing is shared between instances.
 */
package app.tasks

import app.aead.ChaChaSecretKey
import app.aead.EaxSecretKey
import app.aead.XChaChaSecretKey
import app.aeadproto.ChaChaProtoConverter
import app.aeadproto.EaxProtoConverter
import app.aeadproto.XChaChaProtoConverter
import app.arch.Converter
import app.bytes.ImmutableBytes
import app.collect.ArrayFrozenList
import app.collect.FrozenList
import app.collect.IterableUtils
import app.color.ColorTransfer
import app.common.ListenerEvent
import app.common.TimeOffsetAdjuster
import app.convert.ResultFactory
import app.crypto.CryptoKey
import app.dispatch.DispatchFunction
import app.drm.SessionHost
import app.drm.SessionRequest
import app.extractor.ExtractorSource
import app.extractor.StreamExtractor
import app.function.ValueMapper
import app.keys.KeyParameters
import app.mac.CmacParameters
import app.macproto.CmacProtoConverter
import app.mapping.ResultMapper
import app.media.ReaderFactory
import app.media.TransportStreamExtractor
import app.metadata.Id3FrameFilter
import app.player.PlayerListener
import app.priority.PriorityCodes
import app.proto.ClickableHelper
import app.proto.CmacKeyFormatProto
import app.proto.CmacParamsProto
import app.proto.EaxKeyProto
import app.proto.FormatSettings
import app.proto.TemplateProto
import app.proto.XChaChaKeyProto
import app.result.Outcome
import app.store.DatabaseFunction
import app.subtitle.SubtitleDefaults
import app.transport.DeliveryContext
import app.wrap.ResultWrapper

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Base64

import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoTimeoutException

import com.google.android.gms.auth.api.identity.AuthorizationClient
import com.google.crypto.tink.internal.D_2
import com.google.crypto.tink.internal.M_2
import com.google.crypto.tink.internal.N_2
import com.google.crypto.tink.internal.P_2
import com.google.crypto.tink.internal.k_2
import com.google.crypto.tink.internal.m
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException
import com.google.firebase.FirebaseCommonRegistrar
import com.google.firebase.platforminfo.LibraryVersionComponent

import io.flutter.plugins.googlesignin.GoogleSignInPlugin

import java.security.GeneralSecurityException
import java.util.ArrayList

/**
 * Dispatches to one of several small callbacks selected by [kind].
 */
class ProtoHelper(@JvmField val kind: Int) : ValueMapper, ExtractorSource, m, k_2, ResultMapper,
    LibraryVersionComponent.VersionExtractor<Any?>, D_2, DatabaseFunction,
    GoogleSignInPlugin.AuthorizationClientFactory, ColorTransfer, Id3FrameFilter, ListenerEvent, Converter {

    /**
     * Accepts COMM and MLLT frames; for major version 2 the three-letter ids COM and MLL.
     */
    override fun matchesFrame(majorVersion: Int, id0: Int, id1: Int, id2: Int, id3: Int): Boolean {
        // For major version 2 the fourth id value is ignored, so only the first three ids decide
        // the match.
        return id0 == 67 && id1 == 79 && id2 == 77 && (id3 == 77 || majorVersion == 2) ||
            id0 == 77 && id1 == 76 && id2 == 76 && (id3 == 84 || majorVersion == 2)
    }

    /**
     * Kinds 0, 5, 6 and 9 produce a result; every other kind returns null and does nothing with
     * the input.
     */
    override fun apply(input: Any?): Any? {
        when (kind) {
            0 -> {
                val task = input as TaskHost
                task.prepare()
                // The task must be prepared before its registry entries are read; each entry is
                // mapped through DispatchFunction(1) and the result is frozen into a list.
                return FrozenList.copyOf(IterableUtils.transform(task.registry.entries, DispatchFunction(1)))
            }
            // Kinds 5 and 6 hand the input to a shared factory or wrapper and cast the result, so
            // a result of another type throws ClassCastException.
            5 -> {
                val factory = ResultFactory.INSTANCE
                return factory.invoke(input) as Outcome
            }
            6 -> {
                val wrapper = ResultWrapper.INSTANCE
                return wrapper.invoke(input) as Outcome
            }
            9 -> {
                // The join keeps only transport contexts that have at least one event, and
                // distinct removes the duplicates that several events for one context would give.
                val cursor: Cursor = (input as SQLiteDatabase).rawQuery(
                    "SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id",
                    arrayOf<String>()
                )
                val list = ArrayList<Any?>()
                try {
                    while (cursor.moveToNext()) {
                        val builder = DeliveryContext.builder()
                        builder.setBackendName(cursor.getString(1))
                        builder.priority = PriorityCodes.fromValue(cursor.getInt(2))
                        val string = cursor.getString(3)
                        // A null extras column stays null rather than becoming an empty array;
                        // non-null text is decoded with the default Base64 flags, and invalid text
                        // throws.
                        builder.extras = if (string == null) null else Base64.decode(string, 0)
                        list.add(builder.build())
                    }
                } finally {
                    // Closing in finally releases the cursor even when decoding or building a
                    // context throws part way through, in which case the partly built list is
                    // discarded.
                    cursor.close()
                }
                return list
            }
            else -> return null
        }
    }

    @Throws(GeneralSecurityException::class)
    override fun b(key: CryptoKey): M_2 {
        // Only kind 2 takes the EAX path; any other kind treats the key as XChaCha20-Poly1305, so
        // a key of the wrong class throws ClassCastException.
        when (kind) {
            2 -> {
                val eaxKey = key as EaxSecretKey
                val builder = EaxKeyProto.newBuilder()
                val params = EaxProtoConverter.toProtoParams(eaxKey.parameters)
                builder.d()
                EaxKeyProto.setParams(builder.b as EaxKeyProto, params)
                // The key bytes are copied out into a plain array, and that array is wrapped as
                // the proto key value.
                val bs = (eaxKey.keyBytes.value as ImmutableBytes).toByteArray()
                val keyValue = com.google.crypto.tink.shaded.protobuf.j_2.c(0, bs.size, bs)
                builder.d()
                EaxKeyProto.setKeyValue(builder.b as EaxKeyProto, keyValue)
                return M_2.a(
                    "type.googleapis.com/google.crypto.tink.AesEaxKey", (builder.a() as EaxKeyProto).e(),
                    ClickableHelper.SYMMETRIC, EaxProtoConverter.toOutputPrefix(eaxKey.parameters.variant),
                    eaxKey.idRequirement
                )
            }
            else -> {
                // XChaCha20-Poly1305 has no parameters message here, so only the key value is set
                // before serializing.
                val xChaChaKey = key as XChaChaSecretKey
                val builder = XChaChaKeyProto.newBuilder()
                val bs = (xChaChaKey.keyBytes.value as ImmutableBytes).toByteArray()
                val keyValue = com.google.crypto.tink.shaded.protobuf.j_2.c(0, bs.size, bs)
                builder.d()
                XChaChaKeyProto.setKeyValue(builder.b as XChaChaKeyProto, keyValue)
                return M_2.a(
                    "type.googleapis.com/google.crypto.tink.XChaCha20Poly1305Key",
                    (builder.a() as XChaChaKeyProto).e(), ClickableHelper.SYMMETRIC,
                    XChaChaProtoConverter.toOutputPrefix(xChaChaKey.parameters.variant), xChaChaKey.idRequirement
                )
            }
        }
    }

    override fun create(context: Context): AuthorizationClient {
        return GoogleSignInPlugin.a(context)
    }

    @Throws(GeneralSecurityException::class)
    override fun d(parameters: KeyParameters): N_2 {
        val cmacParameters = parameters as CmacParameters
        val templateBuilder = TemplateProto.newBuilder()
        templateBuilder.setTypeUrl("type.googleapis.com/google.crypto.tink.AesCmacKey")
        val formatBuilder = CmacKeyFormatProto.newBuilder()
        val paramsBuilder = CmacParamsProto.newBuilder()
        val tagSize = cmacParameters.tagSize
        paramsBuilder.d()
        // The tag size goes into the inner params message, which is finished before it is set on
        // the key format.
        CmacParamsProto.setTagSize(paramsBuilder.b as CmacParamsProto, tagSize)
        val params = paramsBuilder.a() as CmacParamsProto
        formatBuilder.d()
        CmacKeyFormatProto.setParams(formatBuilder.b as CmacKeyFormatProto, params)
        val keySize = cmacParameters.keySize
        formatBuilder.d()
        CmacKeyFormatProto.setKeySize(formatBuilder.b as CmacKeyFormatProto, keySize)
        // The template value is the serialized key format, holding both the params and the key
        // size, while the variant decides the output prefix type.
        templateBuilder.setValue((formatBuilder.a() as CmacKeyFormatProto).e())
        templateBuilder.setOutputPrefixType(CmacProtoConverter.toOutputPrefix(cmacParameters.variant))
        return N_2.a(templateBuilder.a() as TemplateProto)
    }

    override fun extract(o: Any?): String {
        return FirebaseCommonRegistrar.d(o as Context)
    }

    /**
     * Ignores kind and always returns exactly one transport stream extractor, built with a zero
     * time offset and a reader factory that has no formats.
     */
    override fun newExtractors(): Array<StreamExtractor> {
        val adjuster = TimeOffsetAdjuster(0L)
        val emptyIterator = FrozenList.EMPTY_ITERATOR
        val noFormats = ArrayFrozenList.EMPTY
        val readerFactory = ReaderFactory(0, noFormats)
        val parserFactory = SubtitleDefaults.PARSER_FACTORY
        return arrayOf<StreamExtractor>(TransportStreamExtractor(1, 1, parserFactory, adjuster, readerFactory))
    }

    /**
     * sRGB-style encoding curve applied to the magnitude, keeping the sign of the input.
     */
    override fun transfer(value: Double): Double {
        var magnitude: Double
        if (value < 0.0) {
            magnitude = -value
        } else {
            magnitude = value
        }
        val scale: Double
        // Values at or above this threshold follow the power curve; smaller ones use the linear
        // segment, so 0.001 becomes 0.001 / 0.07739938 ≈ 0.0129.
        if (magnitude >= 0.0031308049535603718) {
            magnitude = Math.pow(magnitude, 0.4166666666666667) - 0.05213270142180095
            scale = 0.9478672985781991
        } else {
            scale = 0.07739938080495357
        }
        // The curve works on the magnitude and the sign is restored here, so -0.001 maps to about
        // -0.0129 and zero keeps its sign.
        return Math.copySign(magnitude / scale, value)
    }

    override fun invoke(o: Any?) {
        when (kind) {
            // Kind 13 reports a timed-out player release to the listener as an error instead of
            // returning silently.
            13 -> {
                val listener = o as PlayerListener
                val e = ExoTimeoutException("Player release timed out.")
                listener.onPlayerError(ExoPlaybackException(2, e, 1003))
                return
            }
            // These events have no work to do.
            14 -> return
            15 -> return
            16 -> return
            17 -> return
            else -> {
                // Any kind not listed above treats the input as a session request.
                val request = o as SessionRequest
                val manager = request.owner
                // A request that is no longer the owner's active one is ignored, so late callbacks
                // from replaced requests signal nothing.
                if (request == manager.activeRequest) {
                    val holder = manager.callbackHolder
                    // The session is signalled only when a callback holder exists, the manager is
                    // active and the host has a session; otherwise nothing happens.
                    if (holder != null && manager.isActive) {
                        val session = (holder.target as SessionHost).session
                        if (session != null) {
                            session.signal()
                        }
                    }
                }
                return
            }
        }
    }

    @Throws(GeneralSecurityException::class)
    override fun j(serialization: P_2): CryptoKey {
        val protoSerialization = serialization as M_2
        // A mismatched type URL throws IllegalArgumentException, not GeneralSecurityException, so
        // callers catching only the latter will not catch it.
        if (protoSerialization.a != "type.googleapis.com/google.crypto.tink.ChaCha20Poly1305Key") {
            throw IllegalArgumentException("Wrong type URL in call to ChaCha20Poly1305ProtoSerialization.parseKey")
        }
        try {
            val keyProto = FormatSettings.parseFrom(
                protoSerialization.c, com.google.crypto.tink.shaded.protobuf.q_2.a()
            )
            // Only key version 0 is accepted; any other version is rejected before the key bytes
            // are read.
            if (keyProto.keyVersion() != 0) {
                throw GeneralSecurityException("Only version 0 keys are accepted")
            }
            // The variant comes from the serialization's output prefix type, and the id
            // requirement is passed through unchanged to the created key.
            val variant = ChaChaProtoConverter.toVariant(protoSerialization.e)
            val bs = keyProto.keyValue().f()
            return ChaChaSecretKey.create(variant, SecretData(ImmutableBytes.copyFrom(bs)), protoSerialization.f)
        } catch (e: InvalidProtocolBufferException) {
            throw GeneralSecurityException("Parsing ChaCha20Poly1305Key failed")
        }
    }
}
