/*
 * Holds one AccountRepository, exposed read-only as repository, and adds no behavior.
 */
package usecase

import data.AccountRepository

class AccountRepositoryHolder(val repository: AccountRepository)
