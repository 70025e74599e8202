/*
 * Suspends until repository.entries emits, then returns that entry's value(), or null if the first
 * emission is null.
 */
package usecase

import kotlinx.coroutines.flow.first

suspend fun loadFirstEntry(owner: RepositoryHolder): ByteArray? {
    return owner.repository.entries.first()?.value()
}
