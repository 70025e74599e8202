package me.didit.sdk.models.session

/**
 * Configurazione di un singolo subtype POA, letta da
 * [PoaDocumentsAllowed.subtypesConfig] per abilitarlo e rispettarne la regola
 * (es. `PoaSubtypeConfig(enabled = true, maxAgeMonths = 6)`).
 */
data class PoaSubtypeConfig(
    val enabled: Boolean,
    val maxAgeMonths: Int?
)
