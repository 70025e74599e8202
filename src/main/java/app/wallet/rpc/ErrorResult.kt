/*
 * Wraps an RPC error code and message as a response.
 */
package app.wallet.rpc

data class ErrorResult(
    val code: Long,
    val message: String
) : RpcResponse() {
    /**
     * Prints the code and message in an Error(...) form.
     */
    override fun toString(): String = "Error(code=$code, message=$message)"
}
