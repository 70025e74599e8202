/*
 * Maps liveness-method strings to enum entries, both for Gson and for lookup by name.
 */
package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

/**
 * Liveness method types.
 */
enum class LivenessMethod(val value: String) {
    @SerializedName("ACTIVE_3D") ACTIVE_3D("ACTIVE_3D"),
    @SerializedName("FLASHING") FLASHING("FLASHING"),
    @SerializedName("PASSIVE") PASSIVE("PASSIVE");

    companion object {
        fun from(value: String): LivenessMethod? {
            // Matching ignores case, so "passive" gives PASSIVE; an unknown string gives null.
            return entries.firstOrNull { it.value.equals(value, ignoreCase = true) }
        }
    }
}
