/*
 * Fills several unrelated roles through four untyped fields, each role casting them to its own
 * types, so an instance must be set up for one role before that role's methods run. As an
 * annotation argument visitor, it collects array elements into keySize and stores them on the
 * collector in key at visitEnd. As an AES-GCM cipher, it encrypts and decrypts with cipher, key
 * and random, framing output as a 12-byte IV followed by ciphertext. It also decides whether the
 * torch should stand in for flash, builds GCM key parameters from validated sizes, and removes a
 * stored entry from shared preferences.
 */
package app.camera.capture

import android.content.Context
import android.hardware.camera2.CaptureResult
import android.os.Build
import android.util.Log
import app.camera.device.CameraDevices
import app.camera.pipe.IdFormatter
import app.camera.zoom.IntrinsicZoomCalculator
import app.camera4.FrameMetadata
import app.camera4.SecureStore
import app.common.Utils
import app.crypto.GcmKeyParameters
import app.crypto.GcmVariant
import app.reflect.binary.AnnotationLoader
import app.reflect.binary.ArgumentVisitor
import app.reflect.binary.ClassSourceResult
import app.reflect.collect.AnnotationArgumentsCollector
import app.reflect.constant.AnnotationConstant
import app.reflect.constant.ClassLiteral
import app.reflect.constant.ClassLiteralConstant
import app.reflect.constant.EnumValue
import app.reflect.constant.TypedArrayValue
import app.reflect.descriptor.AnnotatedClass
import app.reflect.descriptor.SourceElement
import app.reflect.name.ClassId
import app.reflect.name.Name
import app.reflect.parameter.ValueParameter
import app.reflect.values.ConstantValueFactory
import app.util.LazyValue
import com.it_nomads.fluttersecurestorage.ciphers.f_2
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.SecureRandom
import java.util.ArrayList
import java.util.HashMap
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

