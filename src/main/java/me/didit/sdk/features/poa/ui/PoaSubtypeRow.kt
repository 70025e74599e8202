package me.didit.sdk.features.poa.ui

/** UI row for a PoA subtype. */
private data class PoaSubtypeRow(
    val key: String,
    val label: String,
    val enabled: Boolean,
    val validity: String
)
