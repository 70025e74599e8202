/*
 * Auth-side error response, printed as Error with id, code and message.
 */
package session.model

data class ErrorEventResponse(val id: Long, val code: Int, val message: String) : AuthResponse() {
    override fun toString(): String = "Error(id=$id, code=$code, message=$message)"
}
