/*
 * Bundles static helpers with minimal implementations of several interfaces. safeRun runs and logs
 * a cancel action, and interpolate maps values through a piecewise-linear table. areEqual rejects
 * null arguments through throwNullArgument before comparing with equals. The remaining overrides
 * return fixed or pass-through results, or throw, and getPackageSignatures reads signatures from
 * the PackageManager.
 */
package app.network

import camera.SessionSettings
import capture.SessionConfigCheck
import declarations.TypedDeclaration
import mapping.StreamMapper
import platform.PlatformContract
import proto.ProtoContract
import streaming.DataStream
import typecheck.ConstructorEquality
import typesystem.SupertypeRef
import typesystem.TypeConstructorRef

import android.content.pm.PackageManager
import android.content.pm.Signature

import com.microsoft.identity.common.java.logging.Logger

import java.util.Arrays

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

open class CommonUtils : ConstructorEquality, SessionConfigCheck, StreamMapper, TypedDeclaration, PlatformContract, ProtoContract {
    companion object {
        // Runs a cancel action; an exception is logged instead of propagated.
        @JvmStatic
        fun safeRun(runnable: Runnable, description: String) {
            try {
                // The description is logged before the action runs, so a later warning can be
                // matched to its start.
                Logger.info("CancellationSignal", description)
                runnable.run()
            } catch (e: Exception) {
                Logger.warn(
                    "CancellationSignal",
                    "Exception during cancel action (" + description + "): " + e.message
                )
            }
        }

        /**
         * Index 1 names parameter "b" and any other index names "a". The Nothing return type lets
         * callers treat checked arguments as non-null afterwards.
         */
        @JvmStatic
        fun throwNullArgument(i: Int): Nothing {
            val args = arrayOfNulls<Any>(3)
            args[0] = if (i != 1) "a" else "b"
            args[1] = "kotlin/reflect/jvm/internal/impl/resolve/OverridingUtil\$1"
            args[2] = "equals"
            val stringFormat = String.format(
                "Argument for @NotNull parameter \'%s\' of %s.%s must not be null",
                *args
            )
            throw IllegalArgumentException(stringFormat)
        }

        // Piecewise-linear lookup of |value| in inputs, mapped onto outputs; past the last point it scales linearly.
        @JvmStatic
        fun interpolate(value: Float, inputs: FloatArray, outputs: FloatArray): Float {
            val magnitude = abs(value)
            val signum = Math.signum(value)
            val binarySearch = Arrays.binarySearch(inputs, magnitude)
            if (binarySearch >= 0) {
                return outputs[binarySearch] * signum
            }
            val insertion = (-binarySearch) - 1
            if (insertion - 1 < inputs.size - 1) {
                val upperInput: Float
                val lowerInput: Float
                val lowerOutput: Float
                var upperOutput: Float
                // Below the first point, the origin (0, 0) acts as the lower point. For example,
                // 0.5 maps to 5 with the table above.
                if (insertion == 0) {
                    upperInput = inputs[0]
                    upperOutput = outputs[0]
                    lowerInput = 0.0f
                    lowerOutput = 0.0f
                } else {
                    upperInput = inputs[insertion]
                    upperOutput = outputs[insertion]
                    lowerInput = inputs[insertion - 1]
                    lowerOutput = outputs[insertion - 1]
                }
                val fraction: Float = if (lowerInput == upperInput) 0.0f else (magnitude - lowerInput) / (upperInput - lowerInput)
                return ((upperOutput - lowerOutput) * max(0.0f, min(1.0f, fraction)) + lowerOutput) * signum
            }
            // Past the last point, the ratio of the last output to the last input is applied. For
            // example, 4 gives 30 / 2 * 4 = 60, with the sign kept because value itself is used.
            val lastInput = inputs[inputs.size - 1]
            val lastOutput = outputs[inputs.size - 1]
            return if (lastInput == 0.0f) 0.0f else (lastOutput / lastInput) * value
        }
    }

    override fun areEqual(first: TypeConstructorRef?, second: TypeConstructorRef?): Boolean {
        if (first == null) {
            throwNullArgument(0)
        }
        if (second == null) {
            throwNullArgument(1)
        }
        // Reached only when both arguments are non-null.
        return first.equals(second)
    }

    /**
     * Rejects every session configuration.
     */
    override fun acceptsSession(sessionConfig: SessionSettings): Boolean = false


    override fun passThroughStream(stream: DataStream): Any {
        return stream
    }
    override fun getType(): SupertypeRef {
        // Any call to this method throws.
        throw IllegalStateException("This method should not be called")
    }
    @Suppress("DEPRECATION")
    @Throws(PackageManager.NameNotFoundException::class)
    open fun getPackageSignatures(pm: PackageManager, packageName: String): Array<Signature>? =
        pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures

}
