/*
 * Suspends until repository.entries emits and returns that first Entry, which may be null.
 */
package usecase

import kotlinx.coroutines.flow.first
import model.Entry

suspend fun loadFirstValue(owner: EntryRepositoryHolder): Entry? {
    return owner.repository.entries.first()
}
