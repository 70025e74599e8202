package me.didit.sdk.features.document

/**
 * Document side enum
 */
enum class DocumentSide {
    /**
     * didSelectImage stores FRONT and BACK in separate image slots.
     */
    FRONT,
    BACK,
}
