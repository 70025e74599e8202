/*
 * Session response pairing a message with its signature; toString prints it as Result.
 */
package session.model

data class SignedResult(val id: Long, val message: String, val signature: String) :
    SessionResponse() {
    override fun toString(): String = "Result(id=$id, message=$message, signature=$signature)"
}
