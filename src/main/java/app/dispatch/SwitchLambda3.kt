/*
 * Packs eleven unrelated one-argument functions into one class: tag picks a branch, first and
 * second are captured values, and the invoke argument p1 is cast to whatever that branch expects.
 * Cases cover callback registration, navigation graph setup, child placement, semantics,
 * transitions, back-stack handling and signature building. Tags 0 to 9 have their own branches,
 * and any other tag runs the signature-builder branch. A mismatched type for the chosen tag throws
 * ClassCastException only when invoke runs.
 */
package app.dispatch

import account.AccountContent
import account.AccountViewModel
import account.ChangeNetworkContent
import account.WalletInfoContent
import adapters.FunctionAdapter
import android.content.Context
import animated.AnimatedRoutes
import animspec.FiniteSpec
import animspec.OffsetSpec
import chainswitch.ChainIdArgument
import chainswitch.ChainSwitchContent
import composeui.TrackedLambda
import descriptors.ClassMemberScope
import elements.NamedDeclaration
import elements.PropertyDeclaration
import geometry.PackedOffset
import kotlin.jvm.internal.Lambda
import layout.PlacedItem
import layout.PlacementReceiver
import model.TimedRecord
import model.TimedSource
import modifiers.Chain
import names.Identifier
import navigation.Arguments
import navigation.BackStackEntry
import navigation.GraphBuilder
import navigation.HostController
import navigation.RouteNavigator
import nodes.TreeNode
import routes.Route
import screens.ScreenRoutes
import semantics.LabeledAction
import semantics.SemanticsConfig
import semantics.SemanticsKeys
import semantics.SemanticsReceiver
import semantics.SemanticsSetters
import sheet.SheetNavigator
import signatures.Qualifiers
import signatures.SignatureBuilder
import text.Strings
import transitions.Transitions

