package common

/** A relay topic, the channel a message is published to and subscribed on. */
data class Topic(val value: String)
