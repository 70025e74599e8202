package me.didit.sdk.features.kyb

/**
 * A US state (or the District of Columbia) by its two-letter postal code.
 */
data class UsState(val code: String, val name: String)

private val US_STATES = listOf(
    UsState("AL", "Alabama"), UsState("AK", "Alaska"), UsState("AZ", "Arizona"), UsState("AR", "Arkansas"),
    UsState("CA", "California"), UsState("CO", "Colorado"), UsState("CT", "Connecticut"), UsState("DE", "Delaware"),
    UsState("DC", "District of Columbia"), UsState("FL", "Florida"), UsState("GA", "Georgia"), UsState("HI", "Hawaii"),
    UsState("ID", "Idaho"), UsState("IL", "Illinois"), UsState("IN", "Indiana"), UsState("IA", "Iowa"),
    UsState("KS", "Kansas"), UsState("KY", "Kentucky"), UsState("LA", "Louisiana"), UsState("ME", "Maine"),
    UsState("MD", "Maryland"), UsState("MA", "Massachusetts"), UsState("MI", "Michigan"), UsState("MN", "Minnesota"),
    UsState("MS", "Mississippi"), UsState("MO", "Missouri"), UsState("MT", "Montana"), UsState("NE", "Nebraska"),
    UsState("NV", "Nevada"), UsState("NH", "New Hampshire"), UsState("NJ", "New Jersey"), UsState("NM", "New Mexico"),
    UsState("NY", "New York"), UsState("NC", "North Carolina"), UsState("ND", "North Dakota"), UsState("OH", "Ohio"),
    UsState("OK", "Oklahoma"), UsState("OR", "Oregon"), UsState("PA", "Pennsylvania"), UsState("RI", "Rhode Island"),
    UsState("SC", "South Carolina"), UsState("SD", "South Dakota"), UsState("TN", "Tennessee"), UsState("TX", "Texas"),
    UsState("UT", "Utah"), UsState("VT", "Vermont"), UsState("VA", "Virginia"), UsState("WA", "Washington"),
    UsState("WV", "West Virginia"), UsState("WI", "Wisconsin"), UsState("WY", "Wyoming"),
)

/** States whose name or code contains the query, ignoring case; a blank query gives them all. */
fun searchUsStates(query: String): List<UsState> {
    val q = query.trim()
    if (q.isEmpty()) return US_STATES
    return US_STATES.filter { it.name.contains(q, ignoreCase = true) || it.code.contains(q, ignoreCase = true) }
}

/** Name of the state with this code (any case), or null when there is none. */
fun usStateName(code: String): String? = US_STATES.firstOrNull { it.code.equals(code.trim(), ignoreCase = true) }?.name

/** True for the United States as an alpha-2 or alpha-3 code, in any case. */
fun isUSCountry(code: String?): Boolean = code?.trim()?.uppercase() in setOf("US", "USA")

@JvmName("isUSCountryCode")
fun String?.isUSCountry(): Boolean = isUSCountry(this)

/** Search country code: the alpha-2 code, with "-<state>" appended for a US state ("US-CA"). */
fun buildSearchCountryCode(alpha2: String, state: String?): String {
    val country = alpha2.trim().uppercase()
    val region = state?.trim()?.uppercase().orEmpty()
    return if (isUSCountry(country) && region.isNotEmpty()) "$country-$region" else country
}

/** Splits a search country code into its country and state parts; a missing part is "". */
fun splitSearchCountryCode(code: String?): Pair<String, String> {
    val value = code?.trim()?.uppercase().orEmpty()
    val country = value.substringBefore('-')
    val state = if ('-' in value) value.substringAfter('-') else ""
    return country to state
}
