/*
 * Session action holding an RPC result for a method, topic and optional chain id.
 */
package session.model

data class SessionRequestResponse(
    val topic: String,
    val chainId: String?,
    val method: String,
    val result: RpcResult
) : SessionAction()
