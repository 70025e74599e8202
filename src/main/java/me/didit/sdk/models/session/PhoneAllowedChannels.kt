/*
 * Wraps the per-country map of allowed phone channels built from raw deserialized data, and
 * answers lookups by country code. from converts each raw entry through PhoneCountryChannels.from
 * and returns null for a null or empty map, so any instance it builds has at least one country.
 * Lookups uppercase the given code, so "us" finds an entry stored under "US".
 */
package me.didit.sdk.models.session

/**
 * Per-country phone channel configuration
 */
internal data class PhoneAllowedChannels(
    val countries: Map<String, PhoneCountryChannels>,
) {

    fun allowedCountryCodes(): List<String> = countries.keys.toList()

    fun countryChannels(countryCode: String): PhoneCountryChannels? =
        countries[countryCode.uppercase()]

    fun isCountryAllowed(countryCode: String): Boolean =
        countries.containsKey(countryCode.uppercase())

    /** Channels for [countryCode]; defaults to SMS if country not in map */
    fun channels(countryCode: String): List<PhoneChannel> =
        countries[countryCode.uppercase()]?.availableChannels
            ?: listOf(PhoneChannel.SMS)

    /**
     * Prefers WhatsApp, then SMS: [SMS, TELEGRAM] gives SMS, and an unknown country gives SMS
     * through the channels fallback.
     */
    fun defaultChannel(countryCode: String): PhoneChannel {
        val available = channels(countryCode)
        return when {
            available.contains(PhoneChannel.WHATSAPP) -> PhoneChannel.WHATSAPP
            available.contains(PhoneChannel.SMS) -> PhoneChannel.SMS
            else -> available.firstOrNull() ?: PhoneChannel.SMS
        }
    }

    val hasCountryRestrictions: Boolean get() = countries.isNotEmpty()

    val countryCount: Int get() = countries.size

    companion object {
        fun from(raw: Map<String, PhoneCountryChannelsRaw>?): PhoneAllowedChannels? {
            if (raw.isNullOrEmpty()) return null
            return PhoneAllowedChannels(
                countries = raw.mapValues { PhoneCountryChannels.from(it.value) },
            )
        }
    }
}
