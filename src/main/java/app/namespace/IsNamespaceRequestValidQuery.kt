/*
 * Compares a value with the request_id of the namespace rows whose session has the given topic,
 * and yields one Boolean per row through BooleanCursorMapper. The SQL's first placeholder is the
 * compared value and its second is the topic.
 */
package app.namespace

import app.coroutines2.DatabaseDriver
import app.db.query.MappedQuery
import app.dispatch.DispatchFunction
import app.values.QueryResult

class IsNamespaceRequestValidQuery(
    val dao: NamespaceDao,
    val requestId: Long,
    val topic: String,
) : MappedQuery(BooleanCursorMapper, 0) {

    override fun execute(mapper: Function1<Any?, Any?>): QueryResult {
        val manager = dao.driver as DatabaseDriver
        // With integer division, a stored request_id of 1700000000999 gives 1700000000, so a bound
        // 1700000000 yields true and 1699999999 false; a topic with no session yields no rows.
        return manager.executeQuery(
            1699224301,
            "SELECT ? >= (request_id / 1000)\nFROM NamespaceDao\nWHERE session_id = (\n    SELECT id\n    FROM SessionDao\n    WHERE topic = ?\n)",
            mapper,
            2,
            DispatchFunction(this, 6)
        )
    }

    override fun toString() = "NamespaceDao.sq:isUpdateNamespaceRequestValid"
}
