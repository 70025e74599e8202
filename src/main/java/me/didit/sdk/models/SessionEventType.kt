/*
 * Lists the kinds of session events; each value string equals its constant's name, so value and
 * name give the same text.
 */
package me.didit.sdk.models

/**
 * Kinds of session events.
 */
enum class SessionEventType(val value: String) {
    SESSION_CREATED("SESSION_CREATED"),
    SESSION_COMPLETED("SESSION_COMPLETED"),
    LINK_OPENED("LINK_OPENED"),
    FORM_SUBMITTED("FORM_SUBMITTED"),
    BUTTON_CLICKED("BUTTON_CLICKED"),
    FILE_UPLOADED("FILE_UPLOADED"),
    ATTEMPT_FAILED("ATTEMPT_FAILED"),
    STEP_CHANGED("STEP_CHANGED"),
    STEP_RENDERED("STEP_RENDERED"),
    NOTE_ADDED("NOTE_ADDED"),
    MANUAL_REVIEW_STARTED("MANUAL_REVIEW_STARTED"),
    /**
     * Kotlin allows the trailing comma; it adds no entry.
     */
    LOG("LOG"),
}
