package me.didit.sdk.transactions

/** Travel rule details of a transaction. */
data class DiditTravelRule(
    /** Travel-rule status. */
    val status: String? = null,

    /** Protocol used for the travel rule. */
    val protocol: String? = null,

    /** Whether the travel rule is required for this transaction. */
    val required: Boolean? = null,

    /** Number of travel-rule obligations. */
    val obligationsCount: Int? = null,

    /** Originator data. */
    val originatorData: Map<String, kotlin.Any>? = null,

    /** Beneficiary data. */
    val beneficiaryData: Map<String, kotlin.Any>? = null,

    /** Additional travel-rule metadata. */
    val metadata: Map<String, kotlin.Any>? = null,
)
