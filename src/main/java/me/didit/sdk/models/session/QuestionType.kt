package me.didit.sdk.models.session

/**
 * Tipi di domande supportati nelle verification question.
 */
enum class QuestionType(val value: String) {
    // Input testuali
    SHORT_TEXT("SHORT_TEXT"),
    LONG_TEXT("LONG_TEXT"),
    PARAGRAPH("PARAGRAPH"),

    // Input specifici
    EMAIL("EMAIL"),
    PHONE("PHONE"),
    TIME("TIME"),
    DATE_PICKER("DATE_PICKER"),
    NUMBER("NUMBER"),
    COUNTRY("COUNTRY"),
    ADDRESS("ADDRESS"),

    // Selezioni
    DROPDOWN("DROPDOWN"),
    SINGLE_CHOICE("SINGLE_CHOICE"),
    MULTIPLE_CHOICE("MULTIPLE_CHOICE"),

    // File
    IMAGE("IMAGE"),
    FILE_UPLOAD("FILE_UPLOAD"),

    // Consenso e display
    CONSENT("CONSENT"),
    /**
     * These three form the isDisplayOnly set, so any new display-only type must be added there
     * too.
     */
    SECTION_HEADER("SECTION_HEADER"),
    SEPARATOR("SEPARATOR"),
    HEADING("HEADING");

    companion object {
        /**
         * This is an exact, case-sensitive match on the wire string. An unknown value returns null
         * instead of throwing as valueOf would.
         */
        fun from(value: String): QuestionType? = entries.find { it.value == value }
    }

    /**
     * Tipi solo visuali — mai richiedere input utente.
     */
    val isDisplayOnly: Boolean
        get() = this == SECTION_HEADER || this == SEPARATOR || this == HEADING

    /**
     * Tipi che richiedono upload file.
     */
    val isFileType: Boolean
        get() = this == IMAGE || this == FILE_UPLOAD
}
