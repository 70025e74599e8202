package me.didit.sdk.models.session

/**
 * Typed view of [DocumentDetailsRaw].
 *
 * The raw integer `enabled` flag becomes `true` only when it is `1`.
 * [from] returns null when there is no raw value.
 */
data class DocumentDetails(
  val enabled: Boolean,
  val expirationCheckMode: String?,
  val preferredCharacters: String?,
  val subtypes: List<String>,
) {
  companion object {
    fun from(raw: DocumentDetailsRaw?): DocumentDetails? {
      if (raw == null) return null
      // Any enabled value other than 1, such as 0 or 2, yields false; a null subtypes list becomes
      // empty.
      return DocumentDetails(
        enabled = raw.enabled == 1,
        expirationCheckMode = raw.expirationCheckMode,
        preferredCharacters = raw.preferredCharacters,
        subtypes = raw.subtypes ?: emptyList(),
      )
    }
  }
}