// The four fields are shared by several roles; each role reads them as its own types.
class TorchFlashCipher : AnnotationArgumentVisitor,
    f_2,
    ClassSourceResult {
    /**
     * Depending on role: the element list for the visitor, the key length in bytes for parameter
     * building, a QuirksProvider for DeferredCameraSupplier, or the preferences file name for l.
     */
    var keySize: Any? = null
    /**
     * An AnnotationLoader, a javax Cipher, CameraDevices, or the IV size in bytes, depending on
     * role.
     */
    var cipher: Any? = null
    /**
     * The current argument Name, the SecureRandom for IVs, an IntrinsicZoomCalculator, or the tag
     * size in bytes.
     */
    var random: Any? = null
    /**
     * An AnnotationArgumentsCollector, the AES SecretKeySpec, a LazyValue holding a Boolean flag,
     * or a GcmVariant.
     */
    var key: Any? = null
    /**
     * Loads the nested annotation into a fresh list and returns a SecureStore holding the loader's
     * visitor, this instance and that list.
     */
    override fun visitAnnotation(
        classId: ClassId
    ): ArgumentVisitor {
        val result = ArrayList<Any?>()
        val accept = (cipher as AnnotationLoader).loadAnnotation(
            classId,
            SourceElement.NO_SOURCE,
            result
        )
        return SecureStore(accept, this, result)
    }

    @Suppress(
        "UNCHECKED_CAST"
    )
    /**
     * Each visit appends one element to keySize; nothing reaches the collector until visitEnd.
     */
    override fun visitEnumEntry(
        enumClassId: ClassId,
        enumEntryName: Name
    ) {
        (keySize as ArrayList<Any?>).add(
            EnumValue(enumClassId, enumEntryName)
        )
    }

    @Suppress(
        "UNCHECKED_CAST"
    )
    /**
     * Turns the collected elements into the named argument, and a null name does nothing. If the
     * annotation class declares a parameter with that name, the elements become a TypedArrayValue
     * of its type stored under the name, replacing any earlier entry. Otherwise, only for a
     * repeatable container's "value" argument, the values of AnnotationConstant elements are
     * appended to the collector's result list, and all other elements are dropped.
     */
    override fun visitEnd() {
        val state = key as AnnotationArgumentsCollector
        val name = random as Name?
        val argument =
            keySize as ArrayList<Any?>

        when (name) {
            null -> {
                return
            }

            else -> {
                val source = Utils.findParameter(
                    name,
                    state.annotationClass as AnnotatedClass
                )
                if (source != null) {
                    val element =
                        state.arguments as HashMap<
                                Name,
                                Any?,
                            >
                    val list =
                        ConstantValueFactory.createArrayElements(argument)
                    val type =
                        (source as ValueParameter).type
                    val constant =
                        TypedArrayValue(
                            list,
                            type
                        )
                    element.put(
                        name,
                        constant
                    )
                    return
                }

                if ((state.loader as AnnotationLoader).isRepeatableContainer(
                        state.annotationClassId as ClassId
                    ) && name.asString() == "value"
                ) {
                    val visitor = ArrayList<AnnotationConstant>()
                    for (element in argument) {
                        if (element is AnnotationConstant) {
                            visitor.add(element)
                        }
                    }

                    val annotations = state.result as MutableList<Any?>
                    for (item in visitor) {
                        annotations.add(
                            item.value
                        )
                    }
                }
            }
        }
    }

    @Suppress(
        "UNCHECKED_CAST"
    )
    override fun visitPrimitiveValue(value: ClassLiteral) {
        (keySize as ArrayList<Any?>).add(
            ClassLiteralConstant(value)
        )
    }

    @Suppress(
        "UNCHECKED_CAST"
    )
    /**
     * The constant is built through the loader, using the current argument name held in random.
     */
    override fun visitConstant(value: Any?) {
        (keySize as ArrayList<Any?>).add(
            AnnotationLoader.createConstant(
                cipher as
                    AnnotationLoader,
                random as
                    Name?,
                value
            )
        )
    }

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class
    )
    /**
     * Encrypts with a fresh random 12-byte IV and a 128-bit GCM tag; mode 1 is
     * Cipher.ENCRYPT_MODE. doFinal appends the 16-byte tag, so a 20-byte input yields 36 bytes of
     * ciphertext and a 48-byte result with the IV in its first 12 bytes, the layout j expects.
     */
    override fun f(input: ByteArray): ByteArray {
        val iv =
            ByteArray(12)
        (random as SecureRandom)
            .nextBytes(iv)

        val spec = GCMParameterSpec(
            128,
            iv
        )
        val cipher =
            this.cipher as Cipher
        cipher.init(
            1,
            key as SecretKeySpec,
            spec
        )

        val ciphertext = cipher.doFinal(
            input
        )

        val iv_ciphertext =
            ByteArray(ciphertext.size + 12)
        System.arraycopy(
            iv,
            0,
            iv_ciphertext,
            0,
            12
        )
        System.arraycopy(
            ciphertext,
            0,
            iv_ciphertext,
            12,
            ciphertext.size
        )
        return iv_ciphertext
    }

    /**
     * Returns the inverse of the lazily computed flag; the cast fails if the value is not a
     * Boolean.
     */
    override fun hasNoUnderexposureQuirk(): Boolean {
        val isPresent =
            (key as LazyValue).value
        return !(
            isPresent as Boolean
                )
    }

    /**
     * Returns true when the lazy flag is false, below API 29, when frame metadata or the active
     * physical ID is missing, or when the intrinsic zoom ratio cannot be computed. Otherwise it
     * returns true only for an ultra-wide lens, meaning a ratio below 1.
     */
    override suspend fun shouldUseTorchAsFlash(getFrameMetadata: suspend () -> FrameMetadata?): Boolean {
        val isPresent =
            (key as LazyValue).value as Boolean
        Log.d(
            "CXCP",
            "shouldUseTorchAsFlash: hasUwCameraUnderexposedFlashCaptureQuirk = $isPresent"
        )
        if (!isPresent) {
            return true
        }
        // LOGICAL_MULTI_CAMERA_ACTIVE_PHYSICAL_ID exists only from API 29 (Q), so older devices
        // cannot identify the active lens.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Log.w(
                "CXCP",
                "shouldUseTorchAsFlash: API level is too low to know if it's ultra wide camera, defaulting to workaround for safety."
            )
            return true
        } else {
            val frameMetadata = getFrameMetadata()
            if (frameMetadata == null) {
                Log.w(
                    "CXCP",
                    "shouldUseTorchAsFlash: frameMetadata is null, defaulting to workaround for safety."
                )
                return true
            } else {
                val k =
                    CaptureResult.LOGICAL_MULTI_CAMERA_ACTIVE_PHYSICAL_ID
                val activePhysicalId =
                    frameMetadata.get(k) as String?
                val isUltraWideCamera = if (activePhysicalId == null) {
                    Log.w(
                        "CXCP",
                        "isUltraWideCamera: could not get active physical camera ID to identify if it's ultra wide camera."
                    )
                    null
                } else {
                    val devices = cipher as CameraDevices
                    IdFormatter.validate(activePhysicalId)
                    val characteristics =
                        CameraDevices.getCameraMetadata(
                            devices,
                            activePhysicalId
                        )
                    val calculator = random as IntrinsicZoomCalculator
                    // The ratio is the default view angle divided by this physical camera's angle
                    // from focal length and sensor size. A default of 70 over 100 gives 0.7
                    // (ultra-wide, true), while 70 over 35 gives 2.0 (false). Any failure,
                    // including a bad view angle, is logged and yields null.
                    val zoomRatio: Float? =
                        try {
                            val defaultViewAngle = calculator.getDefaultViewAngle(characteristics)
                            val viewAngle = try {
                                IntrinsicZoomCalculator.computeViewAngle(
                                    IntrinsicZoomCalculator.getFocalLength(characteristics),
                                    IntrinsicZoomCalculator.getSensorSize(characteristics)
                                )
                            } catch (e: Exception) {
                                throw IllegalStateException("Failed to get a valid view angle", e)
                            }
                            defaultViewAngle / viewAngle
                        } catch (e: Exception) {
                            Log.e("CXCP", "Failed to get the intrinsic zoom ratio", e)
                            null
                        }
                    if (zoomRatio == null) {
                        Log.w(
                            "CXCP",
                            "isUltraWideCamera: could not calculate intrinsic zoom ratio."
                        )
                        null
                    } else {
                        Log.d(
                            "CXCP",
                            "isUltraWideCamera: cameraId = $activePhysicalId, intrinsicZoomRatio = $zoomRatio"
                        )
                        zoomRatio < 1.0f
                    }
                }
                // A null result, from either a missing ID or a failed ratio, falls back to true.
                return isUltraWideCamera
                    ?: true
            }
        }
    }

    @Throws(
        GeneralSecurityException::class
    )
    /**
     * Requires all four values to be set, throwing GeneralSecurityException for the first missing
     * one in the order key size, IV size, variant, tag size. The arguments pass as key bytes, IV
     * size, tag size, variant.
     */
    fun buildKeyParameters(
    ): GcmKeyParameters {
        val numKeyBytes = keySize as Int? ?: throw GeneralSecurityException(
            "Key size is not set"
        )
        if (cipher as Int? == null) {
            throw GeneralSecurityException(
                "IV size is not set"
            )
        }
        if (key as GcmVariant? == null) {
            throw GeneralSecurityException(
                "Variant is not set"
            )
        }
        if (random as Int? == null) {
            throw GeneralSecurityException(
                "Tag size is not set"
            )
        }
        return GcmKeyParameters(
            numKeyBytes,
            cipher as Int,
            random as Int,
            key as GcmVariant
        )
    }

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class
    )
    /**
     * Splits the input into its first 12 bytes as IV and the rest as ciphertext with tag, then
     * decrypts in mode 2 (Cipher.DECRYPT_MODE) with a 128-bit tag. A 48-byte input gives 36
     * ciphertext bytes and 20 plaintext bytes. A changed byte or wrong key fails the tag check
     * with AEADBadTagException, and input shorter than 12 bytes fails with
     * NegativeArraySizeException.
     */
    override fun j(
        iv_ciphertext: ByteArray
    ): ByteArray {
        val iv =
            ByteArray(12)
        System.arraycopy(
            iv_ciphertext,
            0,
            iv,
            0,
            12
        )

        val ciphertext =
            ByteArray(iv_ciphertext.size - 12)
        System.arraycopy(
            iv_ciphertext,
            12,
            ciphertext,
            0,
            ciphertext.size
        )

        val spec = GCMParameterSpec(
            128,
            iv
        )
        val cipher =
            this.cipher as Cipher
        cipher.init(
            2,
            key as SecretKeySpec,
            spec
        )

        val result = cipher.doFinal(
            ciphertext
        )
        return result
    }

    @Throws(
        GeneralSecurityException::class
    )
    /**
     * Accepts only 12 or 16 and stores the value in the cipher field, where buildKeyParameters
     * reads it as the IV size; any other value throws before anything changes.
     */
    fun setIvSize(
        sizeBytes: Int
    ) {
        if (sizeBytes != 12 && sizeBytes != 16) {
            throw GeneralSecurityException(
                java.lang.String
                    .format(
                        "Invalid IV size in bytes %d; acceptable values have 12 or 16 bytes",
                        Integer.valueOf(
                            sizeBytes
                        )
                    )
            )
        }
        cipher = sizeBytes
    }

    /**
     * Opens the preferences file named by keySize in private mode (0) and removes one fixed entry.
     * apply writes asynchronously, so the removal may not be on disk when l returns.
     */
    override fun l(
        context: Context
    ) {
        val preferences =
            context.getSharedPreferences(
                keySize as String,
                0
            )

        preferences.edit(
        )
            .remove(
                "BVGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK"
            )
            .apply(
            )
    }

    @Throws(
        InvalidAlgorithmParameterException::class
    )
    /**
     * 16, 24 and 32 bytes match AES-128, AES-192 and AES-256; any other length throws before
     * keySize changes.
     */
    fun setKeySize(
        numKeyBytes: Int
    ) {
        if (numKeyBytes != 16 && numKeyBytes != 24 && numKeyBytes != 32) {
            throw InvalidAlgorithmParameterException(
                java.lang.String.format(
                    "Invalid key size %d; only 16-byte, 24-byte and 32-byte AES keys are supported",
                    Integer.valueOf(
                        numKeyBytes
                    )
                )
            )
        }
        this.keySize = numKeyBytes
    }

    /**
     * Sets the tag size that buildKeyParameters reads to 16 bytes.
     */
    fun useDefaultTagSize(
    ) {
        random = 16
    }
}
