/*
 * Reads the key, chains, accounts, methods and events of every namespace row of one session, and
 * hands each row to the mapper that MappedQuery passes into execute. The single placeholder is
 * bound by the DispatchFunction1 made from this query, and toString names the query by file and
 * statement.
 */
package app.namespace

import app.core.RowMapper
import app.coroutines2.DatabaseDriver
import app.db.query.MappedQuery
import app.dispatch.DispatchFunction1
import app.values.QueryResult

class GetNamespacesQuery(
    val dao: NamespaceDao,
    val sessionId: Long,
    mapper: RowMapper,
) : MappedQuery(mapper, 0) {

    override fun execute(mapper: Function1<Any?, Any?>): QueryResult {
        val manager = dao.driver as DatabaseDriver
        return manager.executeQuery(
            1467835014,
            "SELECT key, chains, accounts, methods, events\nFROM NamespaceDao\nWHERE session_id = ?",
            mapper,
            1,
            DispatchFunction1(this, 2)
        )
    }

    override fun toString() = "NamespaceDao.sq:getNamespaces"
}
