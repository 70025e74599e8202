package me.didit.sdk.features.sandbox

import me.didit.sdk.models.DocumentType

/**
 * Bundled sample document used by the sandbox sample-photo flow.
 *
 * One sample model covers the front and (when applicable) the back side of a
 * single document.
 */
data class SandboxSampleDocument(
    val slug: String,
    val country: String,
    val documentType: DocumentType,
    /** Drawable resource id of the front side. */
    val frontRes: Int,
    /** Drawable resource id of the back side; `null` when there is none. */
    val backRes: Int? = null
)
