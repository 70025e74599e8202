/*
 * Groups unrelated one-argument callbacks behind one Function1, with type choosing which body runs
 * and target supplying the object it acts on. The invoke parameter and target are cast in each
 * branch, so a mismatched pairing fails with ClassCastException only when invoked. The bodies
 * cover UI-thread dispatch, placing items and laying out text, pointer and focus handling, a DI
 * bean registration, QR shape styling, name lookup, clipped layer drawing, animation spec choice
 * and node search; any other type cancels target. Most branches return Unit, but some return
 * booleans, collections, specs or null where the caller needs an answer.
 */
package app.dispatch

import android.os.Looper
import android.view.FocusFinder
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.lazy.layout.B_2
import androidx.compose.foundation.lazy.layout.C_2
import androidx.compose.runtime.MutableState
import app.wallet.ui.AccountState
import app.animation.AnimationDefaults
import app.animation.EnterExitAnimation
import app.animation.VisibilityState
import app.calls.CancellableTask
import app.db.query.SingleArgQuery
import app.di.definition.BeanDefinition
import app.di.definition.BeanKind
import app.di.instance.FactoryDefinition
import app.di.module.KoinModule
import app.di.qualifier.Qualifiers
import app.di.registry.KoinScopeRegistry
import app.draw.CanvasDrawContext
import app.drawscope.LayerDrawScope
import app.focus.FocusDirections
import app.focus.FocusMoveEvent
import app.foundation.DragDeltaHandler
import app.foundation.DrawTransformHolder
import app.graphics.ColorValue
import app.hash.HashCombiner
import app.init.AnalyticsFlagDefinition
import session.model.InitParams
import app.interop.EmbeddedViewNode
import app.interop.EmbeddedViews
import app.javamodel.JavaMethod
import app.layer.DrawingLayer
import app.layout.PlaceableItem
import app.layout.PlacementArea
import app.machine.MachineController
import app.modifier.ModifierNode
import app.names.Name
import app.names.QualifiedName
import app.node.NameValueTable
import app.node.NodeOwners
import app.node.TraversableNode
import app.paths.NameUtils
import app.pointer.PointerChange
import app.pointer.PointerMath
import app.presenter.Presenter
import app.qr.builder.ShapesBuilder
import app.qr.shapes.DefaultFrameShape
import app.qr.shapes.DefaultPixelShape
import app.qr.shapes.PixelShape
import app.qr.shapes.RippleStyle
import app.qr.shapes.RoundedBallShape
import app.qr.style.CustomPixelShape
import app.qr.style.QrShapeStyle
import app.resolve.Components
import app.scopes.DeclarationIndex
import app.support.Members
import app.serialdescriptors.DescriptorInfo
import app.serialmodules.SerialContext
import app.sql.SqlStatement
import app.statemachine.StateBuilder
import app.tasks.FunctionRunnable
import app.text.TextNode
import app.codec.AnnotatedText
import app.textlayout.MultiLineParagraph
import app.textlayout.TextIntrinsics
import app.textlayout.TextLayoutInput
import app.codec.TextStyle
import app.textlayout.UnshieldedPattering
import app.transition.TransitionSegment
import app.unit.ConstraintBounds
import app.viewinterop.ViewFactoryHolder
import com.valtatix.android.internal.common.di.AndroidCommonDITags
import java.util.Objects
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.K_2

