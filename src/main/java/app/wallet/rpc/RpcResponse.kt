package app.wallet.rpc

/** A wallet's answer to an RPC request: a value or an error. */
sealed class RpcResponse
