/*
 * Gathers unrelated helpers in one class. Static functions erase a type parameter's upper bound
 * into a projection, choose an output config class for a camera stream, build a two-point line
 * path, and decide whether a failed camera open should be retried. Instance methods implement
 * scaling, Mac lookup, wall-clock time, identity index mapping and a scheduler config provider.
 * shouldRetry calls shouldRetryResume to choose its timeout. No state is shared; get() creates a
 * fresh instance to use as its clock.
 */
package app.relocation

import android.graphics.Path
import android.os.Build
import android.util.Log
import android.util.Size
import app.util.DurationNs
import builtins.BuiltInsLookup
import cameraconfig.MirrorMode
import cameraconfig.OutputConfig
import cameraconfig.OutputSettings
import cameraconfig.OutputType
import cameraconfig.SimpleOutputConfig
import cameraconfig.StreamSpec
import cameraconfig.TimestampBase
import cameraconfig.TypedOutputConfig
import camerapipe.CameraError
import clocks.Clock
import converters.IntConverter
import cryptoengine.EngineFactory
import descriptors.TypeParameterDescriptor
import erasure.TypeParameterUpperBoundEraser
import injection.InstanceProvider
import java.security.NoSuchAlgorithmException
import java.security.Provider
import java.util.Arrays
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import javax.crypto.Mac
import kotlin.collections.O_2
import layout.ContentScaling
import layout.ScaleMath
import scheduling.ConfigValue
import scheduling.Flag
import scheduling.SchedulerConfig
import textmapping.IndexMapping
import transport.Priority
import typeattributes.TypeAttributes
import typeattributes.TypeFlexibility
import types.SimpleType
import types.TypeProjection
import types.TypeProjectionImpl
import types.TypeProjections
import types.Variance

