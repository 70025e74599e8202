package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

/**
 * Raw extracted-field DTO mirroring each `fields[]` entry — mapped into
 * [DocumentAiField] via [DocumentAiField.from].
 */
data class DocumentAiFieldRaw(
  @SerializedName(value = "key") val key: String,
  @SerializedName(value = "name") val name: String,
  @SerializedName(value = "type") val type: String,
  @SerializedName(value = "required") val required: Boolean,
)
