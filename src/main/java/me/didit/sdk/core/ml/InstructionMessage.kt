package me.didit.sdk.core.ml

import me.didit.sdk.R

/**
 * User instruction messages for the capture flow.
 * Each message has a corresponding string resource for localization.
 */
enum class InstructionMessage(val stringResId: Int) {
    // Position guidance
    LOADING(R.string.common_loading),
    /**
     * ImageQualityAnalyzer also returns PLACE_DOCUMENT when the analysed region is too small to
     * measure.
     */
    PLACE_DOCUMENT(R.string.instruction_place_document),
    PLACE_DOCUMENT_BACK(R.string.instruction_place_document_back),
    MOVE_CLOSER(R.string.instruction_move_closer),
    MOVE_AWAY(R.string.instruction_move_away),
    MOVE_LEFT(R.string.instruction_move_left),
    MOVE_RIGHT(R.string.instruction_move_right),
    MOVE_UP(R.string.instruction_move_up),
    MOVE_DOWN(R.string.instruction_move_down),

    // Quality feedback
    HOLD_STILL(R.string.instruction_hold_still),
    /**
     * BLURRY, TOO_DARK, TOO_BRIGHT, GLARE and HOLD_STILL are the values ImageQualityAnalyzer
     * reports for a rejected usable-size frame.
     */
    BLURRY(R.string.instruction_blurry),
    TOO_DARK(R.string.instruction_too_dark),
    TOO_BRIGHT(R.string.instruction_too_bright),
    GLARE(R.string.instruction_glare),

    // Status
    SCANNING(R.string.instruction_scanning),
    CAPTURED(R.string.instruction_captured)
}
