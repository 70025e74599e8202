/*
 * Writes namespace rows through the driver and then notifies listeners on the NamespaceDao table,
 * passing notifyQueries the same number that the statement was executed with. The TorchFlashCipher
 * adapter supplies the column encoders that InsertNamespaceBinder uses for the list values.
 */
package app.namespace

import app.camera.capture.TorchFlashCipher
import app.coroutines2.DatabaseDriver
import app.db.query.Transacter
import app.values.SqlDriver

class NamespaceDao(driver: SqlDriver, val adapter: TorchFlashCipher) : Transacter(driver, 0) {

    fun deleteByTopic(topic: String) {
        val manager = driver as DatabaseDriver
        // When no session has the topic, the subquery yields NULL and session_id = NULL matches no
        // row, so nothing is deleted.
        manager.execute(
            1106900269,
            "DELETE FROM NamespaceDao\nWHERE session_id = (\n   SELECT id\n   FROM SessionDao\n   WHERE topic = ?\n)",
            BindStringFunction(topic, 0)
        )
        notifyQueries(1106900269, NamespaceTableEmitter)
    }

    fun insertNamespace(
        sessionId: Long,
        key: String,
        chains: List<Any?>?,
        accounts: List<Any?>,
        methods: List<Any?>,
        events: List<Any?>,
        requestId: Long,
    ) {
        val manager = driver as DatabaseDriver
        // OR ABORT makes a constraint violation stop this statement and undo its own changes.
        manager.execute(
            1896248463,
            "INSERT OR ABORT INTO NamespaceDao(session_id, key, chains, accounts, methods, events, request_id)\nVALUES (?, ?, ?,?,?, ?, ?)",
            InsertNamespaceBinder(sessionId, key, chains, this, accounts, methods, events, requestId)
        )
        notifyQueries(1896248463, NamespaceTableNotifier)
    }
}
