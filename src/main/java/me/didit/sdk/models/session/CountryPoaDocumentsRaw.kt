package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

/**
 * Wire-format Proof of Address document configuration. The four document-type
 * keys at the top level are uppercase (`UTILITY_BILL`, …); per-subtype
 * overrides live in [documentSubtypesConfig].
 */
data class CountryPoaDocumentsRaw(
    @SerializedName("UTILITY_BILL") val utilityBill: PoaDocumentDetailsRaw? = null,
    @SerializedName("BANK_STATEMENT") val bankStatement: PoaDocumentDetailsRaw? = null,
    @SerializedName("GOVERNMENT_ISSUED_DOCUMENT") val governmentDocument: PoaDocumentDetailsRaw? = null,
    @SerializedName("OTHER_POA_DOCUMENT") val otherPoaDocument: PoaDocumentDetailsRaw? = null,
    @SerializedName("document_subtypes_config") val documentSubtypesConfig: Map<String, PoaSubtypeConfigRaw>? = null,
)
