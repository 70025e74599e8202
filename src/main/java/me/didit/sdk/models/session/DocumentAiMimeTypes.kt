/*
 * Turns Document AI file-type lists into MIME types and short display labels. normalize accepts
 * MIME strings, bare extensions or dotted extensions and resolves extensions through
 * extensionToMime, while displayLabel shows the part after the last slash in uppercase.
 */
package me.didit.sdk.models.session

/**
 * Shared MIME type normalization for Document AI.
 */
object DocumentAiMimeTypes {
  val defaults: List<String> =
    listOf(
      "application/pdf",
      "image/jpeg",
      "image/jpg",
      "image/png",
      "image/webp",
    )

  /** Short uppercase labels, e.g. `PDF, JPEG, PNG, WEBP`. */
  fun displayLabel(mimeTypes: List<String>): String =
    mimeTypes
      .map { type ->
        val label = if ("/" in type) type.substringAfterLast("/") else type
        // A type ending in "/" leaves an empty label, so the whole type is shown instead.
        label.ifEmpty { type }.uppercase()
      }
      .distinct()
      .joinToString(", ")

  fun normalize(types: List<String>): List<String> {
    // An empty list falls back to defaults.
    val allowed = types.ifEmpty { defaults }
    return allowed
      .map { raw ->
        when {
          "/" in raw -> raw
          // For example, ".PNG" becomes "png" here and then "image/png".
          raw.startsWith(".") -> raw.drop(1).lowercase()
          else -> raw.lowercase()
        }
      }
      .map { type ->
        if ("/" in type) type else extensionToMime[type] ?: "application/$type"
      }
      .distinct()
  }

  /**
   * An extension not listed here becomes "application/<ext>", so "docx" becomes
   * "application/docx".
   */
  private val extensionToMime: Map<String, String> =
    mapOf(
      "pdf" to "application/pdf",
      "jpg" to "image/jpeg",
      "jpeg" to "image/jpeg",
      "png" to "image/png",
      "webp" to "image/webp",
      "tiff" to "image/tiff",
      "tif" to "image/tiff",
      "zip" to "application/zip",
    )
}
