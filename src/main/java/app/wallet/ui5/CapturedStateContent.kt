package app.wallet.ui5

import androidx.compose.runtime.Composer
import app.function.DetectionResultCallback
import app.presenter.Presenter
import app.ui.error.ErrorContent
import app.ui.node.InteractorAction
import app.ui.transition.AnimationSpec

/**
 * data must be a Presenter when type is 0 and an AnimationSpec otherwise, or the cast throws.
 */
class CapturedStateContent(
    private val data: Any,
    private val type: Int
) : DetectionResultCallback<Any, Composer, Int, Any> {
    override fun invoke(value: Any, composer: Composer, changed: Int): Any {
        return when (type) {
            // Error state: shows the error content with an action on the captured presenter
            0 -> {
                // value and changed are ignored in both branches.
                ErrorContent(InteractorAction(data as Presenter, 5), composer, 0)
                Unit
            }
            // Returns the captured animation spec
            else -> {
                // Start and end must stay paired around the cast on every call.
                composer.startReplaceableGroup(438406499)
                val spec = data as AnimationSpec
                composer.endReplaceableGroup()
                spec
            }
        }
    }
}
