/*
 * Builds a null-free scenario model from its raw form, filling a missing description or default
 * status with empty strings.
 */
package me.didit.sdk.features.sandbox

/**
 * Projection of [SandboxScenarioRaw] with non-null fields.
 */
data class SandboxScenario(
    val slug: String,
    val title: String,
    val description: String,
    val defaultStatus: String,
    val features: List<String>
) {
    companion object {
        /**
         * Features come only from warnings: a null warnings list gives an empty list, and warnings
         * with a null feature are dropped.
         */
        internal fun from(raw: SandboxScenarioRaw) = SandboxScenario(
            slug = raw.slug,
            title = raw.title,
            description = raw.description ?: "",
            defaultStatus = raw.defaultStatus ?: "",
            features = raw.warnings?.mapNotNull { it.feature } ?: emptyList()
        )
    }
}
