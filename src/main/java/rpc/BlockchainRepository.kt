package rpc

import model.BlockchainResult

/** Asks the blockchain service about an address on a network. */
interface BlockchainRepository {
    suspend fun fetch(address: String, networkId: String): BlockchainResult
}
