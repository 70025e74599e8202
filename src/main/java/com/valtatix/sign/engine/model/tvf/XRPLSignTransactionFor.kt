package com.valtatix.sign.engine.model.tvf

/** The parts of an XRPL multi-signing answer that their adapters beside this file read. */
class XRPLSignTransactionFor {
    data class Signer(val account: String?, val signingPubKey: String?, val txnSignature: String?)

    data class TransactionWrapper(val txJson: TransactionJson)

    /** The signed transaction's JSON; no adapter here reads into it. */
    class TransactionJson
}
