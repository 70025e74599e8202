/*
 * Bundles many unrelated callbacks in one object: an int mode fixed at construction selects
 * branches in apply, construct, invoke and k, while the remaining methods ignore it. The crypto
 * methods convert between Tink key objects, protobuf key messages and serializations, and turn
 * keys into cipher objects after checking their parameters. The other methods rank codecs, map
 * records and cursors, react to video decoder and renderer events and forward log output. Each
 * branch casts its argument to the type it expects, so a mode paired with a mismatched argument
 * throws ClassCastException.
 */
package app.handlers;

import app.aead.GcmKey;
import app.aead.GcmParameters;
import app.aead.GcmParametersBuilder;
import app.aead.SaltedKey;

import app.aeadimpl.GcmVariants;
import app.aeadimpl.PrefixedAead;
import app.aeadimpl.SaltedAead;

import app.aessiv.SivParameters;

import app.aessivserial.SivProtoMappings;

import app.builders.GcmKeyBuilder;

import app.bytes.ByteSequence;

import app.camera.capture.RendererRef;

import app.cipher.GcmCipher;

import app.codec.CodecInfo;
import app.codec.CodecScorer;

import app.common.SparseMerger;

import app.consumers.ListenerEvent;

import app.core2.Palette;
import app.core2.Palettes;

import app.crypto.CipherPrimitive;
import app.crypto.KeyParameters;

import app.dispatch.EventDispatcher;

import app.effects.SurfaceEffect;

import app.events.ModeEvent;

import app.functions.Mapper;

import app.listeners.SuccessListener;

import app.mac.MacKey;
import app.mac.MacParameters;

import app.macserial.HmacProtoMappings;

import app.media.MessageReceiver;

import app.models.DataRecord;

import app.player.BaseRenderer;

import app.policy.AlgorithmPolicy;

import app.proto.AesGcmKeyProto;
import app.proto.AesSivKeyFormatProto;
import app.proto.HashTypeProto;
import app.proto.HmacKeyProto;
import app.proto.HmacParamsProto;
import app.proto.KeyMaterialKind;
import app.proto.KeyTemplateBuilder;
import app.proto.KeyTemplateProto;
import app.proto.OutputPrefixTypeProto;

import app.tasks.DelegateRunnable;
import app.tasks.SecretKeyHolder;

import app.transform.Transformer;

import app.video.DecoderReleaseEvent;
import app.video.OwnerEvent;
import app.video.VideoDecoder;
import app.video.VideoRenderer;

import android.database.Cursor;
import android.os.Build;
import android.os.Handler;

import com.google.crypto.tink.internal.D_2;
import com.google.crypto.tink.internal.I_2;
import com.google.crypto.tink.internal.M_2;
import com.google.crypto.tink.internal.N_2;
import com.google.crypto.tink.internal.P_2;
import com.google.crypto.tink.internal.k_2;
import com.google.crypto.tink.internal.m;
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;
import com.google.crypto.tink.shaded.protobuf.q_2;
import com.google.crypto.tink.shaded.protobuf.y_2;
import com.google.gson.internal.ObjectConstructor;
import com.microsoft.identity.common.logging.Logger;
import com.nimbusds.jose.shaded.gson.internal.ConstructorConstructor;

import java.security.GeneralSecurityException;
import java.util.List;
import java.util.TreeSet;

import me.didit.sdk.core.network.ApiClient;

import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Callback whose behaviour is selected by {@code mode}.
 */
