/*
 * Gson model of a document upload reply: status and required groups are non-null types, while the
 * string-keyed group counts, next step and valid flag default to null.
 */
package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

data class KybDocumentUploadResponse(
    @SerializedName("document_status") val documentStatus: String,
    @SerializedName("required_document_groups") val requiredDocumentGroups: List<String>,
    @SerializedName("document_groups") val documentGroups: Map<String, KybDocumentGroupStatus>? = null,
    @SerializedName("next_step") val nextStep: String? = null,
    @SerializedName("valid") val valid: Boolean? = null,
)
