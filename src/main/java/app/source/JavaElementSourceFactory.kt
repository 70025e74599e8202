/*
 * Builds a JavaElementSource from a c_2 element; the cast throws ClassCastException if the element
 * is not a u_2.
 */
package app.source

import ed.u_2
import od.c_2

object JavaElementSourceFactory {
    fun create(javaElement: c_2): JavaElementSource {
        return JavaElementSource(javaElement as u_2)
    }
}
