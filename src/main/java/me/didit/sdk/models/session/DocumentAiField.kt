package me.didit.sdk.models.session

/**
 * Normalized Document AI field, built from a [DocumentAiFieldRaw] via [from].
 */
data class DocumentAiField(
  val key: String,
  val name: String,
  val type: String,
  val required: Boolean,
) {
  /**
   * Copies each raw property one-to-one, with no defaults or validation applied.
   */
  companion object {
    fun from(raw: DocumentAiFieldRaw): DocumentAiField =
      DocumentAiField(
        key = raw.key,
        name = raw.name,
        type = raw.type,
        required = raw.required,
      )
  }
}
