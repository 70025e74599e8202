/*
 * Groups the signing result model, which is a signature plus its transaction bytes.
 */
package com.valtatix.sign.engine.model.tvf

import com.squareup.moshi.JsonClass

class SignTransaction {

    @JsonClass(generateAdapter = true)
    data class SignatureResult(
        val signature: String?,
        val transactionBytes: String
    )

}
