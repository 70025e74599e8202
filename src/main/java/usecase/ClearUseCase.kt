/*
 * Runs a clear-and-apply edit on the repository's preferences, switched onto the repository's own
 * dispatcher.
 */
package usecase

import data.Repository
import kotlinx.coroutines.withContext

class ClearUseCase(private val repository: Repository) {
    suspend fun clear(): Unit = withContext(repository.dispatcher) {
        repository.preferences.edit().clear().apply()
    }
}
