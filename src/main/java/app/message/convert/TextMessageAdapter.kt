/*
 * Converts between strings and t_2 messages: text is wrapped going in, and only t_2 messages are
 * unwrapped coming out.
 */
package app.message.convert

import Wa.t_2
import Wa.v_2

import T7.a_2

class TextMessageAdapter : v_2<String> {

    override fun a(data: String): a_2 {
        return t_2(data)
    }

    override fun b(message: a_2): String {
        // Any other message kind, such as a bytes message, throws instead of being converted.
        return if (message is t_2) {
            message.b
        } else {
            throw IllegalArgumentException("This Message Adapter only supports text Messages")
        }
    }
}
