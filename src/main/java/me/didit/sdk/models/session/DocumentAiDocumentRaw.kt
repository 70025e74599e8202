package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

/**
 * Raw DTO for one Document AI document entry.
 */
data class DocumentAiDocumentRaw(
  @SerializedName(value = "document_key") val documentKey: String,
  @SerializedName(value = "title") val title: String,
  @SerializedName(value = "description") val description: String? = null,
  @SerializedName(value = "fields") val fields: List<DocumentAiFieldRaw>? = null,
  @SerializedName(value = "allowed_file_types") val allowedFileTypes: List<String>? = null,
)
