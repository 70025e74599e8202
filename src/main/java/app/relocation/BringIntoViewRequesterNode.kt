/*
 * Keeps a BringIntoViewRequests registry in step with the node's attach state. Attaching removes
 * and then re-adds the node, and detaching removes it. A null requester leaves nothing registered.
 */
package app.relocation

import modifier.Node

class BringIntoViewRequesterNode : Node() {

    var requester: BringIntoViewRequests? = null

    override val autoInvalidate: Boolean get() = false

    override fun onAttach() {

        val current = requester

        // Re-register so the node is listed exactly once.
        if (current != null) {
            current.requests.remove(this)
        }

        if (current != null) {
            current.requests.add(this)
        }

        requester = current
    }

    override fun onDetach() {

        val current = requester

        if (current != null) {
            current.requests.remove(this)
        }
    }
}
