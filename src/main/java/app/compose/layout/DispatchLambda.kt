/*
 * Holds up to three captured objects and a kind, and runs one of three one-argument actions:
 * updating text field state, drawing an embedded Android View onto a canvas, or starting an
 * authentication request on a coroutine scope. Each branch casts the captured objects to the types
 * it needs, so the constructor arguments must be given in the order the chosen kind expects.
 */
package app.compose.layout

import android.view.View
import androidx.compose.runtime.n0_2
import app.draw.DrawScopeRef
import app.graphics.CanvasBridge
import app.input.FieldValue
import app.node.TreeNode
import app.platform.HostView
import app.sign.AuthLaunchTask
import app.sign.AuthRequestHandler
import app.viewinterop.BaseHolder
import app.viewinterop.ViewHolder
import com.valtatix.android.internal.common.model.WCRequest
import com.valtatix.android.internal.common.scope
import com.valtatix.android.verify.model.VerifyContext
import com.valtatix.sign.common.model.vo.clientsync.session.params.SignParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.jvm.internal.t_2

// kind 0: 값 변경 전달, kind 1: 보관된 View 그리기, 그 외: 인증 요청 처리 시작.
class DispatchLambda(first: Any?, second: Any?, third: Any?, kind: Int) : t_2<Any?>(1), Function1<Any?, Any?> {
    @JvmField
    val kind: Int = kind
    /**
     * Kind 0 expects the text callback here, kind 1 the view holder, and other kinds the request
     * handler.
     */
    @JvmField
    val first: Any? = first
    @JvmField
    val second: Any? = second
    @JvmField
    val third: Any? = third

    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(arg: Any?): Any? {
        when (kind) {
            // The full value, including selection, is always stored in second. Third keeps only
            // the last text seen. For example, with "ab" stored, a new value "ab" with a moved
            // cursor updates both states but skips the callback, while "abc" passes "abc" to it.
            0 -> {
                val value = arg as FieldValue
                (second as n0_2<Any?>).value = value
                val lastText = third as n0_2<Any?>
                // A null stored text never equals the new text, so the first update always reaches
                // the callback.
                val unchanged = lastText.value as String? == value.annotatedText.text
                val annotated = value.annotatedText
                lastText.value = annotated.text
                // 텍스트가 바뀐 경우에만 콜백을 부른다.
                if (!unchanged) {
                    (first as Function1<Any?, Any?>).invoke(annotated.text)
                }
                return Unit
            }
            1 -> {
                val drawScope = arg as DrawScopeRef
                val holder: BaseHolder = first as ViewHolder
                val node = second as TreeNode
                val view: View = third as ViewHolder
                val drawCanvas = drawScope.drawContext().canvas()
                // The value 8 is View.GONE, so a gone view is never drawn. isDrawing stays true
                // only for the duration of the draw.
                if (holder.view.visibility != 8) {
                    holder.isDrawing = true
                    val owner = node.owner
                    val host: HostView? = if (owner is HostView) owner else null
                    // Drawing happens only when the node's owner is a HostView. For any other
                    // owner, isDrawing is set and reset without drawing.
                    if (host != null) {
                        val canvas = CanvasBridge.nativeCanvas(drawCanvas)
                        host.`getAndroidViewsHandler$ui_release`()
                        view.draw(canvas)
                    }
                    holder.isDrawing = false
                }
                return Unit
            }
            else -> {
                val verifyContext = arg as VerifyContext
                val handler = first as AuthRequestHandler
                val request = second as WCRequest
                val params = third as SignParams.SessionAuthenticateParams
                // launch returns at once, so invoke finishes before the authentication task runs.
                // The verify context comes from the argument and the rest from the captured
                // fields.
                scope.launch(block = AuthLaunchTask(handler, request, params, verifyContext, null) as suspend CoroutineScope.() -> Unit)
                return Unit
            }
        }
    }
}
