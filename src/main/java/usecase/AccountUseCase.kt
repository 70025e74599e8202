/*
 * Takes an AccountRepository at construction and keeps it private to the class.
 */
package usecase

import data.AccountRepository

class AccountUseCase(private val repository: AccountRepository)
