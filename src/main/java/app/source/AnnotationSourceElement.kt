/*
 * Wraps an annotation as a c0_2 source element; its b() only reads d0_2.a.
 */
package app.source

import Yc.c0_2
import Yc.d0_2

class AnnotationSourceElement(
    val annotation: Annotation
) : c0_2 {
    override fun b() {
        d0_2.a
    }
}