public final class MultiModeCallback implements Mapper, CodecScorer, Transformer, I_2, k_2, D_2, ObjectConstructor,
        com.nimbusds.jose.shaded.gson.internal.ObjectConstructor, m, ListenerEvent, HttpLoggingInterceptor.Logger, SuccessListener, MessageReceiver {

    /**
     * Fixed at construction; only apply, construct, invoke and k read it, and each falls to its
     * default branch for unlisted values.
     */
    public final int mode;
    

    public MultiModeCallback(int mode) {
        this.mode = mode;
    }

    /**
     * Ignores the mode and only logs an info line; the argument is cast to Void, so a non-null
     * object of another type throws ClassCastException.
     */
    @Override
    public void onLegacyFido2Result(Object requestCode) {
        Void result = (Void) requestCode;
        int loggerState = Logger.a;
        com.microsoft.identity.common.java.logging.Logger.info("WebViewAuthorizationFragment:onCreate", "Legacy FIDO2 API result received.");
    }

    @Override
    public Object apply(Object newData) {
        // Mode 2 returns null whatever list is passed; mode 11 gives true only when the cursor has
        // at least one row, so an empty cursor yields false; every other mode returns the record's
        // payload.
        switch (mode) {
            case 2:
                {
                    List list = (List) newData;
                    Palette palette = Palettes.DEFAULT;
                    return null;
                }
            case 11:
                return ((Cursor) newData).getCount() > 0;
            default:
                return ((DataRecord) newData).payload;
        }
    }

    /**
     * Turns an HMAC key into a serialization: tag size and hash type go into a params message,
     * which is finished before it is set on the key message together with the key bytes.
     */
    @Override
    public M_2 b(SparseMerger format) throws GeneralSecurityException {
        MacKey macKey = (MacKey) format;
        y_2 keyBuilder = HmacKeyProto.newBuilder();
        MacParameters parameters = macKey.parameters;
        y_2 paramsBuilder = HmacParamsProto.newBuilder();
        int tagSize = parameters.tagSizeBytes;
        paramsBuilder.d();
        HmacParamsProto.setTagSize((HmacParamsProto) paramsBuilder.b, tagSize);
        HashTypeProto hashType = (HashTypeProto) HmacProtoMappings.HASH_TYPE.toProto(parameters.hashType);
        paramsBuilder.d();
        HmacParamsProto.setHash((HmacParamsProto) paramsBuilder.b, hashType);
        HmacParamsProto params = (HmacParamsProto) paramsBuilder.a();
        keyBuilder.d();
        HmacKeyProto.setParams((HmacKeyProto) keyBuilder.b, params);
        byte[] keyBytes = ((ByteSequence) macKey.keyBytes.bytes).toByteArray();
        // Passes the whole key array, from offset 0 for its full length.
        com.google.crypto.tink.shaded.protobuf.i_2 keyValue = com.google.crypto.tink.shaded.protobuf.j_2.c(0, keyBytes.length, keyBytes);
        keyBuilder.d();
        HmacKeyProto.setKeyValue((HmacKeyProto) keyBuilder.b, keyValue);
        // The result carries the HMAC type URL, the serialized key message, the symmetric material
        // kind, the prefix type mapped from the variant and the key's id requirement.
        return M_2.a("type.googleapis.com/google.crypto.tink.HmacKey", ((HmacKeyProto) keyBuilder.a()).e(), KeyMaterialKind.SYMMETRIC,
                (OutputPrefixTypeProto) HmacProtoMappings.OUTPUT_PREFIX.toProto(macKey.parameters.variant), macKey.idRequirement);
    }

    /**
     * Names starting with OMX.google or c2.android rank 1, the MTK raw audio decoder ranks -1 only
     * below API 26, and all others rank 0; that MTK name gives -1 on API 25 but 0 on API 26, and
     * matching is case-sensitive.
     */
    @Override
    public int rankCodec(Object codec) {
        String str = ((CodecInfo) codec).name;
        if (str.startsWith("OMX.google") || str.startsWith("c2.android")) {
            return 1;
        }
        return (Build.VERSION.SDK_INT >= 26 || !str.equals("OMX.MTK.AUDIO.DECODER.RAW")) ? 0 : -1;
    }

    /**
     * Mode 8 yields a new empty TreeSet with natural ordering; every other mode defers to
     * ConstructorConstructor.o.
     */
    @Override
    public Object construct() {
        switch (mode) {
            case 8:
                return new TreeSet();
            default:
                return ConstructorConstructor.o();
        }
    }

    /**
     * Builds an AES-SIV key template from the type URL, a key format message holding only the key
     * size, and the output prefix type mapped from the variant.
     */
    @Override
    public N_2 d(KeyParameters format) throws GeneralSecurityException {
        SivParameters parameters = (SivParameters) format;
        KeyTemplateBuilder templateBuilder = KeyTemplateProto.newBuilder();
        templateBuilder.setTypeUrl("type.googleapis.com/google.crypto.tink.AesSivKey");
        y_2 formatBuilder = AesSivKeyFormatProto.newBuilder();
        int keySize = parameters.keySizeBytes;
        formatBuilder.d();
        AesSivKeyFormatProto.setKeySize((AesSivKeyFormatProto) formatBuilder.b, keySize);
        templateBuilder.setValue(((AesSivKeyFormatProto) formatBuilder.a()).e());
        templateBuilder.setOutputPrefixType(SivProtoMappings.toOutputPrefixType(parameters.variant));
        return N_2.a((KeyTemplateProto) templateBuilder.a());
    }

    /**
     * Modes 14 and 15 do nothing, mode 16 handles a decoder release, and every other mode treats
     * the argument as an owner event.
     */
    @Override
    public void invoke(Object obj) {
        switch (mode) {
            case 14:
                return;
            case 15:
                return;
            case 16:
                {
                    DecoderReleaseEvent event = (DecoderReleaseEvent) obj;
                    // The shared counter drops on every release, before the renderer is checked
                    // and whether or not one is attached.
                    VideoDecoder.activeCount.getAndDecrement();
                    RendererRef rendererRef = event.owner.rendererRef;
                    if (rendererRef != null) {
                        int decoderId = event.decoder.id;
                        ModeEvent modeEvent = new ModeEvent(13);
                        EventDispatcher dispatcher = ((VideoRenderer) rendererRef.renderer).eventDispatcher;
                        Handler handler = dispatcher.handler;
                        // With no handler the event is dropped; otherwise the dispatcher and the
                        // event are posted together as a DelegateRunnable to run on the handler's
                        // thread.
                        if (handler != null) {
                            handler.post(new DelegateRunnable(dispatcher, modeEvent));
                        }
                    }
                    return;
                }
            default:
                {
                    RendererRef rendererRef = ((OwnerEvent) obj).owner.rendererRef;
                    if (rendererRef != null) {
                        BaseRenderer renderer = (VideoRenderer) rendererRef.renderer;
                        SurfaceEffect effect;
                        // The effect is read under the renderer's lock, which is released before
                        // the effect's lock is taken, so this code never holds both at once.
                        synchronized (renderer.lock) {
                            effect = renderer.surfaceEffect;
                        }
                        if (effect != null) {
                            // Waits until no other thread holds the effect's lock.
                            synchronized (effect.lock) {
                            }
                        }
                    }
                    return;
                }
        }
    }

    /**
     * Parses an AES-GCM key serialization; a wrong type URL throws IllegalArgumentException, while
     * a nonzero version or unparseable bytes throw GeneralSecurityException, the latter without
     * the parser's exception as cause.
     */
    @Override
    public SparseMerger j(P_2 serializedKey) throws GeneralSecurityException {
        M_2 serialization = (M_2) serializedKey;
        if (!serialization.a.equals("type.googleapis.com/google.crypto.tink.AesGcmKey")) {
            throw new IllegalArgumentException("Wrong type URL in call to AesGcmProtoSerialization.parseKey");
        }
        try {
            AesGcmKeyProto keyProto = AesGcmKeyProto.parseFrom(serialization.c, q_2.a());
            if (keyProto.getVersion() != 0) {
                throw new GeneralSecurityException("Only version 0 keys are accepted");
            }
            GcmParametersBuilder parametersBuilder = GcmParameters.builder();
            // Key size is the length of the stored key value, so 32 bytes give key size 32; IV and
            // tag sizes take the builder's defaults.
            parametersBuilder.setKeySize(keyProto.getKeyValue().size());
            parametersBuilder.setDefaultIvSize();
            parametersBuilder.setDefaultTagSize();
            parametersBuilder.variant = GcmVariants.fromOutputPrefixType(serialization.e);
            GcmParameters parameters = parametersBuilder.build();
            GcmKeyBuilder keyBuilder = new GcmKeyBuilder();
            keyBuilder.keyBytes = null;
            keyBuilder.idRequirement = null;
            keyBuilder.parameters = parameters;
            byte[] keyValue = keyProto.getKeyValue().f();
            keyBuilder.keyBytes = new SecretKeyHolder(ByteSequence.copyOf(keyValue));
            keyBuilder.idRequirement = serialization.f;
            return keyBuilder.build();
        } catch (InvalidProtocolBufferException e) {
            throw new GeneralSecurityException("Parsing AesGcmKey failed");
        }
    }

    /**
     * Mode 3 wraps a primitive with an output prefix, mode 4 builds a GcmCipher and every other
     * mode builds a SaltedAead.
     */
    @Override
    public Object k(SparseMerger format1) throws GeneralSecurityException {
        switch (mode) {
            case 3:
                {
                    M_2 serialization = ((com.google.crypto.tink.internal.q_2) format1).e;
                    com.google.crypto.tink.internal.q_2.O(serialization);
                    Integer idRequirement = serialization.f;
                    // Passes CipherPrimitive.class with the type URL, then the serialized bytes,
                    // through i_2.d, and the result must be a CipherPrimitive.
                    CipherPrimitive primitive = (CipherPrimitive) com.google.crypto.tink.internal.i_2.d.a(CipherPrimitive.class, serialization.a).a(serialization.c);
                    OutputPrefixTypeProto prefixType = serialization.e;
                    byte[] prefix;
                    // RAW takes z_2.a without the id requirement, LEGACY and CRUNCHY share z_2.a
                    // with it, TINK uses z_2.b with it, and any other type throws with its name.
                    switch (prefixType) {
                        case RAW:
                            prefix = com.google.crypto.tink.internal.z_2.a.b();
                            break;
                        case LEGACY:
                        case CRUNCHY:
                            prefix = com.google.crypto.tink.internal.z_2.a(idRequirement).b();
                            break;
                        case TINK:
                            prefix = com.google.crypto.tink.internal.z_2.b(idRequirement).b();
                            break;
                        default:
                            throw new GeneralSecurityException("unknown output prefix type " + prefixType);
                    }
                    return new PrefixedAead(primitive, prefix);
                }
            case 4:
                {
                    GcmKey gcmKey = (GcmKey) format1;
                    AlgorithmPolicy policy = GcmCipher.POLICY;
                    GcmParameters parameters = gcmKey.parameters;
                    // Only a 12-byte IV and a 16-byte tag pass; a 16-byte IV fails with "Expected
                    // IV Size 12, got 16" before any cipher is built.
                    if (parameters.ivSizeBytes != 12) {
                        throw new GeneralSecurityException("Expected IV Size 12, got " + parameters.ivSizeBytes);
                    }
                    if (parameters.tagSizeBytes != 16) {
                        throw new GeneralSecurityException("Expected tag Size 16, got " + parameters.tagSizeBytes);
                    }
                    return new GcmCipher(((ByteSequence) gcmKey.keyBytes.bytes).toByteArray(), gcmKey.outputPrefix);
                }
            default:
                {
                    SaltedKey saltedKey = (SaltedKey) format1;
                    int saltSize = saltedKey.parameters.saltSizeBytes;
                    // Salt size must lie between 8 and 12 bytes inclusive, so 7 or 13 throw while
                    // 8 and 12 pass.
                    if (saltSize < 8 || saltSize > 12) {
                        throw new GeneralSecurityException("invalid salt size");
                    }
                    return new SaltedAead(((ByteSequence) saltedKey.keyBytes.bytes).toByteArray(), saltedKey.outputPrefix, saltedKey.parameters.saltSizeBytes);
                }
        }
    }

    /**
     * Passes each HTTP log message unchanged to ApiClient.a.
     */
    @Override
    public void log(String message) {
        ApiClient.a(message);
    }
}
