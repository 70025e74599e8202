/*
 * Packs five unrelated roles into one class whose four untyped fields mean different things for
 * each constructor. The roles are AES-CBC encryption with a key kept in SharedPreferences, a
 * camera event flow, an annotation argument visitor that forwards to a delegate, a one-time
 * data-store initializer, and a per-component animation spec. Each method casts the fields to the
 * types its own role stores, so a method called on an instance built for another role fails at its
 * first cast. runIfNeeded pairs the mutex in primary with the deferred in secondary so that
 * runInit completes at most once.
 */
package app.camera4

import android.content.Context
import android.util.Base64
import animation.FloatSpec
import animation.FloatVector
import animation.VectorComponentList
import animation.VectorizedSpec
import app.util.ThreadSet
import com.it_nomads.fluttersecurestorage.ciphers.a_2
import com.it_nomads.fluttersecurestorage.ciphers.f_2
import common.ArrayElements
import common.UniformComponents
import constants.AnnotationValue
import constants.ClassLiteralValue
import descriptors.AnnotationDescriptor
import hardware.CameraManager2
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import loader.AnnotationDelegate
import metadata.ArgumentVisitor
import metadata.ArrayVisitor
import naming.ClassId
import naming.Name
import storage.StorageOptions
import store.DataStoreCore
import store.InitTasksBlock
import store.StoreState
import java.security.Key
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The shared fields hold different state depending on which constructor built the instance.
 */
class SecureStore : f_2, ArgumentVisitor, VectorizedSpec {

    var quaternary: Any? = null
    /**
     * The only val, so every constructor must assign it; it holds the preferences name, camera
     * manager, delegate, mutex or component list.
     */
    val primary: Any?
    var secondary: Any? = null
    var tertiary: Any? = null

