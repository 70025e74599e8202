/*
 * Takes a BalanceRpcRepository at construction and keeps it private to the class.
 */
package usecase

import rpc.BalanceRpcRepository

class BalanceRpcUseCase(private val balanceRpcRepository: BalanceRpcRepository)
