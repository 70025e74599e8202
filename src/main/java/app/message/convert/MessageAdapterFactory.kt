/*
 * Picks a message adapter by the raw class of the requested type: String gets a text adapter and
 * ByteArray a bytes adapter. Any other type, such as Int, throws IllegalArgumentException, and the
 * annotations are never read.
 */
package app.message.convert

import Wa.u_2
import Wa.v_2

import java.lang.reflect.Type

import org.slf4j.helpers.k_2

class MessageAdapterFactory : u_2 {

    override fun a(type: Type, annotations: Array<out Annotation>): v_2<*> {
        val rawType = k_2.b0(type)
        return when (rawType) {
            String::class.java -> TextMessageAdapter()
            ByteArray::class.java -> BytesMessageAdapter()
            else -> throw IllegalArgumentException("Type is not supported by this MessageAdapterFactory: $type")
        }
    }
}
