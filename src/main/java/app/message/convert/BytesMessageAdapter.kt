/*
 * Converts between raw byte arrays and s_2 messages: bytes are wrapped going in, and only s_2
 * messages are unwrapped coming out.
 */
package app.message.convert

import Wa.s_2
import Wa.v_2

import T7.a_2

class BytesMessageAdapter : v_2<ByteArray> {

    override fun a(data: ByteArray): a_2 {
        return s_2(data)
    }

    override fun b(message: a_2): ByteArray {
        // Any message type other than s_2, such as a text message, is rejected with an
        // IllegalArgumentException.
        return if (message is s_2)
            message.b
        else {
            throw IllegalArgumentException("This Message Adapter only supports bytes Messages")
        }
    }
}
