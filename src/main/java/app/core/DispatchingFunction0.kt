/*
 * Runs one of twenty-four zero-argument bodies chosen by caseId, each casting the single captured
 * object to the type that case expects. The cases cover layout placement, layer invalidation,
 * view-model factory creation, image memory cache setup, reflection lookups for properties and
 * enums, built-ins settings, a window-extension check and sheet dismissal. The captured object and
 * caseId are fixed at construction, so every invoke of one instance runs the same body. A captured
 * object of the wrong type makes the cast throw ClassCastException, and any caseId outside 0 to
 * 23, negative ones included, falls to the last branch and reads a ValueHolder.
 */
package app.core

import app.builtins.BuiltInsSettings
import app.builtins.JvmBuiltIns
import app.core2.PooledResource
import app.descriptors.CallableKind
import app.descriptors.ClassDescriptor
import app.descriptors.ClassKind
import app.descriptorutils.DescriptorUtils
import app.dispatch.PendingAction
import app.dispatch2.NavBackStackEntry
import app.draw.LayerCache
import app.draw.LayerNode
import app.flow.Operation
import app.flow.StateSnapshot
import app.imagecache.RealStrongCache
import app.imageloader.ImageLoaderOptions
import app.imagerequest.ImagePainter
import app.imagestate.PainterRequest
import app.intrinsics.CompanionObjectMapping
import app.jvmmapping.ClassMapping
import app.jvmnames.JvmNames
import app.lazyjava.ClassScope
import app.lazyjava.EnumScope
import app.lazyjava.MemberScope
import app.memorycache.RealMemoryCache
import app.memorycache.StrongCache
import app.nodes.InvalidatingNode
import app.platform.ComposeHostView
import app.protoutil.JvmProtoUtil
import app.reflectjava.ClassIds
import app.reflection.ClassData
import app.reflection.JavaClasses
import app.reflection.JavaFieldSignature
import app.reflection.JavaMethodSignature
import app.reflection.KotlinPropertySignature
import app.reflection.MappedPropertySignature
import app.reflection.MutablePropertyReference
import app.reflection.PropertyGetter
import app.reflection.PropertyImpl
import app.reflection.PropertyReference
import app.reflection.PropertySetter
import app.reflection.SignatureMapper
import app.relay.MappedFlow
import app.relay.RelayClient
import app.relay.SubscriptionRequestHandler
import app.scopes.KindFilter
import app.serial.DescriptorSource
import app.serial.Descriptors
import app.state.ValueHolder
import app.tasks.EmptyStrongCache
import app.values.LongSource
import app.values.LongValue
import app.viewinterop.ViewFactoryHolder
import app.windowext.WindowExtensionsValidator

import android.app.ActivityManager
import android.app.Application
import android.os.Handler
import android.os.Looper

import androidx.lifecycle.SavedStateViewModelFactory

import com.valtatix.appkit.ui.AppKitSheet
import com.valtatix.foundation.network.model.RelayDTO

import java.lang.reflect.Modifier

import kotlin.jvm.internal.Lambda

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onEach