/** Single-argument function whose behaviour is chosen by [tag]. */
class SwitchLambda3(
    @JvmField val tag: Int,
    @JvmField val first: Any?,
    @JvmField val second: Any?,
) : Lambda<Any?>(1), (Any?) -> Any? {
    /**
     * Fixes tag at 4, so invoking with a string first passes it to the function and then runs the
     * action.
     */
    constructor(function: (String) -> Any?, action: MultiCaseAction) : this(4, function, action)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?): Any? {
        when (this.tag) {
            0 -> {
                val context = this.first as Context
                val applicationContext = context.applicationContext
                val callbacks = this.second as ConfigurationCallbacks
                // The callbacks are registered on the application context, not on the given
                // context, and the returned DisposeAction carries both the original context and
                // the callbacks.
                applicationContext.registerComponentCallbacks(callbacks)
                return DisposeAction(0, context, callbacks)
            }
            1 -> {
                val builder = p1 as GraphBuilder
                val path = Route.ACCOUNT.path
                val viewModel: AccountViewModel
                // The one view model taken from first is shared by the account, change-network and
                // chain-switch screens.
                val accountContent = AccountContent(this.second as HostController, (this.first as AccountViewModel).also { viewModel = it })
                ScreenRoutes.add(builder, path, TrackedLambda(true, -1739295116, accountContent))
                val changeNetworkPath = Route.CHANGE_NETWORK.path
                val changeNetworkContent = ChangeNetworkContent(viewModel, 0)
                ScreenRoutes.add(builder, changeNetworkPath, TrackedLambda(true, -917995235, changeNetworkContent))
                ScreenRoutes.add(builder, Route.WHAT_IS_WALLET.path, WalletInfoContent.INSTANCE)
                // The route gains two path placeholders after the base path: if the base were x,
                // the pattern is x/{chainId}&{title}. Only chainId gets an argument declaration
                // below.
                val chainSwitchRoute = Strings.concat(Route.CHAIN_SWITCH_REDIRECT.path, "/{chainId}&{title}")
                val arguments = listOf(Arguments.named("chainId", ChainIdArgument.INSTANCE))
                val chainSwitchContent = ChainSwitchContent(viewModel)
                AnimatedRoutes.screen(builder, chainSwitchRoute, arguments, content = TrackedLambda(true, 1670056337, chainSwitchContent))
                return Unit
            }
            2 -> {
                val scope = p1 as PlacementReceiver
                // Either list may be null, and a null list is skipped. Entries in this first list
                // carry a PackedOffset whose packed long is used as it stands.
                val placements = this.first as List<*>?
                if (placements != null) {
                    val size = placements.size
                    for (index in 0 until size) {
                        val pair = placements[index] as Pair<*, *>
                        PlacementReceiver.placeAt(scope, pair.first as PlacedItem, (pair.second as PackedOffset).packedValue)
                    }
                }
                val lazyPlacements = this.second as List<*>?
                if (lazyPlacements != null) {
                    val size = lazyPlacements.size
                    for (index in 0 until size) {
                        val pair = lazyPlacements[index] as Pair<*, *>
                        val item = pair.first as PlacedItem
                        // Here the offset is produced lazily by an optional provider called at
                        // placement time. A null provider places the item at packed value 0L.
                        val offsetProvider = pair.second as (() -> Any?)?
                        PlacementReceiver.placeAt(scope, item, if (offsetProvider != null) (offsetProvider.invoke() as PackedOffset).packedValue else 0L)
                    }
                }
                return Unit
            }
            3 -> {
                val receiver = p1 as SemanticsReceiver
                SemanticsSetters.setLabel(receiver, this.first as String)
                // The action is stored with a null label, and the second function is adapted as
                // its handler.
                val handler = FunctionAdapter(this.second as () -> Any?, 1)
                val key = SemanticsKeys.ACTION
                val action = LabeledAction(null, handler)
                (receiver as SemanticsConfig).set(key, action)
                return Unit
            }
            4 -> {
                val text = p1 as String
                (this.first as (String) -> Any?).invoke(text)
                (this.second as MultiCaseAction).invoke()
                return Unit
            }
            5 -> {
                // The result combines a fade-in driven by the first spec with a slide-in driven by
                // the second.
                return Transitions.fadeEnter(this.first as FiniteSpec).plus(Transitions.slideEnter(this.second as OffsetSpec))
            }
            6 -> {
                val entry = p1 as BackStackEntry
                val navigator: RouteNavigator = this.first as SheetNavigator
                // Entries found in the set read from second's value have their transition
                // completed; any other entry is popped, with false passed to popEntry.
                if (((this.second as androidx.compose.runtime.A1_2).value as Set<*>).contains(entry)) {
                    navigator.navigatorState().completeTransition(entry)
                } else {
                    navigator.navigatorState().popEntry(entry, false)
                }
                return Unit
            }
            7 -> {
                // The incoming chain is the receiver of combine, so it comes before the captured
                // chain in the combined result.
                val chain = p1 as Chain
                (this.first as TreeNode).applyChain(chain.combine(this.second as Chain))
                return Unit
            }
            8 -> {
                // Any Number is accepted and converted with toLong, so an Int 5 becomes 5L and a
                // Double 2.9 becomes 2L. The other four fields are copied from the source into the
                // new record.
                val longValue = (p1 as Number).toLong()
                val function = this.first as (TimedRecord) -> Any?
                val source = this.second as TimedSource
                function.invoke(TimedRecord(source.key, source.title, source.payload, source.extra, longValue))
                return Unit
            }
            9 -> {
                val accessorName = p1 as Identifier
                val scope = this.second as ClassMemberScope
                val declaration: NamedDeclaration = this.first as PropertyDeclaration
                // If the captured property matches the name, it alone is returned. Otherwise
                // declared members come first and supertype members follow, even though the
                // supertype lookup runs first.
                return if (declaration.name == accessorName) {
                    listOf(declaration)
                } else {
                    val inherited = ClassMemberScope.membersFromSupertypes(scope, accessorName)
                    ClassMemberScope.declaredMembers(scope, accessorName) + inherited
                }
            }
            else -> {
                // Every tag outside 0 to 9 lands here. The first name is a parameter with one
                // plain qualifier and also the return type marked once, and the second name is a
                // parameter with qualifiers plain, plain, marked, marked.
                val builder = p1 as SignatureBuilder
                val name = this.first as String
                val plain = Qualifiers.PLAIN
                builder.parameter(name, arrayOf(plain))
                val otherName = this.second as String
                val marked = Qualifiers.MARKED
                builder.parameter(otherName, arrayOf(plain, plain, marked, marked))
                builder.returns(name, marked)
                return Unit
            }
        }
    }
}