class CameraHelpers :
    IndexMapping,
    EngineFactory,
    Clock,
    InstanceProvider,
    IntConverter,
    ContentScaling {
    companion object {
        fun eraseUpperBound(
            parameter: TypeParameterDescriptor,
            typeAttr: TypeAttributes,
            typeParameterUpperBoundEraser: TypeParameterUpperBoundEraser,
            erasedUpperBound: SimpleType,
        ): TypeProjection {
            if (typeAttr == null) {
                return TypeProjectionImpl(erasedUpperBound, Variance.OUT_VARIANCE)
            }
            var requiredTypeAttr: TypeAttributes = typeAttr
            // Non-raw attributes are forced to inflexible, so only raw attributes can reach the
            // flexible lower bound branch.
            if (!typeAttr.isRaw) {
                requiredTypeAttr = typeAttr.withFlexibility(TypeFlexibility.INFLEXIBLE)
            }
            return when (requiredTypeAttr.flexibility) {
                TypeFlexibility.FLEXIBLE_LOWER_BOUND -> TypeProjectionImpl(erasedUpperBound, Variance.INVARIANT)
                TypeFlexibility.INFLEXIBLE,
                TypeFlexibility.FLEXIBLE_UPPER_BOUND,
                -> {
                    // If the parameter's variance cannot appear in out position, nullable Any is
                    // projected invariantly. Otherwise the result is an out projection when the
                    // erased bound has type parameters, and a star projection when it has none.
                    if (!parameter.variance.allowsOutPosition) {
                        TypeProjectionImpl(BuiltInsLookup.builtIns(parameter).nullableAnyType, Variance.INVARIANT)
                    } else if (erasedUpperBound.constructor.parameters.isNotEmpty()) {
                        TypeProjectionImpl(erasedUpperBound, Variance.OUT_VARIANCE)
                    } else {
                        TypeProjections.starProjection(parameter, requiredTypeAttr)
                    }
                }
            }
        }

        fun createOutputConfig(
            streamUseCase: Int,
            mirrorMode: MirrorMode? = null,
            timestampBase: TimestampBase,
            outputType: OutputType = OutputType.SURFACE,
            streamSpec: StreamSpec? = null,
            outputConfig: OutputSettings? = null,
            size: Size,
            physicalCameraId: String,
        ): OutputConfig {
            // Plain surfaces use the untyped config and view or texture outputs use the typed one.
            // Media recorder and codec outputs are accepted only on API 35 or later; on older
            // APIs, and for any other type, the method throws.
            return when (outputType) {
                OutputType.SURFACE -> SimpleOutputConfig(
                    size,
                    streamUseCase,
                    physicalCameraId,
                    timestampBase,
                    mirrorMode,
                    streamSpec,
                    outputConfig,
                    O_2.a,
                )

                OutputType.SURFACE_VIEW,
                OutputType.SURFACE_TEXTURE,
                -> TypedOutputConfig(
                    size,
                    streamUseCase,
                    physicalCameraId,
                    outputType,
                    timestampBase,
                    mirrorMode,
                    streamSpec,
                    outputConfig,
                    O_2.a,
                )

                OutputType.MEDIA_RECORDER, OutputType.MEDIA_CODEC -> {
                    if (Build.VERSION.SDK_INT >= 35) {
                        TypedOutputConfig(
                            size,
                            streamUseCase,
                            physicalCameraId,
                            outputType,
                            timestampBase,
                            mirrorMode,
                            streamSpec,
                            outputConfig,
                            O_2.a,
                        )
                    } else {
                        throw IllegalStateException("Check failed.")
                    }
                }

                else -> throw IllegalStateException("Check failed.")
            }
        }

        fun buildLinePath(x1: Float, y1: Float, x2: Float, y2: Float): Path {
            val path = Path()
            path.moveTo(x1, y1)
            path.lineTo(x2, y2)
            return path
        }

        /**
         * True only for a lifecycle resume on API 29 to 32 with error type 1, 2 or 6.
         */
        fun shouldRetryResume(exceptionType: Int, isForLifecycleResume: Boolean): Boolean {
            return isForLifecycleResume && Build.VERSION.SDK_INT in 29..32 && (
                exceptionType == 1 ||
                    exceptionType == 2 ||
                    exceptionType == 6
            )
        }

        fun shouldRetry(
            exceptionType: Int,
            retryCount: Int,
            fatalErrorOpenAttemptsTotalDuration: Long,
            isInterrupted: Boolean,
            isForLifecycleResume: Boolean,
            overallRetryDuration: DurationNs?,
        ): Boolean {
            val shouldRetryResume = shouldRetryResume(
                exceptionType,
                isForLifecycleResume,
            )
            if (shouldRetryResume) {
                Log.d("CXCP", "shouldRetry: Active resume mode is activated")
            }

            // 30 minutes in resume mode, 10 seconds otherwise, capped by the overall retry duration.
            val defaultTimeout = if (shouldRetryResume) 1800000000000L else 10000000000L
            // The overall retry duration replaces the default whenever compareNs of the default
            // against it does not return -1.
            val timeout = if (overallRetryDuration != null &&
                DurationNs.compareNs(defaultTimeout, overallRetryDuration.value) != -1
            ) {
                overallRetryDuration.value
            } else {
                defaultTimeout
            }

            // Once the time spent on fatal open attempts passes the timeout, no retry is allowed
            // whatever the error type.
            if (DurationNs.compareNs(fatalErrorOpenAttemptsTotalDuration, timeout) > 0) {
                return false
            }

            // Types 0, 8 and 11 allow a retry only while retryCount is at most 1, and type 10
            // never allows one. Type 3 is limited only when the thread was interrupted, and type 1
            // only below API 29. Types 2 and 4 to 7 always retry within the timeout. Unknown types
            // are logged and refused.
            return when (exceptionType) {
                8 -> retryCount <= 1
                11 -> retryCount <= 1

                10 -> false
                3 ->
                    if (isInterrupted) {
                        retryCount <= 1
                    } else {
                        true
                    }

                1 ->
                    if (Build.VERSION.SDK_INT < 29) {
                        retryCount <= 1
                    } else {
                        true
                    }

                2 ->
                    true

                0 -> retryCount <= 1

                4, 5, 6, 7 -> true
                else -> {
                    Log.e(
                        "CXCP",
                        "Unexpected CameraError: $exceptionType",
                    )

                    false
                }
            }
        }
    }

    /**
     * Both arguments pack two floats, the high 32 bits first and the low 32 bits second. If x is
     * no larger than y in both halves, the result is a packed (1, 1). Otherwise the fitScale
     * result is packed into both halves, so the same scale applies to each axis. Example: x =
     * (100, 50) and y = (200, 100) gives (1, 1).
     */
    override fun computeScaleFactor(x: Long, y: Long): Long {
        return if (Float.fromBits((x shr 32).toInt()) <= Float.fromBits((y shr 32).toInt()) &&
            Float.fromBits((x and 0xFFFFFFFFL).toInt()) <= Float.fromBits((y and 0xFFFFFFFFL).toInt())
        ) {
            (1f.toRawBits().toLong() shl 32) or (1f.toRawBits().toLong() and 0xFFFFFFFFL)
        } else {
            val magnitude = ScaleMath.fitScale(x, y)
            (magnitude.toRawBits().toLong() shl 32) or (magnitude.toRawBits().toLong() and 0xFFFFFFFFL)
        }
    }

    @Throws(NoSuchAlgorithmException::class)
    override fun getInstance(algorithm: String, provider: Provider?): Any {
        return if (provider == null) {
            Mac.getInstance(algorithm)
        } else {
            Mac.getInstance(algorithm, provider)
        }
    }

    /**
     * Wall-clock milliseconds, so the value follows changes to the system clock.
     */
    override fun getTime(): Long {
        return System.currentTimeMillis()
    }

    /**
     * Identity mapping; transformedToOriginal mirrors it, so the two always round-trip.
     */
    override fun originalToTransformed(i: Int): Int {
        return i
    }

    /**
     * Builds a scheduler config with three priority entries. Only VERY_LOW carries the DEVICE_IDLE
     * flag, and both flag sets are unmodifiable.
     */
    override fun get(): Any {
        val clock = CameraHelpers()
        val configs = HashMap<Priority, ConfigValue>().apply {
            put(
                Priority.DEFAULT,
                ConfigValue(
                    30000L,
                    86400000L,
                    Collections.emptySet(),
                ),
            )

            put(
                Priority.HIGHEST,
                ConfigValue(
                    1000L,
                    86400000L,
                    Collections.emptySet(),
                ),
            )

            put(
                Priority.VERY_LOW,
                ConfigValue(
                    86400000L,
                    86400000L,
                    Collections.unmodifiableSet(
                        HashSet(
                            Arrays.asList(
                                Flag.DEVICE_IDLE,
                            ),
                        ),
                    ),
                ),
            )
        }
        // The map has exactly three keys, so this throws whenever Priority declares more than
        // three constants.
        if (configs.keys.size < Priority.values().size) {
            throw IllegalStateException("Not all priorities have been configured")
        }
        return SchedulerConfig(clock, configs)
    }

    override fun transformedToOriginal(i: Int): Int {
        return i
    }
}
