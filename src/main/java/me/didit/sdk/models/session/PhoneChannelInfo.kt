/*
 * Holds one channel's retry limit, copied directly from its raw deserialized form.
 */
package me.didit.sdk.models.session

/**
 * Per-channel configuration
 */
internal data class PhoneChannelInfo(
    val maxRetries: Int,
) {
    companion object {
        fun from(raw: PhoneChannelInfoRaw): PhoneChannelInfo =
            PhoneChannelInfo(maxRetries = raw.maxRetries)
    }
}
