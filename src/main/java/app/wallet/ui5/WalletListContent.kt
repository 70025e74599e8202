/*
 * Fills a lazy list with up to four wallet rows, followed by one item that shows the total count.
 * WalletListItemContent builds the rows over the trimmed list, so the count given to items always
 * equals that list's size.
 */
package app.wallet.ui5

import app.ui.action.WalletClickAction
import app.ui.composable.ComposableSlot
import app.ui.lazy.ListScope
import app.ui.list.ItemTypeProvider
import app.ui.node.ClickAction
import ui.ListItemLambda
import com.valtatix.android.internal.common.modal.data.model.Wallet
import kotlin.collections.take
import kotlin.jvm.functions.Function1

class WalletListContent(
    private val banReport: List<Wallet>,
    private val launchTime: Int,
    private val onClick: ClickAction,
    private val client: WalletClickAction
) : Function1<ListScope, Unit> {
    override fun invoke(instanceEntry: ListScope) {
        val list = banReport.take(4)
        val size = list.size
        val contentType = ItemTypeProvider(list, 6)
        val itemContent = WalletListItemContent(list, client)
        val slot = ComposableSlot(true, -1091073711, itemContent)
        instanceEntry.items(size, null, contentType, slot)

        // Counts of 10 or more that are not a multiple of ten are rounded down and shown with a "+"
        val count = launchTime
        // Counts below 10, negatives included, show as they are. For example, 37 becomes "30+", 40
        // stays "40" and 123 becomes "120+".
        val text = if (count < 10) {
            count.toString()
        } else {
            val remainder = count % 10
            if (remainder != 0) {
                "${count - remainder}+"
            } else {
                count.toString()
            }
        }

        instanceEntry.item(content = ComposableSlot(true, 57684171, ListItemLambda(text, onClick)))
    }
}
