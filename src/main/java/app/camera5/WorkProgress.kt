/*
 * Pairs a work spec id with the progress data reported for it.
 */
package app.camera5

import work.WorkData

class WorkProgress(@JvmField val workSpecId: String, @JvmField val progress: WorkData)
