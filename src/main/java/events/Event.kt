package events

/** Something published on the [EventBus]. */
interface Event
