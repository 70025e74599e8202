/*
 * Describes one country's channels, mapping each recognized channel to its retry settings.
 */
package me.didit.sdk.models.session

/**
 * Channels available for a single country
 */
internal data class PhoneCountryChannels(
    val name: String,
    val channels: Map<PhoneChannel, PhoneChannelInfo>,
) {

    /**
     * Sorting by wire value yields the order sms, telegram, viber, whatsapp whatever the map
     * order.
     */
    val availableChannels: List<PhoneChannel>
        get() = channels.keys.sortedBy { it.value }

    fun maxRetries(channel: PhoneChannel): Int? = channels[channel]?.maxRetries

    fun isChannelAvailable(channel: PhoneChannel): Boolean = channels.containsKey(channel)

    companion object {
        // A null raw map gives no channels, and unrecognized keys are skipped; keys differing only
        // by case collapse, keeping the last one.
        fun from(raw: PhoneCountryChannelsRaw): PhoneCountryChannels =
            PhoneCountryChannels(
                name = raw.name,
                channels = (raw.channels ?: emptyMap()).mapNotNull { (key, value) ->
                    val channel = PhoneChannel.from(key) ?: return@mapNotNull null
                    channel to PhoneChannelInfo.from(value)
                }.toMap(),
            )
    }
}
