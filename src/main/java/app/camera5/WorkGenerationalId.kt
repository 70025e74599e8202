/*
 * Identifies one generation of a work spec by id and number.
 */
package app.camera5

data class WorkGenerationalId(@JvmField val workSpecId: String, @JvmField val generation: Int)
