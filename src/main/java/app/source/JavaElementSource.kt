/*
 * Source element wrapping a u_2 Java element. toString shows the class name and the element, and
 * b() only reads d0_2.a.
 */
package app.source

import Yc.c0_2
import Yc.d0_2

import ed.u_2

class JavaElementSource(
    val javaElement: u_2
) : c0_2 {
    override fun toString(): String {
        return this::class.java.name + ": " + javaElement
    }

    override fun b() {
        d0_2.a
    }

}
