package usecase

import model.BlockchainResult
import rpc.BlockchainRepository
import kotlin.coroutines.cancellation.CancellationException

class BlockchainUseCase(private val blockchainRepository: BlockchainRepository) {
    /**
     * Any Throwable from the fetch other than cancellation becomes null, so null also signals failure.
     */
    suspend fun fetchBlockchain(address: String, networkId: String): BlockchainResult? {
        return try {
            blockchainRepository.fetch(address, networkId)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            null
        }
    }
}
