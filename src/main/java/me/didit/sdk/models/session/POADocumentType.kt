package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName
import me.didit.sdk.R

/**
 * Proof of Address document type.
 *
 * @property value The document type identifier.
 * @property displayName The human-readable name for this document type.
 */
enum class POADocumentType(val value: String, val displayName: String) {
    /**
     * Each value equals the constant's name and its serialized name, so Gson parsing and from()
     * accept the same strings.
     */
    @SerializedName("UTILITY_BILL") UTILITY_BILL("UTILITY_BILL", "Utility Bill"),
    @SerializedName("BANK_STATEMENT") BANK_STATEMENT("BANK_STATEMENT", "Bank Statement"),
    @SerializedName("GOVERNMENT_ISSUED_DOCUMENT") GOVERNMENT_ISSUED_DOCUMENT("GOVERNMENT_ISSUED_DOCUMENT", "Government Issued Document"),
    @SerializedName("OTHER_POA_DOCUMENT") OTHER_POA_DOCUMENT("OTHER_POA_DOCUMENT", "Other");

    /** Resource ID for the display name. */
    val displayNameResId: Int
        get() = when (this) {
            // These when blocks have no else branch, so a new constant must be added to every
            // getter before it compiles.
            UTILITY_BILL -> R.string.poa_doc_utility_bill
            BANK_STATEMENT -> R.string.poa_doc_bank_statement
            GOVERNMENT_ISSUED_DOCUMENT -> R.string.poa_doc_government_document
            OTHER_POA_DOCUMENT -> R.string.poa_doc_other
        }

    /** Icon name for the document type. */
    val iconName: String
        get() = when (this) {
            UTILITY_BILL -> "house"
            BANK_STATEMENT -> "bank"
            // The government and other document types share one icon.
            GOVERNMENT_ISSUED_DOCUMENT -> "receipt-text"
            OTHER_POA_DOCUMENT -> "receipt-text"
        }

    /** Resource ID for the icon drawable. */
    val iconResId: Int
        get() = when (this) {
            UTILITY_BILL -> R.drawable.ic_house
            BANK_STATEMENT -> R.drawable.ic_bank
            GOVERNMENT_ISSUED_DOCUMENT -> R.drawable.ic_receipt_text
            OTHER_POA_DOCUMENT -> R.drawable.ic_receipt_text
        }

    companion object {
        fun from(value: String): POADocumentType? {
            // Matches case-insensitively and returns null for an unknown type.
            return entries.firstOrNull { it.value.equals(value, ignoreCase = true) }
        }
    }
}
