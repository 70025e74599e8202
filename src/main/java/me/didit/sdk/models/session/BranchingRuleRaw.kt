/*
 * Holds one rule as read from JSON, leaving value as a raw JsonElement for BranchingRule.from to
 * convert.
 */
package me.didit.sdk.models.session

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

data class BranchingRuleRaw(
    @SerializedName("field")
    val field: String,

    @SerializedName("operator")
    val operatorValue: String,

    @SerializedName("value")
    val value: JsonElement? = null
)
