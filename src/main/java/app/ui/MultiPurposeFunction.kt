/*
 * Serves as a two-argument callback whose kind selects one of four jobs: composing camera registry
 * content, joining a modifier element onto a chain, showing a target's content, or launching a
 * scroll job. The composable kinds take a Composer and a flags number, the modifier kind takes the
 * chain so far and the next element, and the last kind takes two numbers.
 */
package app.ui

import androidx.compose.runtime.B_2
import androidx.compose.runtime.Composer
import app.content.TargetContent
import app.dispatch.CameraRegistry
import app.function.DetectionResultCallback
import app.layout.Layout2
import app.layout.ScrollJob
import app.merge.SparseMerger
import app.modifier.ComposedElement
import app.modifier.Modifier2
import app.modifier.ModifierComposition
import app.modifier.ModifierElement
import app.modifier.ModifierFactory
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MultiPurposeFunction(val target: Any?, val kind: Int) : Lambda<Any?>(2), Function2<Any?, Any?, Any?> {

    /**
     * Fixes kind 2, so the target is later shown through TargetContent.Show.
     */
    constructor(f: Float, i: Int, target: Any?) : this(target, 2)

    /**
     * Fixes kind 0 with the registry as the target.
     */
    constructor(registry: CameraRegistry, i: Int) : this(registry as Any?, 0)

    override fun invoke(arg1: Any?, arg2: Any?): Any? {
        when (kind) {
            0 -> {
                val runtime = arg1 as Composer
                (arg2 as Number).toInt()
                val registry = target as CameraRegistry
                // Draws the registry's content through SparseMerger.RegistryContent; the flags
                // argument is only type-checked by its cast.
                SparseMerger.RegistryContent(registry, runtime, B_2.z(1))
                return Unit
            }
            1 -> {
                val modifier = arg1 as Modifier2
                var merged: Modifier2 = arg2 as ModifierElement
                val composer = target as Composer
                // Composed elements are replaced by the modifier their factory builds
                if (merged is ComposedElement) {
                    val factory = merged.factory
                    // The factory is called with ModifierFactory.INSTANCE, the composer and 0, and
                    // the Modifier2 it returns is materialized in the same composer before it is
                    // chained.
                    merged = ModifierComposition.materialize(
                        composer,
                        (factory as DetectionResultCallback).invoke(ModifierFactory.INSTANCE, composer, 0) as Modifier2
                    )
                }
                // The chain so far comes first and the new element after it, so the order of
                // elements is kept.
                return modifier.then(merged)
            }
            2 -> {
                val runtime = arg1 as Composer
                (arg2 as Number).toInt()
                val tag = B_2.z(9)
                TargetContent.Show(target, runtime, tag)
                return Unit
            }
            else -> {
                // Both arguments must be Numbers, or these casts throw ClassCastException.
                val first = (arg1 as Number).toFloat()
                val second = (arg2 as Number).toFloat()
                val scrollable = target as Layout2
                // Launching returns at once without waiting for the job, so true is returned
                // before the scroll with the two float values has run.
                scrollable.launchScope().launch(
                    block = ScrollJob(scrollable, first, second, null) as suspend CoroutineScope.() -> Unit
                )
                return true
            }
        }
    }
}