// Each caseId selects the body that runs for the captured object.
class DispatchingFunction0(
    @JvmField val captured: Any,
    @JvmField val caseId: Int,
) : Lambda<Any?>(0), Function0<Any?> {
    /**
     * Cases run only for their side effect return Unit, case 3 yields null, and the rest return a
     * value, so callers must know what their caseId produces.
     */
    override fun invoke(): Any? = when (caseId) {
                0 -> {
                    // Case 0 places the children of the captured measure delegate's node and then
                    // reconciles what changed, in four passes over the child list.
                    val parent = captured as MeasurePassDelegate
                    val layoutDelegate = parent.layoutDelegate
                    // The placement counter restarts at 0 so that each child placed by
                    // placeChildren below gets a fresh order number.
                    layoutDelegate.nextChildPlaceOrder = 0
                    val children = layoutDelegate.layoutNode.children
                    for (index in 0 until children.size) {
                        val child = (children.content[index] as LayoutNode).layoutDelegate.measurePassDelegate
                        // Each child's old order is saved and its order is set to Int.MAX_VALUE; a
                        // child that placeChildren does not place keeps that value, and the later
                        // pass treats it as not placed.
                        child.previousPlaceOrder = child.placeOrder
                        child.placeOrder = Int.MAX_VALUE
                        child.isPlacedInMotionFrame = false
                        // Only InLayoutBlock usage is cleared before placement; any other usage
                        // value passes through unchanged.
                        if (child.measuredByParent == UsageByParent.InLayoutBlock) {
                            child.measuredByParent = UsageByParent.NotUsed
                        }
                    }

                    // Alignment-line use is cleared for every child before placement, so after
                    // placement the flag shows only what this layout pass did.
                    val layoutNode = layoutDelegate.layoutNode
                    val alignmentChildren = layoutNode.children
                    for (index in 0 until alignmentChildren.size) {
                        (alignmentChildren.content[index] as LayoutNode)
                            .layoutDelegate.measurePassDelegate.alignmentLines.usedDuringParentLayout = false
                    }

                    // Placement runs only after every child has been reset, and the comparisons
                    // below read the orders it leaves behind.
                    parent.innerCoordinator().measureResult().placeChildren()

                    val placedChildren = layoutNode.children
                    for (index in 0 until placedChildren.size) {
                        val child = placedChildren.content[index] as LayoutNode
                        val childDelegate = child.layoutDelegate
                        // A child whose order differs from its saved order has changed position,
                        // so the node's z-sorted children and its layer are invalidated; for
                        // example, a previous order of 2 and a new order of 0 trigger both calls.
                        if (childDelegate.measurePassDelegate.previousPlaceOrder != child.placeOrder) {
                            layoutNode.onZSortedChildrenInvalidated()
                            layoutNode.invalidateLayer()
                            // An order still at Int.MAX_VALUE means the child was not placed in
                            // this pass, so its subtree is marked not placed; a child left
                            // unplaced twice has previous and current both at MAX_VALUE, which
                            // never reaches this branch.
                            if (child.placeOrder == Int.MAX_VALUE) {
                                if (childDelegate.lookaheadActive) {
                                    // The !! relies on a lookahead delegate existing whenever
                                    // lookaheadActive is true; if it is missing, this throws
                                    // NullPointerException.
                                    childDelegate.lookaheadPassDelegate!!.markSubtreeAsNotPlaced(false)
                                }
                                childDelegate.measurePassDelegate.markSubtreeAsNotPlaced()
                            }
                        }
                    }

                    val finishedChildren = layoutNode.children
                    for (index in 0 until finishedChildren.size) {
                        val alignmentLines =
                            (finishedChildren.content[index] as LayoutNode)
                                .layoutDelegate.measurePassDelegate.alignmentLines
                        // This pass's alignment-line use is copied into the previous flag only
                        // after all placement is done, so it still holds this pass's result when
                        // the next pass clears usedDuringParentLayout.
                        alignmentLines.previousUsedDuringParentLayout = alignmentLines.usedDuringParentLayout
                    }
                    Unit
                }
                1 -> {
                    (captured as NodeCoordinator).wrappedBy?.invalidateLayer()
                    Unit
                }
                2 -> {
                    val navBackStackEntry = captured as NavBackStackEntry
                    (navBackStackEntry.context?.applicationContext as? Application)
                        ?.let {
                            SavedStateViewModelFactory(
                                it,
                                navBackStackEntry,
                                navBackStackEntry.arguments,
                            )
                        } ?: SavedStateViewModelFactory(
                        null,
                        navBackStackEntry,
                        navBackStackEntry.arguments,
                    )
                }
                // Case 3 ignores the captured object and yields null.
                3 -> null
                4 -> {
                    val source: LongSource = captured as LongSource
                    // Case 4 reads the source at each invoke and wraps that reading in a new
                    // LongValue, so the value reflects call time rather than construction time.
                    LongValue(source.current())
                }
                5 -> {
                    // Case 5 builds the image memory cache and sizes it as a fraction of the app's
                    // memory class.
                    val context = (captured as ImageLoaderOptions).context
                    val configuredPercentage =
                        try {
                            val activityManager =
                                context.getSystemService(ActivityManager::class.java) as ActivityManager
                            if (activityManager.isLowRamDevice) 0.15 else 0.2
                        } catch (ignored: Exception) {
                            0.2
                        }

                    // One PooledResource instance is shared by the strong cache and by the
                    // RealMemoryCache built around it.
                    val bitmapPool = PooledResource(1)
                    val cacheSizeBytes =
                        if (configuredPercentage > 0.0) {
                            val memoryClass =
                                try {
                                    val activityManager =
                                        context.getSystemService(ActivityManager::class.java) as ActivityManager
                                    // When bit 0x100000 of the application flags is set, the large
                                    // memory class is used instead of the normal one; any failure
                                    // falls back to 256.
                                    if ((context.applicationInfo.flags and 0x100000) != 0) {
                                        activityManager.largeMemoryClass
                                    } else {
                                        activityManager.memoryClass
                                    }
                                } catch (ignored: Exception) {
                                    256
                                }
                            val bytesPerMegabyte = 1024.0
                            (configuredPercentage * memoryClass * bytesPerMegabyte * bytesPerMegabyte).toInt()
                        } else {
                            0
                        }

                    val strongMemoryCache: StrongCache =
                        if (cacheSizeBytes > 0) {
                            RealStrongCache(cacheSizeBytes, bitmapPool)
                        } else {
                            EmptyStrongCache(bitmapPool, 7)
                        }

                    RealMemoryCache(strongMemoryCache, bitmapPool)
                }
                6 -> {
                    val state = captured as ImagePainter
                    // Case 6 reads the painter's current request from its state holder; the cast
                    // throws if the held value is not a PainterRequest.
                    val snapshotState = state.requestState as androidx.compose.runtime.p1_2
                    snapshotState.value as PainterRequest
                }
                7 -> {
                    val owner = captured as InvalidatingNode
                    // Case 7 drops the cached result first, then invalidates the captured node's
                    // measurement, placement and draw in that order, and reports true.
                    owner.cachedResult = null
                    NodeUtils.invalidateMeasurement(owner)
                    NodeUtils.invalidatePlacement(owner)
                    NodeUtils.invalidateDraw(owner)
                    true
                }
                8 -> {
                    val effect = captured as PendingAction
                    // Case 8 runs the pending action only while the done flag is false; the flag
                    // is read but not set here, so every invoke runs the action again until
                    // something else sets it.
                    val isCompositionLaunched =
                        (effect.doneState as androidx.compose.runtime.p1_2).value as Boolean
                    if (!isCompositionLaunched) {
                        effect.action.invoke()
                    }
                    Unit
                }
                // Case 9 resolves the source's value through Descriptors anew on each invoke.
                9 -> Descriptors.resolve((captured as DescriptorSource).value)
                10 -> {
                    val operation = captured as Operation
                    // Case 10 reads the operation's state through stateLazy and returns its data.
                    val mutableState = operation.stateLazy.value as StateSnapshot
                    mutableState.data
                }
                11 -> {
                    val classData = captured as ClassData
                    val declaredStaticMembers = classData.declaredStaticMembers as Collection<Any?>
                    (classData.inheritedStaticMembers as Collection<Any?>) + declaredStaticMembers
                }
                // Cases 12 and 13 wrap the captured reference in a new getter or setter on each
                // invoke, so no accessor object is shared between calls.
                12 -> PropertyGetter(captured as PropertyReference)
                13 -> PropertySetter(captured as MutablePropertyReference)
                14 -> {
                    val accessor = captured as PropertyImpl
                    // Case 14 finds the Java field that backs the captured property, or null when
                    // there is none.
                    val property = accessor.descriptor()
                    val container = accessor.container
                    // Only Kotlin-declared properties need a field search; a Java field signature
                    // yields its field directly, and method or mapped signatures yield null.
                    when (val jvmProperty = SignatureMapper.mapPropertySignature(property)) {
                        is KotlinPropertySignature -> {
                            val signature = jvmProperty.proto
                            val descriptor = jvmProperty.descriptor
                            val fieldSignature =
                                JvmProtoUtil.getFieldSignature(
                                    signature,
                                    jvmProperty.nameResolver,
                                    jvmProperty.typeTable,
                                    true,
                                )
                            // When no field signature is found, the result is null and no class
                            // lookup happens.
                            if (fieldSignature != null) {
                                val descriptor2 =
                                    descriptor
                                        ?: throw NullPointerException()
                                // A property is treated as living on the outer class when it is
                                // not a fake override and sits in a companion object that either
                                // belongs to a class or enum class and is not a mapped intrinsic
                                // companion, or carries JvmField on the property or its backing
                                // field.
                                val isJvmStaticProperty =
                                    descriptor2.getKind() != CallableKind.FAKE_OVERRIDE &&
                                        (
                                            DescriptorUtils.isCompanionObject(descriptor2.getContainingDeclaration()) &&
                                                (
                                                    DescriptorUtils.isKind(
                                                        descriptor2.getContainingDeclaration().getContainingDeclaration(),
                                                        ClassKind.CLASS,
                                                    ) ||
                                                        DescriptorUtils.isKind(
                                                            descriptor2.getContainingDeclaration().getContainingDeclaration(),
                                                            ClassKind.ENUM_CLASS,
                                                        )
                                                ) &&
                                                !CompanionObjectMapping.isMappedIntrinsicCompanion(
                                                    descriptor2.getContainingDeclaration() as ClassDescriptor,
                                                ) ||
                                                DescriptorUtils.isCompanionObject(descriptor2.getContainingDeclaration()) &&
                                                (
                                                    descriptor2.getBackingField()
                                                        ?.annotations
                                                        ?.hasAnnotation(JvmNames.JVM_FIELD) == true ||
                                                        descriptor2.annotations
                                                            .hasAnnotation(JvmNames.JVM_FIELD)
                                                )
                                        )
                                val containingClass =
                                    if (isJvmStaticProperty || JvmProtoUtil.isMovedFromInterfaceCompanion(signature)) {
                                        container.jClass.enclosingClass
                                    } else {
                                        val containingDeclaration =
                                            descriptor2.getContainingDeclaration()
                                        if (containingDeclaration is ClassDescriptor) {
                                            JavaClasses.toJavaClass(containingDeclaration)
                                        } else {
                                            container.jClass
                                        }
                                    }

                                try {
                                    // A missing field yields null instead of throwing, and a null
                                    // containing class also yields null.
                                    containingClass?.getDeclaredField(fieldSignature.name)
                                } catch (ignored: NoSuchFieldException) {
                                    null
                                }
                            } else {
                                null
                            }
                        }

                        is JavaFieldSignature -> jvmProperty.field
                        is JavaMethodSignature -> null
                        is MappedPropertySignature -> null
                    }
                }
                15 -> {
                    val relayClient = captured as RelayClient
                    // Case 15 wraps the relay service's subscription-request flow and attaches a
                    // SubscriptionRequestHandler with onEach; onEach only adds a step, so the
                    // handler runs only once a caller collects the returned flow.
                    val flow: Flow<RelayDTO.Subscription.Request> =
                        relayClient.relayService.observeSubscriptionRequest()
                    MappedFlow(flow, 1).onEach(SubscriptionRequestHandler(relayClient, null))
                }
                16 -> {
                    val builtIns = captured as JvmBuiltIns
                    // Case 16 runs the settings computation once and then clears it, so a second
                    // invoke on the same built-ins throws AssertionError.
                    val computation =
                        builtIns.settingsComputation
                            ?: throw AssertionError("JvmBuiltins instance has not been initialized properly")
                    val settings = computation.invoke() as BuiltInsSettings
                    builtIns.settingsComputation = null
                    settings
                }
                17 -> {
                    (captured as ViewFactoryHolder).layoutNode.invalidateLayer()
                    Unit
                }
                18 -> {
                    val elementNode = captured as LayerNode
                    // Case 18 creates the layer cache on first use and stores it on the node, so
                    // later invokes reuse the same cache.
                    var nodeCoordinatorCache = elementNode.layerCache
                    if (nodeCoordinatorCache == null) {
                        nodeCoordinatorCache = LayerCache()
                        elementNode.layerCache = nodeCoordinatorCache
                    }

                    // A cache that already has a graphics context is returned untouched; otherwise
                    // it is released and then given the owner's graphics context.
                    if (nodeCoordinatorCache.graphicsContext ==
                        null
                    ) {
                        val graphicsContext =
                            (NodeUtils.requireOwner(elementNode) as ComposeHostView).graphicsContext
                        nodeCoordinatorCache.release()
                        nodeCoordinatorCache.graphicsContext = graphicsContext
                    }

                    nodeCoordinatorCache
                }
                19 -> {
                    val context = captured as WindowExtensionsValidator
                    // Case 19 checks that WindowExtensions, loaded through the provider's loader,
                    // has a public getWindowLayoutComponent returning WindowLayoutComponent as
                    // loaded by the validator's own loader; a missing class or method throws
                    // instead of returning false.
                    val windowExtensionsClass =
                        context.extensionsProvider.loader.loadClass(
                            "androidx.window.extensions.WindowExtensions",
                        )
                    val method =
                        windowExtensionsClass.getMethod("getWindowLayoutComponent")
                    val returnType =
                        context.loader.loadClass(
                            "androidx.window.extensions.layout.WindowLayoutComponent",
                        )

                    // Class objects are compared by identity, so the same class name loaded by two
                    // different loaders does not match.
                    Modifier.isPublic(method.modifiers) && method.returnType == returnType
                }
                20 -> {
                    val page = captured as AppKitSheet
                    // Case 20 dismisses the sheet only when it is added; once its state has been
                    // saved, the dismiss is posted to the main looper instead of running
                    // immediately.
                    if (page.isAdded) {
                        if (!page.isStateSaved) {
                            page.dismiss()
                        } else {
                            Handler(Looper.getMainLooper()).post {
                                page.dismiss()
                            }
                        }
                    }
                    Unit
                }
                21 ->
                    ClassIds.of(
                        ClassMapping.javaClassOf(
                            ClassMapping.kotlinClassOf((captured as ClassScope).owner.element),
                        ),
                    ).asFqName()
                // Case 22 keeps only enum-constant fields and keys them by name; if two entries
                // share a name, associateBy keeps the last one.
                22 -> (captured as EnumScope).fields.compute()
                    .filter { enumType -> enumType.member.isEnumConstant }
                    .associateBy { enumEntry -> enumEntry.name() }
                // Case 23 computes the scope's descriptors with KindFilter.ALL and null as the
                // second argument.
                23 -> (captured as MemberScope).computeDescriptors(KindFilter.ALL, null)
                else -> (captured as ValueHolder).value
            }
}
