package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

/** Branching gate. */
data class RequiredIfRaw(
    @SerializedName("rules") val rules: List<BranchingRuleRaw> = emptyList(),
    @SerializedName("logic") val logic: String = "and"
)
