/*
 * Successful auth response; toString prints it as Result with all fields.
 */
package session.model

data class AuthResult(
    val id: Long,
    val cacaos: ArrayList<*>,
    val session: Session?
) : AuthResponse() {
    override fun toString(): String = "Result(id=$id, cacaos=$cacaos, session=$session)"
}
