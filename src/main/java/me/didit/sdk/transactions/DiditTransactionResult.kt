package me.didit.sdk.transactions

/** Result returned after submitting a transaction. */
data class DiditTransactionResult(
    /** Transaction identifier. */
    val transactionId: String,

    /** Transaction status, when available. */
    val status: String? = null,

    /** Travel-rule status, when applicable. */
    val travelRuleStatus: String? = null,

    /** Action required, when the transaction needs additional steps. */
    val actionRequired: DiditTransactionActionRequired? = null,
)
