package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

/**
 * Raw per-country channel configuration as deserialized
 */
data class PhoneCountryChannelsRaw(
    @SerializedName("name") val name: String,
    @SerializedName("channels") val channels: Map<String, PhoneChannelInfoRaw>? = null,
)
