/*
 * Implements many unrelated one-argument callbacks in one class, choosing the behaviour by an
 * integer kind and casting the stored target and the argument to what that branch needs. The
 * branches cover state writes, text field changes, clamped scrolling, cancellation, chain
 * selection with navigation, and deserializing a type alias from cached bytes. Others scroll a
 * lazy list, traverse nodes to collect prefetch state or check drag targets, and read a class's
 * members and annotations by reflection. The last ones place a placeable and render a type
 * argument. Two constructors fix the kind and keep one argument as target (the drag one also keeps
 * its start event and node); the third takes both directly.
 */
package app.dispatch

import android.os.CancellationSignal
import androidx.compose.foundation.lazy.layout.LazyLayoutItemProvider
import androidx.compose.foundation.lazy.layout.LazyLayoutSemanticsModifierNode
import androidx.compose.foundation.lazy.layout.TraversablePrefetchStateNode
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.viewModelScope
import app.annotations.AnnotationList
import app.annotations.EmptyAnnotations
import app.chain.NavChain
import app.checks.Preconditions
import app.classfile.ClassFileContent
import app.classfile.ClassFileSource
import app.classfile.MemberSignature
import app.codec.AnnotatedText
import app.codec.State
import app.compose.layout.ScrollState
import app.compose.layout.SelectionMode
import app.compose.layout.TextFieldStateHolder
import app.core.Name
import app.core.NameConstants
import app.core.Placeable
import app.core.PlacementScope
import app.core.ProtoTypeAlias
import app.core.ProtoVisibility
import app.core.TraversalNode
import app.core.TraversalResult
import app.dnd.DragNode
import app.dnd.DragStartEvent
import app.javatypes.TypeAttributes
import app.javatypes.TypeResolutionContext
import app.meta.ModuleContext
import app.meta.scope.CompatHolder
import app.meta.scope.TypeAliasStub
import app.navigation.NavComposeUtils
import app.proto.ProtoFlags
import app.qualifiers.Qualifiers
import app.reflect.TypeMapper
import app.render.TypeRenderer
import app.resolve.ClassIdResolver
import app.sign.di.Presenter
import app.source.AnnotationSourceElement
import app.source.ClassFileId
import app.tasks.ClassDesc
import app.tasks.Task
import app.types.ResolvedType
import app.types.TypeArgument
import app.types.Variance
import app.types.refine.KotlinTypeRefiner
import app.util.AnnotationMapper
import app.visit.FieldSignature
import java.io.ByteArrayInputStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import session.model.NavRoute

class MultiLambda : Function1<Any?, Any?> {
    /**
     * Chooses the branch in invoke. Any value not matched by 0 through 13 goes to the type
     * argument rendering branch.
     */
    val kind: Int
    val target: Any?
    private var startEvent: DragStartEvent? = null
    private var sessionNode: DragNode? = null

    constructor(event: DragStartEvent, node: DragNode, ref: kotlin.jvm.internal.G_2) {
        this.kind = 9
        this.target = ref
        this.startEvent = event
        this.sessionNode = node
    }

    /**
     * Keeps only descriptor, which may be null, with the kind fixed at 11.
     */
    constructor(descriptor: ClassDesc?, context: TypeResolutionContext, type: ResolvedType, attributes: TypeAttributes) {
        this.kind = 11
        this.target = descriptor
    }

    constructor(target: Any?, kind: Int) {
        this.kind = kind
        this.target = target
    }

