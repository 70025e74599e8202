/*
 * Groups unrelated callback implementations in one class. The final int type, fixed at
 * construction, picks the branch inside invoke, j and k; every other method ignores it and either
 * delegates to a static helper or builds a value directly. The crypto methods convert between key
 * templates or key serializations and parameter or key objects, and turn AES-EAX and ChaCha keys
 * into AEAD primitives. The rest supply extractor factories, an ArrayList constructor, an sRGB
 * transfer curve and player-event handling.
 */
package app.dispatch;

import android.content.Context;

import app.auth.IdTokenCredential;
import app.auth.data.CredentialBundle;
import app.camera.capture.EaxParametersBuilder;
import app.color.TransferFunction;
import app.common.SparseMerger;
import app.crypto.aead.AesEaxKey;
import app.crypto.aead.AesEaxParameters;
import app.crypto.aead.ChaChaKey;
import app.crypto.aead.KmsEnvelopeParameters;
import app.crypto.aead.KmsEnvelopeSerialization;
import app.crypto.aead.XChaChaKey;
import app.crypto.aead.XChaChaVariant;
import app.crypto.aead.internal.AesEaxSerialization;
import app.crypto.aead.internal.ChaChaJceAead;
import app.crypto.aead.internal.XChaChaSerialization;
import app.crypto.builders.AesCmacParamsBuilder;
import app.crypto.core.CryptoParameters;
import app.crypto.mac.AesCmacParams;
import app.crypto.mac.serialization.AesCmacSerialization;
import app.crypto.proto.AesCmacKeyFormatMessage;
import app.crypto.proto.AesEaxKeyMessage;
import app.crypto.proto.KeyTemplateMessage;
import app.crypto.proto.KeyTemplateMessageBuilder;
import app.crypto.proto.XChaChaKeyMessage;
import app.crypto.secret.SecretKeyBytes;
import app.crypto.subtle.AesEaxJceAead;
import app.crypto.subtle.ChaChaFallbackAead;
import app.crypto.util.KeyBytes;
import app.events.MessageReceiver;
import app.input.AesEaxKeyBuilder;
import app.media.extractor.ExtractorProvider;
import app.media.extractor.MediaExtractor;
import app.media.formats.FormatExtractor;
import app.metadata.Id3FrameFilter;
import app.player.PlaybackEngine;
import app.player.RendererEntry;
import app.player.events.PlayerEventListener;
import app.state.StateApplier;
import app.state.StateEntry;
import app.state.StateHolder;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;
import com.google.firebase.FirebaseCommonRegistrar;
import com.google.firebase.messaging.FcmBroadcastProcessor;
import com.google.firebase.platforminfo.LibraryVersionComponent;
import com.google.gson.internal.ObjectConstructor;

import io.flutter.plugins.googlesignin.GoogleSignInPlugin;

import java.security.GeneralSecurityException;
import java.util.ArrayList;

import javax.crypto.Cipher;

