/*
 * Lists four framing phases of face capture, from searching for a face to success.
 */
package me.didit.sdk.features.face.models

enum class FaceFramingState {
    SEARCHING,
    ADJUST,
    CAPTURING,
    SUCCESS
}
