package me.didit.sdk.models.session

import android.net.Uri

/**
 * An uploaded file. Equality and hash code use [id] only.
 */
data class QuestionnaireFileInfo(
    val id: String,
    val fileUri: Uri,
    val fileName: String,
    val mimeType: String,
    val data: ByteArray,
    var password: String? = null
) {
    /**
     * Same id means equal, whatever the bytes or password; the generated version would compare
     * data by array reference.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is QuestionnaireFileInfo) return false
        return id == other.id
    }
    override fun hashCode(): Int = id.hashCode()
}
