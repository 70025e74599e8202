/*
 * Saves values so they can be restored later, with [kind] choosing the path. One path splits a
 * packed long into two ints. Others turn a Shadow or ParsedValue into a saved list, or wrap a
 * snapshot state's saved value in a new mutable state. The EncodeContext passed as the first
 * argument goes on to the nested codecs and to the autoSaver, so inner values are saved in the
 * same context as the outer one.
 */
package app.codec

import android.os.CancellationSignal
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SnapshotMutationPolicy
import androidx.compose.runtime.mutableStateOf
import androidx.credentials.playservices.controllers.identityauth.createpublickeycredential.CredentialProviderCreatePublicKeyCredentialController
import autosave.SaverDefaults
import saveable.EncodeContext
import snapshot.StateHolder
import textstyle.FloatValue
import textstyle.Gradient
import textstyle.IntValue
import textstyle.Shadow

/** Two-argument function whose behaviour is selected by [kind]. */
internal class SaverFunction(
    private val kind: Int,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(p0: Any?, p1: Any?): Any? = when (kind) {
        // Splits the packed long into its high and low 32 bits.
        0 -> (p1 as LongHolder).let {
            // For the value 0x00000001_FFFFFFFF the high part is 1 and the low part is -1, because
            // toInt keeps only the low 32 bits as a signed int.
            kotlin.collections.E_2.f(
                arrayOf(
                    (it.value shr 32).toInt(),
                    (it.value and 0xFFFFFFFFL).toInt(),
                ),
            )
        }

        // The radius and mode are stored wrapped, followed by a new Gradient, in that order.
        1 -> (p1 as Shadow).let {
            kotlin.collections.E_2.f(
                arrayOf<Any>(
                    FloatValue(it.radius),
                    IntValue(it.mode),
                    Gradient(),
                ),
            )
        }

        2 -> (p1 as ParsedValue).let {
            val scope = p0 as EncodeContext
            // All four fields are encoded in order with instantCodec, using the same context.
            kotlin.collections.E_2.f(
                arrayOf<Any?>(
                    Codecs.encodeNonNull(it.first, Codecs.instantCodec, scope),
                    Codecs.encodeNonNull(it.second, Codecs.instantCodec, scope),
                    Codecs.encodeNonNull(it.third, Codecs.instantCodec, scope),
                    Codecs.encodeNonNull(it.fourth, Codecs.instantCodec, scope),
                ),
            )
        }

        3 -> (p1 as MutableState<*>?).let {
            // Only a StateHolder can be saved this way; any other MutableState, and null as well,
            // reaches the throw.
            if (it is StateHolder) {
                val saved = (SaverDefaults.autoSaver.save as Function2<Any?, Any?, Any?>)
                    .invoke(p0 as EncodeContext, it.value)
                // If the autoSaver returns null, the result is null rather than a state holding
                // null.
                if (saved != null) {
                    // The new state keeps the original mutation policy, so equality checks on
                    // writes behave as before.
                    mutableStateOf(saved, it.mutationPolicy() as SnapshotMutationPolicy<Any?>)
                } else {
                    null
                }
            } else {
                throw IllegalArgumentException(
                    "If you use a custom MutableState implementation you have to write a custom Saver and " +
                        "pass it as a saver param to rememberSaveable()",
                )
            }
        }

        else -> CredentialProviderCreatePublicKeyCredentialController.`$r8$lambda$99zoIljkziZQzqdKcgsI2u3UXZA`(
            p0 as CancellationSignal,
            p1 as Function0<*>,
        )
    }
}
