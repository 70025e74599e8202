/*
 * Works as a one-argument callback whose kind picks the job: kinds 0 and 1 bind the held string to
 * a prepared statement, and any other kind defines it on a schema builder.
 * NamespaceDao.deleteByTopic uses kind 0 to fill the topic placeholder of its DELETE.
 */
package app.namespace

import app.schema.BuiltinColumnDef
import app.schema.ColumnDef
import app.schema.SchemaBuilder
import app.values.PreparedStatement
import kotlin.jvm.internal.Lambda

class BindStringFunction(val value: String, val kind: Int) : Lambda<Any?>(1), Function1<Any?, Any?> {

    override fun invoke(arg1: Any?): Any? {
        when (kind) {
            0 -> {
                val statement = arg1 as PreparedStatement
                val index = 0
                val self = value
                // Placeholders are numbered from zero here, as in InsertNamespaceBinder, so index
                // 0 is the first and only placeholder.
                statement.bindString(index, self)
                return Unit
            }
            1 -> {
                val statement = arg1 as PreparedStatement
                val index = 0
                val self = value
                statement.bindString(index, self)
                return Unit
            }
            else -> {
                val builder = arg1 as SchemaBuilder
                val constraint = arrayOf<ColumnDef>(BuiltinColumnDef.INSTANCE)
                // The definition gets exactly one column definition, BuiltinColumnDef.INSTANCE,
                // spread into the vararg.
                builder.define(value, *constraint)
                return Unit
            }
        }
    }
}
