/*
 * Builds a SaveEntryTask for the given entry and runs it on the repository's dispatcher. The
 * caller stays suspended until run returns.
 */
package usecase

import data.Repository
import data.SaveEntryTask
import kotlinx.coroutines.withContext
import model.Entry

class SaveEntryUseCase(private val repository: Repository) {
    suspend fun saveEntry(entry: Entry): Unit = withContext(repository.dispatcher) {
        SaveEntryTask(repository = repository, entry = entry).run()
    }
}
