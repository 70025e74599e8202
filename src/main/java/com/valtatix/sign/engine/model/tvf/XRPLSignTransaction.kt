package com.valtatix.sign.engine.model.tvf

/** The parts of an XRPL signing answer that their adapters beside this file read. */
class XRPLSignTransaction {
    data class TakerPays(val currency: String?, val issuer: String?, val value: String?)
}
