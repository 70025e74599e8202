/*
 * Maps each capture side to its status sheet side and to its title and instruction string
 * resources, so screens derive side-specific text from one value.
 */
package me.didit.sdk.features.document.ui

import me.didit.sdk.R
import me.didit.sdk.features.document.components.DocumentSide

/**
 * Represents which side of the document is being captured.
 */
enum class DocumentCaptureSide {
    FRONT,
    BACK;

    /**
     * Each getter uses an exhaustive when over both constants, so a new constant won't compile
     * until it is mapped here.
     */
    val statusSheetSide: DocumentSide
        get() = when (this) {
            FRONT -> DocumentSide.FRONT
            BACK -> DocumentSide.BACK
        }

    val titleResId: Int
        get() = when (this) {
            FRONT -> R.string.document_camera_front_title
            BACK -> R.string.document_camera_back_title
        }

    val instructionResId: Int
        get() = when (this) {
            FRONT -> R.string.document_camera_front_instruction
            BACK -> R.string.document_camera_back_instruction
        }
}
