/*
 * Routes one-argument callbacks through a single Function1 whose integer type picks the body,
 * casting target, argument and the invoke parameter to whatever that body needs. Bodies 0 to 2 act
 * on UI state: one drops a pending frame request under a lock, one forwards a text offset to a
 * listener, and one places collected items. Bodies 3 and 4 turn a database cursor row into a
 * mapped object, and the remaining bodies log a send or unsubscribe failure. A wrong pairing of
 * type and objects shows up only as a ClassCastException when the callback is invoked.
 */
package app.dispatch

import androidx.compose.runtime.MutableState
import app.engine.ProposalSender
import app.engine.SessionRequestSender
import app.engine.delete.SessionDeleteHandler
import app.foundation.PlacementSpec
import app.foundation.PlacementUtils
import app.geometry.OffsetValue
import app.layout.PlaceableItem
import app.layout.PlacementArea
import app.proposal.db.ProposalDao
import app.proposal.db.ProposalNamespaceDaoImpl
import app.rowmapping.RowMapper
import app.sql.SqlCursor
import app.sqldriver.DatabaseCursor
import app.textlayout.UnshieldedPattering
import app.unit.IntOffsetValue
import com.valtatix.android.internal.common.model.WCRequest
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1

// Several one-argument callbacks merged into one class; [type] selects the body.
class CallbackDispatcher(val type: Int, val target: Any?, val argument: Any?) : Function1<Any?, Any?> {

    /**
     * Row-mapping callback for ProposalDao cursors; it fixes type to 3 so the cursor body that
     * reads this DAO's adapters runs.
     */
    constructor(
        mapper: RowMapper,
        dao: ProposalDao
    ) : this(3, mapper, dao)

    /**
     * Same row mapping for ProposalNamespaceDaoImpl, fixed to type 4.
     */
    constructor(
        mapper: RowMapper,
        dao: ProposalNamespaceDaoImpl
    ) : this(4, mapper, dao)

    override fun invoke(p: Any?): Any? {
        when (type) {
            0 -> {
                val p2 = target as AndroidUiDispatcher
                val request = argument as FrameCallbackRequest<*>

                // The removal happens inside the dispatcher's lock, so it cannot interleave with
                // other code that synchronizes on p2.lock to touch pendingRequests.
                synchronized(p2.lock) {
                    p2.pendingRequests.remove(request)
                }
                return Unit
            }
            1 -> {
                val position = (p as OffsetValue).packed
                // The state may not hold a layout yet; in that case the listener is not called and
                // the offset is discarded.
                val layout = (target as MutableState<*>).value as UnshieldedPattering?
                if (layout != null) {
                    val listener = argument as Function1<Any?, Any?>
                    listener.invoke(layout.paragraph.offsetAt(position))
                }
                return Unit
            }
            2 -> {
                val scope = p as PlacementArea
                val result = PlacementUtils.collectPlaceables(target as List<*>, (argument as PlacementSpec).config)
                // A null result means nothing is placed. Each pair holds an item and an optional
                // offset provider; an item with no provider is placed with packed offset 0L.
                if (result != null) {
                    var i = 0
                    val size = result.size
                    while (i < size) {
                        val p0 = result.get(i) as Pair<*, *>
                        val entry = p0.first as PlaceableItem
                        val offsetProvider = p0.second as Function0<*>?
                        PlacementArea.placeAt(scope, entry, if (offsetProvider != null) (offsetProvider.invoke() as IntOffsetValue).packed else 0L)
                        i++
                    }
                }
                return Unit
            }
            // Maps one cursor row through the column adapters
            3 -> {
                val mapper = p as SqlCursor
                val wrap = (argument as ProposalDao)
                val columnAdapter = wrap.adapters.column1Adapter
                val columnAdapter2 = wrap.adapters.column2Adapter
                val columnAdapter3 = wrap.adapters.column3Adapter
                val cursor = mapper as DatabaseCursor
                // Columns 0, 2 and 3 are asserted non-null and throw NullPointerException on a
                // NULL value. Column 1 may be NULL, and then the mapper receives null instead of a
                // decoded list.
                val invoke = (target as RowMapper).invoke(
                    cursor.getString(0)!!,
                    cursor.getString(1)
                        ?.let { columnAdapter.decode(it) as List<*> },
                    columnAdapter2.decode(cursor.getString(2)!!),
                    columnAdapter3.decode(cursor.getString(3)!!)
                )
                return invoke
            }
            4 -> {
                val mapper = p as SqlCursor
                val wrap = (argument as ProposalNamespaceDaoImpl)
                val columnAdapter = wrap.adapters.column1Adapter
                val columnAdapter2 = wrap.adapters.column2Adapter
                val columnAdapter3 = wrap.adapters.column3Adapter
                val cursor = mapper as DatabaseCursor
                // Identical to case 3 except for the DAO whose adapters decode the columns.
                val invoke = (target as RowMapper).invoke(
                    cursor.getString(0)!!,
                    cursor.getString(1)
                        ?.let { columnAdapter.decode(it) as List<*> },
                    columnAdapter2.decode(cursor.getString(2)!!),
                    columnAdapter3.decode(cursor.getString(3)!!)
                )
                return invoke
            }
            5 -> {
                // Logs the failure, then hands the same throwable to the callback in argument so
                // the caller still sees the error.
                val e = p as Throwable
                (target as ProposalSender).logger.error("Failed to send a session proposal: $e")
                (argument as Function1<Any?, Any?>).invoke(e)
            }
            // Sending session request error
            6 -> {
                val e = p as Throwable
                (target as SessionRequestSender).logger.error("Sending session request error: $e")
                (argument as Function1<Any?, Any?>).invoke(e)
            }
            // Session delete received on topic
            else -> {
                // Runs for every type other than 0 through 6. Unlike cases 5 and 6, the error is
                // only logged and is not passed on.
                val e = p as Throwable
                val request = argument as WCRequest
                (target as SessionDeleteHandler).logger.error("Session delete received on topic: ${request.topic} - unsubscribe error $e")
            }
        }
        // Reached only by cases 5, 6 and the else branch, since those do not return on their own.
        return Unit
    }
}
