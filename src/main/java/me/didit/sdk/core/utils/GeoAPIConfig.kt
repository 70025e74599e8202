package me.didit.sdk.core.utils

/**
 * Configuration for geolocation APIs.
 */
internal data class GeoAPIConfig(
    val url: String,
    val extractCountry: (String) -> String?
)
