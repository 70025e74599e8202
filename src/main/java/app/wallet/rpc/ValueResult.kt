/*
 * Wraps a successful RPC result as a string response.
 */
package app.wallet.rpc

data class ValueResult(val value: String) : RpcResponse() {
    /**
     * Prints the value in a Result(...) form.
     */
    override fun toString(): String = "Result(value=$value)"
}
