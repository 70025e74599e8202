/*
 * Given a listener function, calls it once with the table name NamespaceDao; deleteByTopic passes
 * it to notifyQueries.
 */
package app.namespace

import kotlin.jvm.internal.Lambda

object NamespaceTableEmitter : Lambda<Any?>(1), Function1<Any?, Any?> {

    override fun invoke(arg1: Any?): Any? {
        val fn = arg1 as Function1<Any?, Any?>
        fn.invoke("NamespaceDao")
        return Unit
    }
}
