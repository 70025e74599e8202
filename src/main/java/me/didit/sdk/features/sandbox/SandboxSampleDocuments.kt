package me.didit.sdk.features.sandbox

import me.didit.sdk.R
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.session.DocumentsAllowed

/**
 * Sandbox-only registry of bundled sample documents.
 *
 * Each sample encodes a `(documentType, country)` pair plus the drawable
 * resources for the front and (optionally) back side.
 */
object SandboxSampleDocuments {

    /**
     * The ID samples offered in the sandbox sample picker.
     */
    val ID_SAMPLES = listOf(
        SandboxSampleDocument(
            slug = "spain-id-card-2021",
            country = "ESP",
            documentType = DocumentType.ID_CARD,
            frontRes = R.drawable.sandbox_sample_spain_id_card_2021,
            backRes = R.drawable.sandbox_sample_spain_id_card_2021_back
        ),
        SandboxSampleDocument(
            slug = "argentina-passport-2009",
            country = "ARG",
            documentType = DocumentType.PASSPORT,
            frontRes = R.drawable.sandbox_sample_argentina_passport_2009
        ),
        SandboxSampleDocument(
            slug = "poland-driving-license-2019",
            country = "POL",
            documentType = DocumentType.DRIVERS_LICENSE,
            frontRes = R.drawable.sandbox_sample_poland_driving_license_2019,
            backRes = R.drawable.sandbox_sample_poland_driving_license_2019_back
        )
    )

    /**
     * Maximum number of samples returned by [availableSamples] for the
     * front side.
     */
    private const val MAX_SAMPLES_PER_ROW = 3

    /**
     * Sample documents eligible for the given [documentsAllowed] whitelist.
     *
     * If [expectedDocumentTypes] is non-null, only samples matching one of
     * those types are returned.
     *
     * Samples matching [selectedCountryCode] and [selectedDocumentType] are
     * placed first.
     *
     * @param isBackSide When `true`, only samples matching the selected
     *        `(country, documentType)` are returned. When `false`, enabled
     *        samples are returned in priority order (exact match first),
     *        limited to [MAX_SAMPLES_PER_ROW].
     */
    fun availableSamples(
        documentsAllowed: DocumentsAllowed?,
        expectedDocumentTypes: List<DocumentType>?,
        selectedCountryCode: String?,
        selectedDocumentType: DocumentType?,
        isBackSide: Boolean
    ): List<SandboxSampleDocument> {
        // No whitelist means no samples at all, for the front and back side alike.
        if (documentsAllowed == null) return emptyList()
        // A null expectedDocumentTypes skips the type filter, but an empty list rejects every
        // sample.
        val enabled = ID_SAMPLES.filter { sample ->
            documentsAllowed.isDocumentEnabled(sample.documentType, sample.country) &&
                (expectedDocumentTypes == null ||
                    sample.documentType in expectedDocumentTypes)
        }
        if (isBackSide) {
            return enabled.filter {
                // Samples store upper-case country codes, so the selected code is upper-cased
                // first. A null country or type matches nothing and gives an empty back-side list.
                // The back side is not capped.
                it.country == selectedCountryCode?.uppercase() &&
                    it.documentType == selectedDocumentType
            }
        }
        // sortedBy is stable, so non-matching samples keep their ID_SAMPLES order. Example: POL
        // with DRIVERS_LICENSE and all three enabled gives poland, spain, argentina.
        val sorted = enabled.sortedBy {
            if (it.country == selectedCountryCode?.uppercase() &&
                it.documentType == selectedDocumentType
            ) 0 else 1
        }
        // The cap applies to the front side only. With three bundled samples it currently removes
        // nothing.
        return sorted.take(MAX_SAMPLES_PER_ROW)
    }
}
