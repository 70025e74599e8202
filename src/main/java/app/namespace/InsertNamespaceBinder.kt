/*
 * Binds the seven values of NamespaceDao.insertNamespace to its INSERT, in the same order as its
 * column list, with placeholders numbered from zero. The four list values become strings through
 * ColumnAdapter fields of the DAO's adapter before they are bound.
 */
package app.namespace

import app.db.query.ColumnAdapter
import app.values.PreparedStatement
import kotlin.jvm.internal.Lambda

class InsertNamespaceBinder(
    val sessionId: Long,
    val key: String,
    val chains: List<Any?>?,
    val dao: NamespaceDao,
    val accounts: List<Any?>,
    val methods: List<Any?>,
    val events: List<Any?>,
    val requestId: Long,
) : Lambda<Any?>(1), Function1<Any?, Any?> {

    override fun invoke(arg1: Any?): Any? {
        val statement = arg1 as PreparedStatement
        statement.bindLong(0, sessionId)
        statement.bindString(1, key)
        // A null chains list binds SQL NULL without touching the adapter; the other three lists
        // are non-null, so they are always encoded.
        statement.bindString(2, chains?.let { (dao.adapter.keySize as ColumnAdapter<Any, Any>).encode(it) as String })
        statement.bindString(3, (dao.adapter.cipher as ColumnAdapter<Any, Any>).encode(accounts) as String)
        statement.bindString(4, (dao.adapter.random as ColumnAdapter<Any, Any>).encode(methods) as String)
        statement.bindString(5, (dao.adapter.key as ColumnAdapter<Any, Any>).encode(events) as String)
        statement.bindLong(6, requestId)
        return Unit
    }
}
