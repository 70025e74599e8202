package com.valtatix.sign.engine.model.tvf

/** The parts of a sign-and-execute answer that their adapters beside this file read. */
class SignAndExecute {
    data class ObjectChange(val type: String?, val objectId: String?, val owner: String?, val version: Long?)

    data class Status(val status: String?)
}
