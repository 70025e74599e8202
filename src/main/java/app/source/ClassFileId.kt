/*
 * Identifies a class file by its Class. The location is carried along but left out of equality and
 * hashing, so ids for one class with different locations compare equal.
 */
package app.source

import rd.c_2

class ClassFileId(
    val klass: Class<*>,
    val location: c_2
) {

    fun getResourcePath(): String {
        val className = klass.name
        // For example, a.b.C becomes a/b/C.class.
        return className.replace('.', '/') + ".class"
    }

    override fun equals(other: Any?): Boolean {
        return (other is ClassFileId &&
                klass == other.klass)
    }

    override fun hashCode(): Int {
        return klass.hashCode()
    }

    override fun toString(): String {
        return this::class.java.name + ": " + klass
    }
}
