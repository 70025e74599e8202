/*
 * Provides the value from modelSource.a(model) to a nested composable, which runs ContentBoxLambda
 * with the captured color, enabled, content and state.
 */
package app.flow2

import app.dispatch.CompositionLocals
import app.dispatch.ModelSource

class ModelContentLambda(private val model: ModelSource, private val color: Long, private val enabled: Boolean, private val content: app.ui.Modifier2, private val state: app.flow2.SelectionState) : kotlin.jvm.internal.Lambda<kotlin.Unit>(2), kotlin.jvm.functions.Function2<Any?, Any?, kotlin.Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?): kotlin.Unit {
        val composer = p1 as androidx.compose.runtime.Composer
        val changed = (p2 as Number).toInt()
        // As in ContentBoxLambda, the body is skipped with a call to W() only when the low two
        // bits of changed are 2 and F() returns true.
        if ((changed and 3) != 2 || !(composer as androidx.compose.runtime.ComposerImpl).F()) {
            val local = CompositionLocals.modelSource.a(model)
            val contentLambda = content; val stateCapture = state; val colorCapture = color; val enabledCapture = enabled
            // The wrapped content is created under the fixed key -1426434671, and 56 is passed as
            // the changed mask.
            androidx.compose.runtime.B_2.a(local, app.runtime.ComposableLambdaFactory.create(-1426434671, composer, ContentBoxLambda(colorCapture, enabledCapture, contentLambda, stateCapture)), composer, 56)
        } else (composer as androidx.compose.runtime.ComposerImpl).W()
    }
}