    constructor(context: Context, keyCipher: a_2, options: StorageOptions) {
        primary = options.preferencesName()
        val random = SecureRandom()
        tertiary = random
        val sharedPreferences = context.getSharedPreferences(primary as String, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        val storedKey = sharedPreferences.getString(
            "VGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK",
            null
        )
        // One Cipher instance serves both f and j, and each of them re-initialises it with its own
        // IV before use.
        secondary = Cipher.getInstance("AES/CBC/PKCS7Padding")
        if (storedKey != null) {
            // An existing entry is Base64-decoded and passed through keyCipher.i, and its result
            // becomes the key that f and j use.
            quaternary = keyCipher.i(Base64.decode(storedKey, Base64.DEFAULT))
        } else {
            // On first run, 16 random bytes give a 128-bit AES key. It is saved as the Base64 of
            // keyCipher.j's output, and apply commits the change in memory and writes it to disk
            // asynchronously.
            val keyBytes = ByteArray(16)
            random.nextBytes(keyBytes)
            val secretKey = SecretKeySpec(keyBytes, "AES")
            quaternary = secretKey
            editor.putString(
                "VGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK",
                Base64.encodeToString(keyCipher.j(secretKey), Base64.DEFAULT)
            )
            editor.apply()
        }
    }

    constructor(cameraManager: CameraManager2, threads: ThreadSet, cameraPipeJob: Job) {
        primary = cameraManager
        secondary = threads
        tertiary = cameraPipeJob
        // callbackFlow yields a cold flow, so the producer, which is given this instance, runs
        // once for each collector.
        quaternary = callbackFlow(CameraEventsProducer(this, null))
    }

    constructor(delegate: AnnotationDelegate, collector: ArrayElements, elements: ArrayList<*>) {
        secondary = delegate
        tertiary = collector
        quaternary = elements
        primary = delegate
    }

    constructor(core: DataStoreCore, initTasksList: List<*>) {
        quaternary = core
        primary = Mutex()
        secondary = CompletableDeferred<Unit>()
        tertiary = initTasksList.toList()
    }

    constructor(anims: VectorComponentList) {
        // secondary, tertiary and quaternary stay null here until the first value, velocity or
        // end-velocity call creates them.
        primary = anims
    }

    constructor(anim: FloatSpec) : this(UniformComponents(anim))

    override fun getDurationNanos(
        initialValue: FloatVector,
        targetValue: FloatVector,
        initialVelocity: FloatVector,
    ): Long {
        // The duration is the largest component duration. For components of 100 and 250 ns the
        // result is 250, and an empty vector gives 0.
        var maxDuration = 0L
        (0 until initialValue.size).forEach {
            maxDuration = maxOf(
                maxDuration,
                (primary as VectorComponentList).get(it)
                    .durationNanos(initialValue.get(it), targetValue.get(it), initialVelocity.get(it))
            )
        }
        return maxDuration
    }

    /**
     * single() requires exactly one collected descriptor and throws otherwise. The delegate is
     * told the array has ended before the value is added to the collector.
     */
    override fun visitEnd() {
        (secondary as AnnotationDelegate).visitEnd()
        (tertiary as ArrayElements).items.add(
            AnnotationValue((quaternary as ArrayList<*>).single() as AnnotationDescriptor)
        )
    }

    override fun getVelocityFromNanos(
        playTimeNanos: Long,
        initialValue: FloatVector,
        targetValue: FloatVector,
        initialVelocity: FloatVector,
    ): FloatVector {
        if (tertiary == null) {
            // The vector is created once from initialVelocity and then reused, so each call
            // overwrites the vector returned before. Its size, fixed by the first call, bounds the
            // loop.
            tertiary = initialVelocity.newVector()
        }
        val velocityVector = tertiary as FloatVector
        for (i in 0 until velocityVector.size) {
            velocityVector.put(
                (primary as VectorComponentList).get(i).velocityAt(
                    playTimeNanos,
                    initialValue.get(i),
                    targetValue.get(i),
                    initialVelocity.get(i)
                ),
                i
            )
        }
        return velocityVector
    }

    /** Output is the 16-byte IV followed by the AES/CBC ciphertext. */
    override fun f(input: ByteArray): ByteArray {
        // A fresh random IV on each call makes equal inputs encrypt differently. With PKCS7
        // padding, a 20-byte input becomes 32 bytes of ciphertext, so the result is 48 bytes.
        val iv = ByteArray(16)
        (tertiary as SecureRandom).nextBytes(iv)
        val ivSpec = IvParameterSpec(iv)
        val cipher = secondary as Cipher
        cipher.init(Cipher.ENCRYPT_MODE, quaternary as Key, ivSpec)
        val payload = cipher.doFinal(input)
        val combined = ByteArray(payload.size + 16)
        System.arraycopy(iv, 0, combined, 0, 16)
        System.arraycopy(payload, 0, combined, 16, payload.size)
        return combined
    }

    override fun getEndVelocity(
        initialValue: FloatVector,
        targetValue: FloatVector,
        initialVelocity: FloatVector,
    ): FloatVector {
        // End velocities live in quaternary, apart from the value and velocity vectors, so calls
        // to different methods do not overwrite each other's results.
        if (quaternary == null) {
            quaternary = initialVelocity.newVector()
        }
        val endVelocityVector = quaternary as FloatVector
        for (i in 0 until endVelocityVector.size) {
            endVelocityVector.put(
                (primary as VectorComponentList).get(i)
                    .endVelocity(initialValue.get(i), targetValue.get(i), initialVelocity.get(i)),
                i
            )
        }
        return endVelocityVector
    }

    override fun visitArray(name: Name?): ArrayVisitor? = (primary as AnnotationDelegate).visitArray(name)

    /** Expects the 16-byte IV followed by the ciphertext, as written by [f]. */
    override fun j(input: ByteArray): ByteArray {
        // The first 16 bytes are the IV and the rest is ciphertext; an input shorter than 16 bytes
        // throws at this copy.
        val iv = ByteArray(16)
        System.arraycopy(input, 0, iv, 0, 16)
        val ivSpec = IvParameterSpec(iv)
        val payloadSize = input.size - 16
        val payload = ByteArray(payloadSize)
        System.arraycopy(input, 16, payload, 0, payloadSize)
        val cipher = secondary as Cipher
        cipher.init(Cipher.DECRYPT_MODE, quaternary as Key, ivSpec)
        return cipher.doFinal(payload)
    }

    override fun visit(name: Name?, value: Any?) {
        (primary as AnnotationDelegate).visit(name, value)
    }

    override fun l(context: Context) {
        // Only the stored entry is removed. The key already in quaternary stays in use by this
        // instance, and the next instance built on these preferences creates a new key.
        context.getSharedPreferences(primary as String, Context.MODE_PRIVATE).edit()
            .remove("VGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK").apply()
    }

    suspend fun runInit() {
        val core = quaternary as DataStoreCore
        val tasks = tertiary as List<*>?
        val state: StoreState = if (tasks != null && !tasks.isEmpty()) {
            // With pending init tasks, the state comes from InitTasksBlock under the coordinator's
            // lock; with a null or empty task list it is read directly.
            core.coordinator().lock(InitTasksBlock(core, this, null))
        } else {
            core.readState(false)
        }
        (quaternary as DataStoreCore).cache.tryUpdate(state)
    }

    /** Runs the initialization at most once; concurrent callers wait on the mutex. */
    @Suppress("UNCHECKED_CAST")
    suspend fun runIfNeeded() {
        if ((secondary as CompletableDeferred<Unit>).isCompleted) {
            return
        }
        (primary as Mutex).withLock {
            // Checked again under the lock because another caller may have completed
            // initialization while this one waited. If runInit throws, the deferred stays
            // incomplete and withLock releases the mutex, so a later call retries.
            if ((secondary as CompletableDeferred<Unit>).isCompleted) {
                return
            }
            runInit()
            (secondary as CompletableDeferred<Unit>).complete(Unit)
        }
    }

    override fun visitAnnotation(classId: ClassId, name: Name?): ArgumentVisitor? =
        (primary as AnnotationDelegate).visitAnnotation(classId, name)

    override fun visitClassLiteral(name: Name?, value: ClassLiteralValue) {
        (primary as AnnotationDelegate).visitClassLiteral(name, value)
    }

    override fun getValueFromNanos(
        playTimeNanos: Long,
        initialValue: FloatVector,
        targetValue: FloatVector,
        initialVelocity: FloatVector,
    ): FloatVector {
        // The value vector is created from initialValue on the first call, and later calls
        // overwrite and return the same object.
        if (secondary == null) {
            secondary = initialValue.newVector()
        }
        val valueVector = secondary as FloatVector
        for (i in 0 until valueVector.size) {
            valueVector.put(
                (primary as VectorComponentList).get(i).valueAt(
                    playTimeNanos,
                    initialValue.get(i),
                    targetValue.get(i),
                    initialVelocity.get(i)
                ),
                i
            )
        }
        return valueVector
    }

    override fun visitEnum(name: Name?, enumClassId: ClassId, enumEntryName: Name) {
        (primary as AnnotationDelegate).visitEnum(name, enumClassId, enumEntryName)
    }
}
