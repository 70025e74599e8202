/*
 * A single class implements several unrelated one-method interfaces, and its type field is read
 * only by toString. It creates java.security Signature instances, rethrows DataStore corruption,
 * places horizontal arrangement items by layout direction, and builds type substitutions. It also
 * supplies single-thread serial executors and parses a date-time from the first line of a stream.
 * The companion's asNullableType decides whether a type may be wrapped as a NotNullType.
 */
package app.db.query

import android.net.Uri
import androidx.datastore.core.CorruptionException
import crypto.EngineFactory
import datasource.SourceInputStream
import descriptorimpl.ClassDescriptorRef
import descriptors.TypeParameterRef
import executors.SerialExecutor
import inject.InstanceProvider
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.security.NoSuchAlgorithmException
import java.security.Provider
import java.security.Signature
import java.util.concurrent.Executors
import kotlin.collections.CollectionsKt
import layout.ArrangementPlacement
import layout.HorizontalArrangement
import media.MediaUtil
import parsing.StreamParser
import resolve.TypeSupport
import shared.Helpers
import storage.CorruptionRecovery
import typecheck.RefinedType
import types.CheckPolicy
import types.ConstructorRef
import types.IndexedSubstitution
import types.MapSubstitution
import types.NotNullType
import types.NullabilityChecks
import types.RangeType
import types.Substitution
import types.TypeArgument
import types.TypeOps
import types.TypeValue
import unit.DensityRef
import unit.Direction

class SignatureFactory(@JvmField val type: Int) : CorruptionRecovery, EngineFactory, InstanceProvider, TypeSupport,
    StreamParser, HorizontalArrangement {

    /**
     * With a provider, the algorithm is looked up only in that provider. With null, the first
     * installed provider supporting it is used, and an unknown algorithm throws
     * NoSuchAlgorithmException.
     */
    @Throws(NoSuchAlgorithmException::class)
    override fun createSignature(algorithm: String, provider: Provider?): Any =
        provider?.let { Signature.getInstance(algorithm, it) } ?: Signature.getInstance(algorithm)

    /**
     * Rethrowing means corrupt data is reported to the reader rather than replaced with a default
     * value.
     */
    override fun handleCorruption(e: CorruptionException): Nothing = throw e

    override fun arrange(
        density: DensityRef,
        totalSize: Int,
        sizes: IntArray,
        direction: Direction,
        outPositions: IntArray
    ) {
        // Left-to-right layouts place items from the start. Any other direction places them from
        // the end of totalSize, with the flag passed as true.
        if (direction == Direction.Ltr) ArrangementPlacement.placeFromStart(sizes, outPositions, false)
        else ArrangementPlacement.placeFromEnd(totalSize, sizes, outPositions, true)
    }

    fun buildSimpleType(
        typeConstructor: ConstructorRef,
        arguments: List<*>
    ): Substitution {
        val parameters = typeConstructor.getParameters()
        // The parameter returned by CollectionsKt.V decides the branch: a captured one gives a map
        // keyed by constructors, and anything else gives positional arrays.
        val parameter = CollectionsKt.V(parameters) as TypeParameterRef?
        if (parameter != null && parameter.isCaptured()) {
            val params = typeConstructor.getParameters()
            // Maps each parameter's own constructor to the argument at the same position
            val mapOf = params.map { (it as TypeParameterRef).ownConstructor() }.zip(arguments).toMap()
            // zip stops at the shorter list, so 3 parameters with 2 arguments give a map of only 2
            // entries.
            return MapSubstitution(mapOf)
        }
        @Suppress("UNCHECKED_CAST")
        val parameterArray = (parameters as List<TypeParameterRef>).toTypedArray()
        @Suppress("UNCHECKED_CAST")
        val arguments2 = (arguments as List<TypeArgument>).toTypedArray()
        return IndexedSubstitution(parameterArray, arguments2, false)
    }

    /**
     * Each call creates a new single-thread executor, so separate callers do not share a worker
     * thread.
     */
    override fun get(): Any = SerialExecutor(Executors.newSingleThreadExecutor(), 0)

    @Throws(IOException::class)
    override fun parse(uri: Uri, input: SourceInputStream): Any? =
        MediaUtil.parseDateTime(BufferedReader(InputStreamReader(input)).readLine())

    override fun toString(): String =
        when (type) {
            // Type 15 names the start arrangement, and every other type uses the default Object
            // text.
            15 -> "Arrangement#Start"
            else -> super.toString()
        }

    companion object {

        /**
         * Returns an existing NotNullType as is. Returns null when the type does not qualify.
         * Otherwise returns a new NotNullType over the type's simple form with nullability
         * removed.
         */
        @JvmStatic
        fun asNullableType(type: TypeValue, strict: Boolean): NotNullType? {
            val result: Boolean
            if (type is NotNullType) {
                return type
            }
            type.constructorRef()
            // Only types whose constructor descriptor is a type parameter, and refined types, can
            // qualify; every other type gives null.
            if (type.constructorRef().descriptor() !is TypeParameterRef && type !is RefinedType) {
                result = false
            } else {
                val descriptor = type.constructorRef().descriptor()
                val classDescriptor = descriptor as? ClassDescriptorRef
                // A class descriptor with checkNullability false qualifies outright without
                // further checks.
                if (classDescriptor == null || classDescriptor.checkNullability) {
                    // In strict mode a type-parameter type qualifies when it is nullable.
                    // Otherwise the type qualifies when containsMatch finds no match in its simple
                    // form under the default policy.
                    result =
                        if (strict && type.constructorRef()
                                .descriptor() is TypeParameterRef
                        ) NullabilityChecks.isNullable(type) else !TypeOps.containsMatch(
                            Helpers.newWorkSet(
                                24,
                                false
                            ), TypeOps.toSimple(type), CheckPolicy.DEFAULT
                        )
                } else {
                    result = true
                }
            }
            if (!result) return null
            if (type is RangeType) {
                type.lower.constructorRef()
                type.upper.constructorRef()
            }
            // The strict flag is carried onto the wrapper together with the non-nullable type.
            return NotNullType(TypeOps.toSimple(type).withNullability(false), strict)
        }
    }
}
