package data

/** Where the connected account is kept; the use cases here only hold it. */
interface AccountRepository
