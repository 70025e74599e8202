/*
 * Gson model of one document group's counts: total, approved, pending and other, all non-null
 * integers.
 */
package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

data class KybDocumentGroupStatus(
    @SerializedName("total") val total: Int,
    @SerializedName("approved") val approved: Int,
    @SerializedName("pending") val pending: Int,
    @SerializedName("other") val other: Int,
)
