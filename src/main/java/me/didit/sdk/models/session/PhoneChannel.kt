/*
 * Lists the phone delivery channels, each with a lowercase wire value matching its Gson serialized
 * name, a display label, and a fixed icon name and color.
 */
package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

/**
 * Phone delivery channel
 */
internal enum class PhoneChannel(val value: String, val displayName: String) {
    @SerializedName("sms") SMS("sms", "SMS"),
    @SerializedName("whatsapp") WHATSAPP("whatsapp", "WhatsApp"),
    @SerializedName("telegram") TELEGRAM("telegram", "Telegram"),
    @SerializedName("viber") VIBER("viber", "Viber");

    val usesCustomIcon: Boolean get() = true

    val iconName: String
        get() = when (this) {
            SMS -> "messages"
            WHATSAPP -> "whatsapp"
            TELEGRAM -> "telegram"
            VIBER -> "viber"
        }

    val iconColor: String
        get() = when (this) {
            SMS -> "#9DA1A1"
            WHATSAPP -> "#075E54"
            TELEGRAM -> "#0088cc"
            VIBER -> "#7360F2"
        }

    companion object {
        /**
         * Matches the wire value ignoring case, so "WhatsApp" gives WHATSAPP; an unknown string
         * gives null, and PhoneCountryChannels.from drops such entries.
         */
        fun from(value: String): PhoneChannel? = entries.firstOrNull { it.value.equals(value, ignoreCase = true) }
    }
}