// Several unrelated one-argument lambdas merged into one class; [type] selects the body.
class SwitchLambda2(val target: Any?, val type: Int) : Function1<Any?, Any?> {
    override fun invoke(p: Any?): Any? {
        when (type) {
            0 -> {
                val p0 = p as Function0<Unit>
                val p1 = target as OwnerView
                val handler = p1.getHandler()
                // Runs the action inline when the view's handler belongs to the calling thread,
                // and posts it otherwise. If the view has no handler and the calling thread has no
                // Looper, both sides are null and the action runs inline. If there is no handler
                // on a Looper thread, the action is neither run nor posted.
                if (handler?.getLooper() == Looper.myLooper()) {
                    p0.invoke()
                } else {
                    val handler2 = p1.getHandler()
                    if (handler2 != null) {
                        handler2.post(FunctionRunnable(p0, 1))
                    }
                }
                return Unit
            }

            1 -> {
                val p0 = p as String?
                val p1 = target as AccountState
                // A null message shows the fixed fallback text instead.
                p1.showError(p0 ?: "Something went wrong")
                return Unit
            }

            2 -> {
                val p0 = p as String
                val p1 = target as CameraState
                p1.openUrl(p0)
                return Unit
            }

            3 -> {
                val p0 = p as PlacementArea
                val p1 = target as ArrayList<*>
                var index = 0
                val size = p1.size
                // Places every item at 0, 0 in list order.
                while (index < size) {
                    PlacementArea.place(p0, p1.get(index) as PlaceableItem, 0, 0)
                    index++
                }
                return Unit
            }

            4 -> {
                val p0 = p as MutableList<Any?>
                val p1 = target as TextNode
                val analyzedShieldedPattern = p1.layoutCache()
                val style = p1.style
                val colorProducer = p1.colorProducer
                // A color from colorProducer overrides the style's color; with no producer, the
                // copy gets ColorValue.UNSPECIFIED.
                val longerTextStyle = TextStyle.copy(
                    style,
                    if (colorProducer != null) colorProducer.produce() else ColorValue.UNSPECIFIED,
                    0L, null, 0L, null, 0, 0L, 16777214
                )
                val patternDocument = analyzedShieldedPattern.layoutDirection
                var unshieldedPattering: UnshieldedPattering? = null
                // A layout is rebuilt only when the cache has a layout direction, a density,
                // measured intrinsics and a measured paragraph. If any one is missing,
                // unshieldedPattering stays null.
                if (patternDocument != null) {
                    val dissimilarPattern = analyzedShieldedPattern.density
                    if (dissimilarPattern != null) {
                        val text = analyzedShieldedPattern.text
                        val annotatedText = AnnotatedText(6, text, null)
                        if (analyzedShieldedPattern.measuredIntrinsics != null && analyzedShieldedPattern.measuredParagraph != null) {
                            // These constraints come from the cache's prevConstraints and are
                            // shared by the layout input and the paragraph, so both describe the
                            // same measurement.
                            val typeId = ConstraintBounds.copy(0, 0, 0, 0, 10, analyzedShieldedPattern.prevConstraints)
                            val triadicPatter = TextLayoutInput(
                                annotatedText,
                                longerTextStyle,
                                emptyList(),
                                analyzedShieldedPattern.maxLines,
                                analyzedShieldedPattern.softWrap,
                                analyzedShieldedPattern.overflow,
                                dissimilarPattern,
                                patternDocument,
                                analyzedShieldedPattern.fontFamilyResolver,
                                typeId
                            )
                            val textWithPatternIndexing = TextIntrinsics(
                                annotatedText,
                                longerTextStyle,
                                emptyList(),
                                dissimilarPattern,
                                analyzedShieldedPattern.fontFamilyResolver
                            )
                            val textFieldUnshieldedPattering = MultiLineParagraph(
                                textWithPatternIndexing,
                                typeId,
                                analyzedShieldedPattern.maxLines,
                                analyzedShieldedPattern.overflow == 2
                            )
                            val dissimilarPatterns = analyzedShieldedPattern.layoutSize
                            unshieldedPattering = UnshieldedPattering(triadicPatter, textFieldUnshieldedPattering, dissimilarPatterns)
                        }
                    }
                }
                // Returns true exactly when a layout was appended to the list, so a false result
                // means the list is unchanged.
                if (unshieldedPattering != null) {
                    p0.add(unshieldedPattering)
                }
                return unshieldedPattering != null
            }

            5 -> {
                val p0 = p as PointerChange
                val p1 = target as DragDeltaHandler
                // The delta is reported before the change is consumed, and consuming then marks
                // the change as handled.
                p1.onDelta(PointerMath.positionDelta(p0, false))
                p0.consume()
                return Unit
            }

            6 -> {
                val p0 = p as String
                val p1 = target as Presenter
                p1.showError(p0)
                return Unit
            }

            7 -> {
                val p0 = p as SqlStatement
                val p1 = target as SingleArgQuery
                // Binds the query's single argument at parameter index 0.
                p0.bind(0, p1.arg)
                return Unit
            }

            8 -> {
                val p0 = p as String
                val p1 = target as MutableState<String>
                p1.value = p0
                return Unit
            }

            9 -> {
                val p0 = p as KoinModule
                // Registers a singleton Boolean definition in the root scope under the analytics
                // tag, produced by AnalyticsFlagDefinition from the init params, with an empty
                // list as its last argument.
                val qualifierKt = Qualifiers.named(AndroidCommonDITags.ENABLE_WEB_3_MODAL_ANALYTICS)
                val p1 = target as InitParams
                val anon = AnalyticsFlagDefinition(p1)
                val scope = KoinScopeRegistry.rootScopeQualifier
                val kind = BeanKind.Singleton
                val emptyList = emptyList<Nothing>()
                val type = Boolean::class
                val t = BeanDefinition(scope, type, qualifierKt, anon, kind, emptyList)
                val beanDef = FactoryDefinition(t)
                p0.register(beanDef)
                return Unit
            }

            10 -> {
                val p0 = p as StateBuilder
                val p1 = target as MachineController
                p0.addAction(DispatchLambda(p1, 2))
                return Unit
            }

            11 -> {
                val p0 = p as FocusMoveEvent
                val p1 = target as EmbeddedViewNode

                val findFocused = EmbeddedViews.viewOf(p1)
                // Nothing happens unless the embedded view currently holds focus.
                if (findFocused.hasFocus()) {
                    val focusOwner = (NodeOwners.requireOwner(p1) as OwnerView).focusOwner
                    val owner = NodeOwners.requireHostView(p1)
                    // A plain View has no children to move between, so focus goes straight to the
                    // host view, and a refusal throws.
                    if (findFocused !is ViewGroup) {
                        if (!owner.requestFocus()) {
                            throw IllegalStateException("host view did not take focus")
                        }
                    } else {
                        val focusedViewBounds = EmbeddedViews.focusedBounds(focusOwner, owner, findFocused)
                        // 130 is View.FOCUS_DOWN
                        val skipFocusedView = FocusDirections.toViewDirection(p0.direction) ?: 130
                        val finder = FocusFinder.getInstance()
                        val v = p1.focusedChild
                        // The search starts from the focused child when there is one, and
                        // otherwise from the focused bounds computed above.
                        val newFocused = if (v != null) {
                            finder.findNextFocus(owner as ViewGroup, v, skipFocusedView)
                        } else {
                            finder.findNextFocusFromRect(
                                owner as ViewGroup,
                                focusedViewBounds,
                                skipFocusedView
                            )
                        }
                        // Focus stays inside only when a candidate is found and
                        // EmbeddedViews.isDescendant accepts it for the embedded view; the event
                        // is then marked consumed. Otherwise the host must take focus, or the call
                        // throws.
                        if (newFocused != null && EmbeddedViews.isDescendant(findFocused, newFocused)) {
                            newFocused.requestFocus(skipFocusedView, focusedViewBounds)
                            p0.consumed = true
                        } else if (!owner.requestFocus()) {
                            throw IllegalStateException("host view did not take focus")
                        }
                    }
                }
                return Unit
            }

            12 -> {
                // The argument is ignored; the result depends only on target.
                return B_2(target as C_2, 0)
            }

            13 -> {
                val p0 = p as Map.Entry<*, *>
                val p1 = target as Collection<Any?>
                // True when the view's transitionName is in target. The entry's value must be a
                // View, or the cast throws.
                return p1.contains((p0.value as View).transitionName)
            }

            14 -> {
                return B_2(target as ViewFactoryHolder, 1)
            }

            15 -> {
                p as SerialContext
                target as DescriptorInfo
                return null
            }

            16 -> {
                val builder = p as ShapesBuilder
                val p0 = target as QrShapeStyle
                // The style picks both the pixel shape and the ball shape, with 0.2f for DEFAULT
                // and 0.4f for ROUNDED; the frame is always DefaultFrameShape.
                val pixelShape: PixelShape = when (p0) {
                    QrShapeStyle.DEFAULT -> DefaultPixelShape()
                    QrShapeStyle.ROUNDED -> CustomPixelShape
                }
                val coroutineScope = builder.options
                var rippleStyle = coroutineScope.shapes
                // Each copy starts from the current options.shapes and is written back before the
                // next one, so the three updates accumulate instead of overwriting one another.
                rippleStyle = RippleStyle.copy(rippleStyle, null, null, pixelShape, 23)
                coroutineScope.shapes = rippleStyle
                val nsView = when (p0) {
                    QrShapeStyle.DEFAULT -> RoundedBallShape(0.2f)
                    QrShapeStyle.ROUNDED -> RoundedBallShape(0.4f)
                }
                rippleStyle = RippleStyle.copy(coroutineScope.shapes, null, nsView, null, 27)
                coroutineScope.shapes = rippleStyle
                val frame = DefaultFrameShape()
                rippleStyle = RippleStyle.copy(coroutineScope.shapes, frame, null, null, 30)
                coroutineScope.shapes = rippleStyle
                return Unit
            }

            17 -> {
                val p0 = p as QualifiedName
                val p1 = target as NameValueTable
                val values = p1.values as Map<*, *>
                // Entries registered for this name itself or for its direct parent
                val matching = LinkedHashMap<Any?, Any?>()
                for (entry in values.entries) {
                    val key = entry.key as QualifiedName
                    if (p0 != key) {
                        // A root name has no parent, so for it only an exact key matches.
                        val parent = if (p0.isRoot()) null else p0.parent()
                        if (parent != key) continue
                    }
                    matching.put(entry.key, entry.value)
                }
                // With no match, the lookup yields null.
                if (matching.isEmpty()) return null
                // The first entry with the shortest remaining tail wins
                var closest: Map.Entry<Any?, Any?>? = null
                var closestLength = 0
                for (entry in matching.entries) {
                    val length = NameUtils.tail(entry.key as QualifiedName, p0).asString().length
                    // The strict comparison keeps the earlier entry when lengths are equal;
                    // matching keeps the iteration order of values.
                    if (closest == null || closestLength > length) {
                        closest = entry
                        closestLength = length
                    }
                }
                return closest?.value
            }

            18 -> {
                val p0 = p as LayerDrawScope
                val p1 = target as DrawingLayer
                val layerClipPath = p1.clipPath
                // Path clipping applies only when clip is on, hasPathClip is set and a path
                // exists; otherwise the content is drawn unclipped.
                if (p1.clip && p1.hasPathClip && layerClipPath != null) {
                    val download = p0.drawContext()
                    val sdkcall = download.size()
                    // The canvas is saved before clipping. The finally block calls
                    // HashCombiner.restore with the size read beforehand, so the clip is undone
                    // even if drawContent throws.
                    download.canvas().save()
                    try {
                        val wrap = ((download.transform as DrawTransformHolder).drawContext as CanvasDrawContext).canvas()
                        wrap.clipPath(layerClipPath)
                        p1.drawContent(p0)
                    } finally {
                        HashCombiner.restore(download, sdkcall)
                    }
                } else {
                    p1.drawContent(p0)
                }
                return Unit
            }

            19 -> {
                val p0 = p as Name
                val members = target as Members
                val util = members.parentScope
                // With a parent scope, the lookup is delegated to it entirely. Without one,
                // declared methods are resolved and filtered by isVisible, then addSynthetic adds
                // its entries for the name.
                return if (util != null) {
                    util.functions.invoke(p0) as Collection<*>
                } else {
                    val result = ArrayList<Any?>()
                    for (obj in (members.declarations.invoke() as DeclarationIndex).findMethods(p0)) {
                        val method = obj as JavaMethod
                        val resolved = members.resolveMethod(method)
                        if (members.isVisible(resolved)) {
                            Objects.requireNonNull((members.context.components as Components).resolverCache)
                            result.add(resolved)
                        }
                    }
                    members.addSynthetic(result, p0)
                    result
                }
            }

            20 -> {
                val p0 = p as TransitionSegment
                val p1 = target as EnterExitAnimation
                // PreEnter to Visible uses the enter spec and Visible to PostExit uses the exit
                // spec, each falling back to AnimationDefaults.defaultSpec when the effect or its
                // spec is null. Any other transition gets the default.
                return if (p0.isTransitioningTo(VisibilityState.PreEnter, VisibilityState.Visible)) {
                    p1.enter.data.effect?.animationSpec ?: AnimationDefaults.defaultSpec
                } else if (p0.isTransitioningTo(VisibilityState.Visible, VisibilityState.PostExit)) {
                    p1.exit.data.effect?.animationSpec ?: AnimationDefaults.defaultSpec
                } else {
                    AnimationDefaults.defaultSpec
                }
            }

            21 -> {
                val p0 = p as TraversableNode
                val p1 = target as K_2
                // An attached node is stored in target and the answer is false; a detached node
                // leaves target untouched and the answer is true.
                if ((p0 as ModifierNode).node.isAttached) {
                    p1.a = p0
                    return false
                }
                return true
            }

            else -> {
                // Any type other than 0 through 21 cancels the task in target and ignores the
                // argument.
                val p1 = target as CancellableTask
                p1.cancel()
                return Unit
            }
        }
    }
}