public final class SerializationAdapter implements ExtractorProvider, com.google.crypto.tink.internal.I_2,
        com.google.crypto.tink.internal.D_2, StateApplier, com.google.crypto.tink.internal.k_2,
        LibraryVersionComponent.VersionExtractor, Continuation, ObjectConstructor,
        com.it_nomads.fluttersecurestorage.ciphers.i_2, com.google.crypto.tink.internal.B_2, Id3FrameFilter,
        GoogleSignInPlugin.GoogleIdCredentialConverter, TransferFunction, MessageReceiver {
    /**
     * Selects the branch in invoke (16, 17, 18 or other), j (6 or other) and k (2 or other); any
     * value not listed takes the default branch of each switch.
     */
    public final int type;

    public SerializationAdapter(int i) {
        this.type = i;
    }

    /**
     * Rejects every combination of the five arguments, whatever their values.
     */
    @Override
    public final boolean accepts(int i, int i2, int i3, int i4, int i5) {
        return false;
    }

    /**
     * Each call yields a fresh, empty ArrayList, so callers never share the returned list.
     */
    @Override
    public final Object construct() {
        return new ArrayList();
    }

    @Override
    public final IdTokenCredential createFrom(CredentialBundle account) {
        return GoogleSignInPlugin.c(account);
    }

    /**
     * Writes KMS envelope parameters as a key template. The template gets the fixed
     * KmsEnvelopeAeadKey type URL, the key format from toKeyFormat as its value, and an output
     * prefix type mapped from the parameters' variant; any other parameters class fails the cast
     * with ClassCastException.
     */
    @Override
    public final com.google.crypto.tink.internal.N_2 d(CryptoParameters parameters) throws GeneralSecurityException {
        KmsEnvelopeParameters key = (KmsEnvelopeParameters) parameters;
        KeyTemplateMessageBuilder builder = KeyTemplateMessage.newBuilder();
        builder.setTypeUrl("type.googleapis.com/google.crypto.tink.KmsEnvelopeAeadKey");
        builder.setValue(KmsEnvelopeSerialization.toKeyFormat(key).e());
        builder.setOutputPrefixType(KmsEnvelopeSerialization.toOutputPrefixType(key.variant));
        return com.google.crypto.tink.internal.N_2.a((KeyTemplateMessage) builder.a());
    }

    /**
     * Reads AES-CMAC parameters and accepts only the AesCmacKey type URL, throwing
     * IllegalArgumentException rather than GeneralSecurityException on a mismatch. Key size comes
     * from the parsed format, tag size from its nested params, and the variant from the template's
     * output prefix type.
     */
    @Override
    public final CryptoParameters e(com.google.crypto.tink.internal.N_2 serialization) throws GeneralSecurityException {
        KeyTemplateMessage template = serialization.b;
        if (!template.getTypeUrl().equals("type.googleapis.com/google.crypto.tink.AesCmacKey")) {
            throw new IllegalArgumentException("Wrong type URL in call to AesCmacProtoSerialization.parseParameters: " + template.getTypeUrl());
        }
        AesCmacKeyFormatMessage format;
        try {
            format = AesCmacKeyFormatMessage.parseFrom(template.getValue(), com.google.crypto.tink.shaded.protobuf.q_2.a());
        } catch (InvalidProtocolBufferException e) {
            throw new GeneralSecurityException("Parsing AesCmacParameters failed: ", e);
        }
        AesCmacParamsBuilder builder = AesCmacParams.builder();
        builder.setKeySize(format.getKeySize());
        builder.setTagSize(format.getParams().getTagSize());
        builder.variant = AesCmacSerialization.toVariant(template.getOutputPrefixType());
        return builder.build();
    }

    /**
     * Expects a Context; the returned string is whatever the registrar helper derives from it.
     */
    @Override
    public final String extract(Object obj) {
        return FirebaseCommonRegistrar.a((Context) obj);
    }

    /**
     * A new one-element array is built on each call.
     */
    @Override
    public final MediaExtractor[] getFactories() {
        return new MediaExtractor[]{new FormatExtractor()};
    }

    /**
     * The boolean flag is ignored; the entry is applied to the holder as is.
     */
    @Override
    public final void applyTo(StateHolder holder, StateEntry entry, boolean z) {
        holder.apply(entry);
    }

    /** sRGB to linear transfer, applied to the magnitude and keeping the sign of the input. */
    @Override
    public final double apply(double d) {
        // The curve works on the magnitude, and copySign restores the sign. Example: d = -0.5
        // gives abs 0.5, which is at or above 0.04045, so the power branch yields about 0.214 and
        // the result is about -0.214; d = 0.02 takes the linear branch, giving about 0.00155.
        double abs;
        if (d < 0.0) {
            abs = -d;
        } else {
            abs = d;
        }
        return Math.copySign(abs >= 0.04045 ? Math.pow(0.9478672985781991 * abs + 0.05213270142180095, 2.4)
                : abs * 0.07739938080495357, d);
    }

    /**
     * Types 16, 17 and 18 only cast the argument to a listener and call getClass, so a null or
     * wrongly typed argument throws and nothing else happens. Every other type treats the argument
     * as a renderer entry and sets currentSignaled on its owning engine only when that entry
     * equals the engine's current one.
     */
    @Override
    public final void invoke(Object obj) {
        switch (this.type) {
            case 16:
                ((PlayerEventListener) obj).getClass();
                break;
            case 17:
                ((PlayerEventListener) obj).getClass();
                break;
            case 18:
                ((PlayerEventListener) obj).getClass();
                break;
            default:
                RendererEntry entry = (RendererEntry) obj;
                PlaybackEngine engine = entry.owner;
                if (entry.equals(engine.current)) {
                    engine.currentSignaled = true;
                }
                break;
        }
    }

    /**
     * Parses a key serialization into a key object: type 6 reads AES-EAX keys, and every other
     * type reads XChaCha20-Poly1305 keys. In both branches a wrong type URL throws
     * IllegalArgumentException, while a non-zero version or a malformed proto throws
     * GeneralSecurityException.
     */
    @Override
    public final SparseMerger j(com.google.crypto.tink.internal.P_2 serialization) throws GeneralSecurityException {
        int kind = this.type;
        com.google.crypto.tink.internal.M_2 keySerialization = (com.google.crypto.tink.internal.M_2) serialization;
        switch (kind) {
            case 6:
                if (!keySerialization.a.equals("type.googleapis.com/google.crypto.tink.AesEaxKey")) {
                    throw new IllegalArgumentException("Wrong type URL in call to AesEaxProtoSerialization.parseKey");
                }
                try {
                    AesEaxKeyMessage keyMessage = AesEaxKeyMessage.parseFrom(keySerialization.c, com.google.crypto.tink.shaded.protobuf.q_2.a());
                    if (keyMessage.getVersion() != 0) {
                        throw new GeneralSecurityException("Only version 0 keys are accepted");
                    }
                    EaxParametersBuilder parametersBuilder = AesEaxParameters.builder();
                    // Key size is the length of the stored key bytes, e.g. a 32-byte key value
                    // gives key size 32; the tag size stays at the builder's default.
                    parametersBuilder.setKeySize(keyMessage.getKeyValue().size());
                    parametersBuilder.setIvSize(keyMessage.getParams().getIvSize());
                    parametersBuilder.useDefaultTagSize();
                    parametersBuilder.variant = AesEaxSerialization.toVariant(keySerialization.e);
                    AesEaxParameters parameters = parametersBuilder.build();
                    AesEaxKeyBuilder keyBuilder = new AesEaxKeyBuilder();
                    // Both fields are cleared first and then filled from this message, so build
                    // only sees values from the current call.
                    keyBuilder.keyBytes = null;
                    keyBuilder.idRequirement = null;
                    keyBuilder.parameters = parameters;
                    byte[] keyValue = keyMessage.getKeyValue().f();
                    keyBuilder.keyBytes = new SecretKeyBytes(KeyBytes.copyFrom(keyValue));
                    keyBuilder.idRequirement = keySerialization.f;
                    return keyBuilder.build();
                } catch (InvalidProtocolBufferException e) {
                    throw new GeneralSecurityException("Parsing AesEaxKey failed");
                }
            default:
                if (!keySerialization.a.equals("type.googleapis.com/google.crypto.tink.XChaCha20Poly1305Key")) {
                    throw new IllegalArgumentException("Wrong type URL in call to XChaCha20Poly1305ProtoSerialization.parseKey");
                }
                try {
                    XChaChaKeyMessage keyMessage = XChaChaKeyMessage.parseFrom(keySerialization.c, com.google.crypto.tink.shaded.protobuf.q_2.a());
                    if (keyMessage.getVersion() != 0) {
                        throw new GeneralSecurityException("Only version 0 keys are accepted");
                    }
                    // The variant comes from field e of the serialization, as in the AES-EAX
                    // branch, while the key bytes come from the parsed message and the id
                    // requirement from field f.
                    XChaChaVariant variant = XChaChaSerialization.toVariant(keySerialization.e);
                    byte[] keyValue = keyMessage.getKeyValue().f();
                    return XChaChaKey.create(variant, new SecretKeyBytes(KeyBytes.copyFrom(keyValue)), keySerialization.f);
                } catch (InvalidProtocolBufferException e) {
                    throw new GeneralSecurityException("Parsing XChaCha20Poly1305Key failed");
                }
        }
    }

    /**
     * Builds an AEAD primitive from a key: type 2 handles AES-EAX keys, any other type handles
     * ChaCha keys, and the key's output prefix is passed to the primitive in both cases.
     */
    @Override
    public final Object k(SparseMerger key) throws GeneralSecurityException {
        switch (this.type) {
            case 2: {
                AesEaxKey eaxKey = (AesEaxKey) key;
                // AES-EAX is refused when the FIPS compatibility check fails, before any key
                // material is read.
                if (!AesEaxJceAead.FIPS.isCompatible()) {
                    throw new GeneralSecurityException("Can not use AES-EAX in FIPS-mode.");
                }
                AesEaxParameters parameters = eaxKey.parameters;
                // Only a 16-byte tag passes; e.g. parameters with a 12-byte tag throw, with the
                // size in the message.
                if (parameters.tagSize != 16) {
                    throw new GeneralSecurityException("AesEaxJce only supports 16 byte tag size, not " + parameters.tagSize);
                }
                return new AesEaxJceAead(((KeyBytes) eaxKey.keyBytes.bytes).toByteArray(), parameters.ivSize, eaxKey.outputPrefix.toByteArray());
            }
            default: {
                ChaChaKey chaChaKey = (ChaChaKey) key;
                // Falls back to the non-JCE implementation when no cipher is available.
                try {
                    // The cipher from this probe call is discarded. On success a second cipher is
                    // created at the next step, only so its provider can be handed to the JCE
                    // implementation.
                    ChaChaJceAead.createCipher();
                } catch (GeneralSecurityException e) {
                    return new ChaChaFallbackAead(((KeyBytes) chaChaKey.keyBytes.bytes).toByteArray(), chaChaKey.outputPrefix.toByteArray());
                }
                Cipher cipher = ChaChaJceAead.createCipher();
                return new ChaChaJceAead(((KeyBytes) chaChaKey.keyBytes.bytes).toByteArray(), chaChaKey.outputPrefix.toByteArray(), cipher.getProvider());
            }
        }
    }

    /**
     * Delegates the finished task to the FCM broadcast helper and returns its result unchanged.
     */
    @Override
    public final Object then(Task task) {
        return FcmBroadcastProcessor.c(task);
    }

    /**
     * Ignores its argument and fixes type to 0, which selects the default branch in invoke, j and
     * k.
     */
    public SerializationAdapter(FocusSearch focusSearch) {
        this.type = 0;
    }
}
