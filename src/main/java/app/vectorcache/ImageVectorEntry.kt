/*
 * Pairs an ImageVector with an integer of configuration flags, using value equality.
 */
package app.vectorcache

import vector.ImageVector

data class ImageVectorEntry(
    val imageVector: ImageVector,
    val configFlags: Int
)
