package model

/** What the blockchain service answered for an address on a network. */
class BlockchainResult
