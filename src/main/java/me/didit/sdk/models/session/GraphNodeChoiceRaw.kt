package me.didit.sdk.models.session

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * Raw choice inside a raw node. The runtime should map it into a [QuestionnaireChoice]
 * after resolving the LocalizedString for the target language.
 */
data class GraphNodeChoiceRaw(
    @SerializedName("id") val id: String? = null,
    @SerializedName("label") val label: JsonElement,
    @SerializedName("value") val value: String,
    @SerializedName("requires_text_input") val requiresTextInput: Boolean? = null,
)
