package usecase

import model.BlockchainResult
import rpc.BlockchainRepository

class BlockchainUseCase(private val blockchainRepository: BlockchainRepository) {
    /**
     * Any Throwable from the fetch becomes null, so null also signals failure.
     */
    suspend fun fetchBlockchain(address: String, networkId: String): BlockchainResult? {
        return try {
            blockchainRepository.fetch(address, networkId)
        } catch (_: Throwable) {
            null
        }
    }
}
