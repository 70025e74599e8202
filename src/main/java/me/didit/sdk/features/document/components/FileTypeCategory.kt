/*
 * Classifies a file into a category by MIME type or file-name extension, each category carrying a
 * drawable. Anything unrecognised falls back to IMAGE, and IMAGE is the only category for which
 * shouldShowIcon is false.
 */
package me.didit.sdk.features.document.components

import me.didit.sdk.R

enum class FileTypeCategory(val iconResId: Int) {
    PDF(R.drawable.ic_file_pdf),
    TIFF(R.drawable.ic_file_tiff),
    CSV(R.drawable.ic_file_csv),
    XLSX(R.drawable.ic_file_xlsx),
    DOC(R.drawable.ic_file_doc),
    PPT(R.drawable.ic_file_ppt),
    IMAGE(R.drawable.ic_document_upload);

    val shouldShowIcon: Boolean
        get() = this != IMAGE

    companion object {
        /**
         * Both inputs are lowercased and null becomes empty, so either one alone can decide the
         * result. Checks run top to bottom and the first match wins. For example, a null MIME type
         * with the name "Report.PDF" gives PDF, while "image/png" with "scan.png" falls through to
         * IMAGE.
         */
        fun from(mimeType: String?, fileName: String? = null): FileTypeCategory {
            val mime = mimeType?.lowercase() ?: ""
            val name = fileName?.lowercase() ?: ""

            return when {
                mime == "application/pdf" || name.endsWith(".pdf") -> PDF
                mime == "image/tiff" || name.endsWith(".tiff") || name.endsWith(".tif") -> TIFF
                mime == "text/csv" || name.endsWith(".csv") -> CSV
                mime.contains("spreadsheet") || mime.contains("ms-excel") ||
                    name.endsWith(".xlsx") || name.endsWith(".xls") -> XLSX
                mime.contains("msword") || mime.contains("wordprocessingml") ||
                    name.endsWith(".doc") || name.endsWith(".docx") -> DOC
                mime.contains("powerpoint") || mime.contains("presentationml") ||
                    name.endsWith(".ppt") || name.endsWith(".pptx") -> PPT
                else -> IMAGE
            }
        }
    }
}
