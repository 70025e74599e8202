package model

/** The id the relay gives a subscription to a topic. */
data class SubscriptionId(val id: String)
