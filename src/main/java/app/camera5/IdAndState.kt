/*
 * Holds a work id and its state; equality and hashing use both fields.
 */
package app.camera5

import work.WorkState

class IdAndState {
    @JvmField
    var id: String? = null

    @JvmField
    var state: WorkState? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is IdAndState) {
            return false
        }
        if (id != other.id) {
            return false
        }
        return state == other.state
    }

    /**
     * Both fields must be non-null here; for an id hash h the result is 31 * h plus the state's
     * hash.
     */
    override fun hashCode(): Int {
        val result = id!!.hashCode() * 31
        return state!!.hashCode() + result
    }

    override fun toString(): String {
        return "IdAndState(id=$id, state=$state)"
    }
}
