/*
 * Builds a SaveStringTask for the given string and runs it on the repository's dispatcher. The
 * caller stays suspended until run returns.
 */
package usecase

import data.Repository
import data.SaveStringTask
import kotlinx.coroutines.withContext

class SetValueUseCase(private val repository: Repository) {
    suspend fun saveString(value: String): Unit = withContext(repository.dispatcher) {
        SaveStringTask(value = value, repository = repository).run()
    }
}