    override fun invoke(p1: Any?): Any? {
        when (kind) {
            0 -> {
                val host = target as EffectHost
                // Returns a new DisposeCallback of kind 0 around the host rather than acting at
                // once.
                return DisposeCallback(host, 0)
            }
            1 -> {
                val value = p1 as State?
                val fallback = target as androidx.compose.runtime.MutableState<State?>
                // A null state is stored as is, and the branch always returns Unit.
                fallback.value = value
                return Unit
            }
            2 -> {
                val value = p1 as TextFieldValue
                val holder = target as TextFieldStateHolder
                var shouldReset = false
                val text = value.text
                val current = holder.annotatedText
                // Selection is reset only when the text differs from the holder's current text,
                // and a null annotatedText counts as different. A change that keeps the text
                // leaves the selection mode as it was.
                if (text != current?.text) {
                    shouldReset = true
                }
                if (shouldReset) {
                    val mode = SelectionMode.None
                    holder.selectionState.value = mode
                }
                // Both offsets are zeroed on every call, before the change is forwarded, so the
                // callback sees the holder already reset.
                val zeroOffset = AnnotatedText.ZERO_OFFSET
                holder.dragPosition = zeroOffset
                holder.currentOffset = zeroOffset
                holder.onValueChange.invoke(value)
                val record = holder.layoutRecord
                val layout = record.layout
                // The layout is invalidated after the callback so that it reflects the new value;
                // with no layout attached nothing happens.
                layout?.invalidate(record, null)
                return Unit
            }
            3 -> {
                val delta = (p1 as Number).toFloat()
                val scroll = target as ScrollState
                val total = scroll.value() + delta
                val max = scroll.max
                // Clamps the move to 0..max. With value 90, max 100 and delta 20, the total 110
                // exceeds max, so 10 is applied. With value 20 and delta -30, the total -10 is
                // below 0, so -20 is applied.
                val adjusted = if (total > max.value) {
                    max.value - scroll.value()
                } else if (total < 0.0f) {
                    -scroll.value()
                } else {
                    delta
                }
                val state = scroll.state
                val newValue = scroll.value() + adjusted
                state.value = newValue
                // Returns the delta actually consumed, which may be smaller than requested; the
                // state now holds the old value plus that amount.
                return adjusted
            }
            4 -> {
                val throwable = p1 as Throwable?
                if (throwable != null) {
                    (target as CancellationSignal).cancel()
                }
                return Unit
            }
            5 -> {
                val chain = p1 as NavChain
                val presenter = target as Presenter
                // selectChain runs in a launched coroutine, so the state reset and navigation
                // below happen without waiting for it to finish.
                presenter.viewModelScope.launch {
                    presenter.selectChain(chain)
                }
                presenter.state = Presenter.initialState()
                presenter.navigateTo(NavRoute.CONNECT_YOUR_WALLET.path)
                return Unit
            }
            6 -> {
                val name = p1 as Name
                val holder = target as CompatHolder
                val module = holder.ownerClass.module
                // Returns null when the cache holds no bytes for the name or the parser yields
                // nothing.
                val bytes = holder.cache.get(name) as ByteArray?
                if (bytes != null) {
                    val input = ByteArrayInputStream(bytes)
                    val registry = module.context.protocol
                    val parsed = ProtoTypeAlias.parser.parseFrom(input, registry) as ProtoTypeAlias?
                    if (parsed != null) {
                        val resolver = module.resolver
                        val owner = resolver.module
                        val stringTable = owner.nameResolver
                        val typeTable = owner.typeTable
                        val result = parsed.annotationList.map { resolver.annotationDecoder.deserialize(it, stringTable) }
                        // An empty decoded list maps to the shared EmptyAnnotations instead of a
                        // new AnnotationList.
                        val annotations = if (result.isEmpty()) EmptyAnnotations else AnnotationList(result)
                        val visibility = NavComposeUtils.mapVisibility(ProtoFlags.VISIBILITY.get(parsed.flags) as ProtoVisibility)
                        val storage = owner.context.storage
                        val container = owner.container
                        val aliasName = AnnotationMapper.nameAt(stringTable, parsed.name)
                        val nameResolver = owner.nameResolver
                        val versionRequirements = owner.versionRequirements
                        val containerSource = owner.containerSource
                        // The stub is built before the scope because the scope is created from the
                        // stub and its type parameters. Its expansions are filled in only
                        // afterward.
                        val stub = TypeAliasStub(
                            storage,
                            container,
                            annotations,
                            aliasName,
                            visibility,
                            parsed,
                            nameResolver,
                            typeTable,
                            versionRequirements,
                            containerSource
                        )
                        val typeParams = parsed.typeParameterList
                        val scope = ModuleContext.createScope(owner, stub, typeParams).scope
                        val bounds = scope.bounds()
                        val bits = parsed.bits
                        // Bit 4 means the underlying type is stored inline, and bit 8 that it is
                        // an id into the type table. With neither set the alias is rejected, so
                        // bits holding only 8 read underlyingTypeId through typeTable.
                        val underlying = if ((bits and 4) == 4) {
                            parsed.underlyingType
                        } else {
                            if ((bits and 8) != 8) {
                                throw IllegalStateException("No underlyingType in ProtoBuf.TypeAlias")
                            }
                            typeTable.resolve(parsed.underlyingTypeId)
                        }
                        val resolvedUnderlying = scope.resolve(underlying, false)
                        val expandedBits = parsed.bits
                        // The expanded type follows the same rule, with 0x10 for inline and 0x20
                        // for a type table id, and also throws when neither is set.
                        val expanded = if ((expandedBits and 0x10) == 16) {
                            parsed.expandedType
                        } else {
                            if ((expandedBits and 0x20) != 32) {
                                throw IllegalStateException("No expandedType in ProtoBuf.TypeAlias")
                            }
                            typeTable.resolve(parsed.expandedTypeId)
                        }
                        // Bounds, underlying and expanded types all come from the same scope, so
                        // they share the alias's type parameters.
                        stub.setExpansions(bounds, resolvedUnderlying, scope.resolve(expanded, false))
                        return stub
                    }
                }
                return null
            }
            7 -> {
                val idx = (p1 as Number).toInt()
                val node = target as LazyLayoutSemanticsModifierNode
                val itemProvider = node.itemProviderLambda.invoke() as LazyLayoutItemProvider
                // Accepts only 0 until itemCount; with 5 items, index 5 or -1 throws before any
                // scroll is launched.
                if (idx < 0 || idx >= itemProvider.itemCount) {
                    throw IllegalArgumentException("Can't scroll to index $idx, it is out of bounds [0, ${itemProvider.itemCount})")
                }
                // Scrolling runs in a launched coroutine, so true is returned before the scroll
                // completes.
                node.coroutineScope.launch {
                    node.state.scrollToItem(idx)
                }
                return true
            }
            8 -> {
                val node = p1 as TraversalNode
                val state = (node as TraversablePrefetchStateNode).prefetchState
                val list = target as Ref.ObjectRef<MutableList<Any?>?>
                val current = list.element
                // Creates the list on the first visited node and appends on later ones, writing it
                // back to the ref each time.
                val updated = if (current != null) {
                    current.add(state)
                    current
                } else {
                    mutableListOf<Any?>(state)
                }
                list.element = updated
                // Skipping the subtree means nodes nested under a collected node are not visited,
                // while siblings still are.
                return TraversalResult.SkipSubtreeAndContinueTraversal
            }
            9 -> {
                val node = p1 as DragNode
                // Only drag target nodes are checked and descended into; for any other node its
                // subtree is skipped.
                val result = if (node.isTarget) {
                    // A non-null self at the start of a session is reported through
                    // Preconditions.fail.
                    if (node.self != null) {
                        Preconditions.fail("DragAndDropTarget self reference must be null at the start of a drag and drop session")
                    }
                    // The target is asked to accept the event; one that does joins the session.
                    node.self = node.onStartTransfer(startEvent!!)
                    val accepted = node.self != null
                    if (accepted) {
                        sessionNode!!.requireOwner().dragAndDropManager.registerTargetInterest(node)
                    }
                    val ref = target as kotlin.jvm.internal.G_2
                    ref.a = ref.a || accepted
                    TraversalResult.ContinueTraversal
                } else {
                    TraversalResult.SkipSubtreeAndContinueTraversal
                }
                return result
            }
            10 -> {
                val task = target as Task<*>
                // Cancels with argument false and returns Unit whatever state the task is in.
                task.cancel(false)
                return Unit
            }
            11 -> {
                p1 as KotlinTypeRefiner
                val classId = target as ClassDesc?
                if (classId != null) {
                    // the class resolved for this id is returned
                    return ClassIdResolver.fromDesc(classId)
                }
                return null
            }
            12 -> {
                val classId = p1 as ClassFileId
                val scope = target as ClassFileSource
                // The field and method maps are the same instances later returned in
                // ClassFileContent; the signature map is passed on empty.
                val fieldMap = HashMap<Any?, Any?>()
                val methodMap = HashMap<Any?, Any?>()
                val signature = HashMap<Any?, Any?>()
                val classFile = FieldSignature(scope, fieldMap, methodMap)
                val klass = classId.klass
                val methods = klass.declaredMethods
                var idx = 0
                while (idx < methods.size) {
                    val method = methods[idx]
                    val methodName = method.name
                    val obj = Name.identifier(methodName)
                    // The descriptor is an opening parenthesis, each parameter's
                    // TypeMapper.toCallable form in declaration order, a closing parenthesis, then
                    // the return type's form.
                    val sb = java.lang.StringBuilder("(")
                    val paramTypes = method.parameterTypes
                    var i = 0
                    while (i < paramTypes.size) {
                        sb.append(TypeMapper.toCallable(paramTypes[i]))
                        i++
                    }
                    sb.append(")")
                    sb.append(TypeMapper.toCallable(method.returnType))
                    val desc = sb.toString()
                    val methodVisitor = classFile.lastReturnIndex(obj, desc)
                    val annotations = method.declaredAnnotations
                    i = 0
                    while (i < annotations.size) {
                        val annotation = annotations[i]
                        Qualifiers.addAnnotation(methodVisitor, annotation)
                        i++
                    }
                    val paramAnnotations = method.parameterAnnotations
                    // Parameter annotations are reported by position, one visitor call per
                    // annotation; a parameter with none produces no call.
                    for ((index, anns) in paramAnnotations.withIndex()) {
                        var j = 0
                        while (j < anns.size) {
                            val annotation = anns[j]
                            val type = AnnotationMapper.type(annotation)
                            val annoType = AnnotationMapper.javaClass(type)
                            val annotationId = TypeMapper.classId(annoType)
                            val sourceElement = AnnotationSourceElement(annotation)
                            val paramVisitor = methodVisitor.visitParameterAnnotation(index, annotationId, sourceElement)
                            if (paramVisitor != null) {
                                Qualifiers.addArgs(paramVisitor, annotation, annoType)
                            }
                            j++
                        }
                    }
                    // Each method visitor is closed only after its own annotations and all its
                    // parameter annotations have been reported.
                    methodVisitor.visitEnd()
                    idx++
                }
                val constructors = klass.declaredConstructors
                idx = 0
                while (idx < constructors.size) {
                    val constructor = constructors[idx]
                    val scopeConstructor = NameConstants.constructorName
                    val sb = java.lang.StringBuilder("(")
                    val paramTypes = constructor.parameterTypes
                    var i = 0
                    while (i < paramTypes.size) {
                        sb.append(TypeMapper.toCallable(paramTypes[i]))
                        i++
                    }
                    // Constructors always get a V return in their descriptor and share the name
                    // from NameConstants.
                    sb.append(")V")
                    val desc = sb.toString()
                    val methodVisitor = classFile.lastReturnIndex(scopeConstructor, desc)
                    val annotations = constructor.declaredAnnotations
                    i = 0
                    while (i < annotations.size) {
                        val annotation = annotations[i]
                        Qualifiers.addAnnotation(methodVisitor, annotation)
                        i++
                    }
                    val paramAnnotations = constructor.parameterAnnotations
                    if (paramAnnotations.isNotEmpty()) {
                        // annotations may cover only the trailing parameters
                        val startIndex = constructor.parameterTypes.size - paramAnnotations.size
                        var paramIndex = 0
                        for (anns in paramAnnotations) {
                            var j = 0
                            while (j < anns.size) {
                                val annotation = anns[j]
                                val type = AnnotationMapper.type(annotation)
                                val annoType = AnnotationMapper.javaClass(type)
                                val annotationId = TypeMapper.classId(annoType)
                                val sourceElement = AnnotationSourceElement(annotation)
                                // With three parameter types and two annotation arrays, startIndex
                                // is 1, so the arrays are reported for parameters 1 and 2.
                                val paramVisitor = methodVisitor.visitParameterAnnotation(paramIndex + startIndex, annotationId, sourceElement)
                                if (paramVisitor != null) {
                                    Qualifiers.addArgs(paramVisitor, annotation, annoType)
                                }
                                j++
                            }
                            paramIndex++
                        }
                    }
                    methodVisitor.visitEnd()
                    idx++
                }
                val fields = klass.declaredFields
                idx = 0
                while (idx < fields.size) {
                    val cache = fields[idx]
                    val fieldName = cache.name
                    val javaName = Name.identifier(fieldName)
                    val fieldType = cache.type
                    val fieldDesc = TypeMapper.toCallable(fieldType)
                    val sb2 = java.lang.StringBuilder()
                    val builder = sb2.append(javaName.asString())
                    builder.append('#')
                    builder.append(fieldDesc)
                    // Field keys take the form name#descriptor, so a field named count whose type
                    // maps to form X is keyed count#X.
                    val fieldKey = sb2.toString()
                    val fieldSig = MemberSignature(fieldKey)
                    val list = java.util.ArrayList<Any?>()
                    val annotations = cache.declaredAnnotations
                    var i = 0
                    while (i < annotations.size) {
                        val annotation = annotations[i]
                        val type = AnnotationMapper.type(annotation)
                        val annoType = AnnotationMapper.javaClass(type)
                        val annotationId = TypeMapper.classId(annoType)
                        val element = AnnotationSourceElement(annotation)
                        // Field annotations go through the owner's visitAnnotation with the
                        // per-field list, not through a method visitor.
                        val wrapper = classFile.owner as ClassFileSource
                        val vis = wrapper.visitAnnotation(annotationId, element, list)
                        if (vis != null) {
                            Qualifiers.addArgs(vis, annotation, annoType)
                        }
                        i++
                    }
                    // A field with no collected annotations adds no entry to the secondary map.
                    if (list.isNotEmpty()) {
                        val map = classFile.secondary as HashMap<Any?, Any?>
                        map.put(fieldSig, list)
                    }
                    idx++
                }
                return ClassFileContent(fieldMap, methodMap, signature)
            }
            13 -> {
                // Places the placeable at the scope's origin, with no offset.
                PlacementScope.place(p1 as PlacementScope, target as Placeable, 0, 0)
                return Unit
            }
            else -> {
                val argument = p1 as TypeArgument
                // A star projection renders as * without consulting the renderer.
                if (argument.isStar()) {
                    return "*"
                } else {
                    val mapper = target as TypeRenderer
                    val type = argument.type
                    val rendered = mapper.render(type)
                    val arr = argument.variance
                    val INVARIANT = Variance.INVARIANT
                    // An invariant argument renders as the bare type. Any other variance is
                    // prefixed with its toString and a space.
                    return if (arr == INVARIANT) {
                        rendered
                    } else {
                        arr.toString() + " " + rendered
                    }
                }
            }
        }
    }
}
