/*
 * Session-side error response, printed as Error with id, code and message.
 */
package session.model

data class ErrorResponse(val id: Long, val code: Int, val message: String) : SessionResponse() {
    override fun toString(): String = "Error(id=$id, code=$code, message=$message)"
}
