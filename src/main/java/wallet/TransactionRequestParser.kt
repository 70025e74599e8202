/*
 * Builds a triple from the method as a one-item list, an optional one-item data list, and the
 * unchanged chain id.
 */
package wallet

import com.valtatix.sign.engine.model.tvf.EthSendTransaction
import com.squareup.moshi.Moshi

internal class TransactionRequestParser(
    private val moshi: Moshi,
) {
    fun parse(rpcMethod: String, rpcParams: String, chainId: String): Triple<List<String>, List<String>?, String> {
        val data = if (rpcMethod == "eth_sendTransaction") {
            // Parse errors or an empty array give null data; otherwise the first element's b is
            // used, unless its c is "0x".
            runCatching {
                moshi.adapter(Array<EthSendTransaction>::class.java).fromJson(rpcParams)
                    ?.firstOrNull()
                    ?.run { if (c == "0x") null else b }
            }.getOrNull()
        } else null

        return Triple(
            listOf(rpcMethod),
            data?.let(::listOf),
            chainId,
        )
    }
}
