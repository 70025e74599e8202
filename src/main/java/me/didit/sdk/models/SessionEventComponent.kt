/*
 * Lists the UI components that session events can report. Each carries its PascalCase form of the
 * constant name in value, rather than the name itself.
 */
package me.didit.sdk.models

/**
 * UI components that can be reported in a session event.
 */
enum class SessionEventComponent(val value: String) {
    PRIMARY_BUTTON("PrimaryButton"),
    SECONDARY_BUTTON("SecondaryButton"),
    DOCUMENT_SELECTOR("DocumentSelector"),
    DOCUMENT_UPLOAD_INPUT("DocumentUploadInput"),
    DOCUMENT_CAMERA("DocumentCamera"),
    INPUT_COUNTRY_SEARCH("InputCountrySearch"),
    SELECT_CODE_METHOD("SelectCodeMethod"),
    TAKE_PHOTO_BUTTON("TakePhotoButton"),
    FACE_CAMERA("FaceCamera"),
    BACK_BUTTON("BackButton"),
    POA_UPLOAD_INPUT("PoaUploadInput");
}
