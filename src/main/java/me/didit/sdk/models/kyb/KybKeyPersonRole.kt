/*
 * Lists the well-known key-party roles, and each constant carries its wire string twice: once for
 * Gson in the annotation and once in value for code lookups.
 */
package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/** Well-known KYB person/key-party roles. */
enum class KybKeyPersonRole(val value: String) {
    /**
     * The annotation text and the constructor argument must stay identical, because Gson reads the
     * annotation and from() matches on value.
     */
    @SerializedName("director") DIRECTOR("director"),
    @SerializedName("non_executive_director") NON_EXECUTIVE_DIRECTOR("non_executive_director"),
    @SerializedName("secretary") SECRETARY("secretary"),
    @SerializedName("chairman") CHAIRMAN("chairman"),
    @SerializedName("ubo") UBO("ubo"),
    @SerializedName("shareholder") SHAREHOLDER("shareholder"),
    @SerializedName("representative") REPRESENTATIVE("representative"),
    @SerializedName("founder") FOUNDER("founder"),
    @SerializedName("legal_advisor") LEGAL_ADVISOR("legal_advisor"),
    @SerializedName("authorized_signatory") AUTHORIZED_SIGNATORY("authorized_signatory"),
    @SerializedName("trustee") TRUSTEE("trustee"),
    @SerializedName("beneficiary") BENEFICIARY("beneficiary"),
    @SerializedName("settlor") SETTLOR("settlor"),
    @SerializedName("protector") PROTECTOR("protector"),
    @SerializedName("other") OTHER("other");

    companion object {
        /**
         * Scans the values in declaration order and ignores case, so "UBO" or "Ubo" both give UBO.
         * An unknown string returns null rather than OTHER.
         */
        fun from(value: String): KybKeyPersonRole? =
            values().firstOrNull { it.value.equals(value, ignoreCase = true) }
    }
}
