/*
 * Raw JSON form of a condition, whose constructor defaults to no rules and "and" logic.
 */
package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

data class ConditionRaw(
    @SerializedName("rules")
    val rules: List<BranchingRuleRaw> = emptyList(),

    @SerializedName("logic")
    val logic: String = "and"
)
