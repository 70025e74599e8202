/*
 * Pairs each face-capture instruction with its string resource and with the framing phase it
 * implies, so one value drives both the text and the framing state.
 */
package me.didit.sdk.features.face.models

import me.didit.sdk.R

enum class FaceInstruction(val stringRes: Int) {
    PLACE_HEAD(R.string.face_instruction_place_head),
    MOVE_CLOSER(R.string.face_instruction_move_closer),
    HOLD_ON(R.string.face_instruction_hold_on),
    RECOGNISED(R.string.face_instruction_recognised),
    FACE_CAMERA(R.string.face_instruction_face_camera),
    PLACE_HEAD_PHOTO(R.string.face_instruction_place_head_photo);

    val framingState: FaceFramingState
        get() = when (this) {
            PLACE_HEAD -> FaceFramingState.SEARCHING
            MOVE_CLOSER -> FaceFramingState.ADJUST
            FACE_CAMERA -> FaceFramingState.ADJUST
            HOLD_ON -> FaceFramingState.CAPTURING
            RECOGNISED -> FaceFramingState.SUCCESS
            PLACE_HEAD_PHOTO -> FaceFramingState.SEARCHING
        }
}
