/*
 * Carries a single required signature string, and Moshi generates its JSON adapter.
 */
package com.valtatix.sign.engine.model.tvf

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SolanaSignAndSendTransactionResult(val signature: String)
