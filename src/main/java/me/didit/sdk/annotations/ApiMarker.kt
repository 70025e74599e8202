package me.didit.sdk.annotations

/**
 * Marks a member of the public API.
 */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.FUNCTION, AnnotationTarget.CLASS)
annotation class ApiMarker
