/*
 * Unparsed branch as deserialized by Gson; Branch.from turns its rules and logic string into typed
 * values.
 */
package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

data class BranchRaw(
    @SerializedName("id") val id: String? = null,
    @SerializedName("rules") val rules: List<BranchingRuleRaw> = emptyList(),
    @SerializedName("logic") val logic: String = "and",
    @SerializedName("goto") val `goto`: String
)
