package me.didit.sdk.models.session

/**
 * A document the user may be asked to upload, plus the structured data tied to it.
 */
data class DocumentAiDocument(
    /** Document type identifier. */
    val documentKey: String,
    val title: String,
    val description: String,
    /** Field definitions for this document. */
    val fields: List<DocumentAiField>,
    /** File types accepted for this document. */
    val allowedFileTypes: List<String>,
) {
    companion object {
        /**
         * An absent description becomes an empty string, and absent fields or file types become
         * empty lists, so callers need no null checks.
         */
        fun from(raw: DocumentAiDocumentRaw): DocumentAiDocument = DocumentAiDocument(
            documentKey = raw.documentKey,
            title = raw.title,
            description = raw.description.orEmpty(),
            fields = raw.fields.orEmpty().map { DocumentAiField.from(it) },
            allowedFileTypes = raw.allowedFileTypes.orEmpty(),
        )

        /**
         * Keeps input order, with one result per raw entry.
         */
        fun from(raws: List<DocumentAiDocumentRaw>): List<DocumentAiDocument> = raws.map { from(it) }
    }
}
