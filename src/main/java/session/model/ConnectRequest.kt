/*
 * Connect request holding namespaces, nullable optional namespaces, optional property maps and a
 * required pairing.
 */
package session.model

import com.valtatix.android.Core
import request.RequestBase

data class Connect(
    val namespaces: kotlin.collections.P_2,
    val optionalNamespaces: Map<*, *>?,
    val properties: Map<String, String>? = null,
    val scopedProperties: Map<String, String>? = null,
    val pairing: Core.Model.Pairing
) : RequestBase() {
   /**
    * Shorter form that leaves properties and scopedProperties null.
    */
   constructor(
       namespaces: kotlin.collections.P_2,
       optionalNamespaces: Map<*, *>?,
       pairing: Core.Model.Pairing
   ) : this(namespaces, optionalNamespaces, null, null, pairing)
}
