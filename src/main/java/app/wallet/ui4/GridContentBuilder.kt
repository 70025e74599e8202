/*
 * Kind 0 fills a lazy grid with wallet cards; any other kind places a measured child at an offset
 * computed from the measure result. The three arg fields carry values whose types depend on kind.
 * For kind 0 they are the wallet list, the selected wallet and the click callback; otherwise they
 * are the measure object, the measure result and the placeable.
 */
package app.wallet.ui4

import app.compose.lambda.ComposableItemLambda
import app.coroutines.WalletContentType
import app.layout.placement.MeasureResult
import app.layout.placement.Placeable
import app.layout.placement.PlacementScope
import app.lazy.scroll.LazyGridScope
import app.unit.PackedOffset
import app.wallet.layout.WalletGridMeasure
import kotlin.jvm.functions.Function1
import session.model.Wallet as WalletModel

class GridContentBuilder(
    val arg0: Any?,
    val arg1: Any?,
    val arg2: Any?,
    val kind: Int,
) : Function1<Any?, Unit> {

    override fun invoke(p1: Any?) {
        when (kind) {
            0 -> {
                val scope = p1 as LazyGridScope
                val wallets = arg0 as List<WalletModel>
                val selected = arg1 as WalletModel?
                val onClick = arg2 as Function1<WalletModel, Unit>
                // The item count equals the list size, so every index that WalletGridItem receives
                // is valid for wallets.
                val size = wallets.size
                val key: ((Int) -> Any)? = null
                val contentType = WalletContentType(wallets, 6)
                val itemContent = WalletGridItem(wallets, selected, onClick)
                scope.items(size, key, contentType, ComposableItemLambda(true, 1229287273, itemContent))
            }
            else -> {
                val placeable = arg2 as Placeable
                val scope = p1 as PlacementScope
                val measure = arg0 as WalletGridMeasure
                val result = arg1 as MeasureResult
                val h = (measure.offset.invoke(result) as PackedOffset).packed
                // x is stored in the high 32 bits, y in the low 32 bits
                val width = (h shr 32).toInt()
                // Masking keeps the low 32 bits before narrowing. Example: a packed value of (3L
                // shl 32) or 5L unpacks to 3 and 5, which are passed as the x and y position.
                val height = (h and 4294967295L).toInt()
                // rtlAware picks placeRelative; otherwise place is called with the extra arguments
                // null and 12 as they stand.
                if (measure.rtlAware) {
                    PlacementScope.placeRelative(scope, placeable, width, height)
                } else {
                    PlacementScope.place(scope, placeable, width, height, null, 12)
                }
            }
        }
    }
}
