/*
 * One action class whose switchCase picks how the stored name is applied. Case 0 sets a
 * ChannelScope's main channel and assigns the name. Case 1 adds a schema column with two primary
 * types, and any other case adds a column with the secondary type.
 */
package app.sign.di

import properties.ActionsHolder
import properties.ChannelScope
import properties.Channels
import properties.PropertyValue
import schema.ColumnTypes
import schema.SchemaBuilder

class FunctionDefinitionLambda(
    val name: String,
    val switchCase: Int,
) : Function1<Any?, Unit> {
    override fun invoke(p1: Any?) {
        when (switchCase) {
            0 -> {
                val action = p1 as ChannelScope
                val channels = ActionsHolder.propertyRefs
                val channel = Channels.mainChannel
                val tag = ActionsHolder.propertyRefs[3]
                // The main channel gets a fresh PropertyValue before ActionsHolder.assign records
                // the name for the same scope.
                channel.set(action, PropertyValue())
                ActionsHolder.assign(action, name)
            }
            1 -> {
                val builder = p1 as SchemaBuilder
                builder.column(name, *arrayOf(ColumnTypes.primary, ColumnTypes.primary))
            }
            else -> {
                val builder = p1 as SchemaBuilder
                builder.column(name, ColumnTypes.secondary)
            }
        }
    }
}
