package rpc

/** Asks a network's RPC for balances; the use case here only holds it. */
interface BalanceRpcRepository
