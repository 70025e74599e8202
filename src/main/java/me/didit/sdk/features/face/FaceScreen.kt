/*
 * Two screens of the face step: an intro, then the capture.
 */
package me.didit.sdk.features.face

enum class FaceScreen { INTRO, CAPTURE }
