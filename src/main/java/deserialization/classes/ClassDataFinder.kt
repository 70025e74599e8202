/*
 * Finds class data by id through G and forwards pointer events through dispatchChanges. The same
 * fields mean different things per method: classesById is a map in G but the pointer owner in
 * dispatch, and sourceContext holds the dispatch state.
 */
package deserialization.classes

import B1.L1_2
import Yc.c0_2

/** Looks up class data by id and dispatches pointer events; each member casts the shared fields to the type it needs. */
class ClassDataFinder : Kd.g_2 {
    @JvmField
    var classesById: Any? = null

    @JvmField
    var module: Any? = null

    @JvmField
    var sourceContext: Any? = null

    @JvmField
    var flags: Any? = null

    override fun G(classId: xd.b_2): Kd.f_2? {
        // An id absent from the map gives null instead of an exception.
        val proto = (classesById as LinkedHashMap<*, *>)[classId] as sd.n_2? ?: return null
        return Kd.f_2(module as app.camera5.H_2, proto, sourceContext as td.a_2, (flags as Kd.n_2).invoke(classId) as c0_2)
    }

    fun dispatchChanges(event: u1.k_2, updateChanges: Boolean) {
        val owner = classesById as u1.y_2
        val changes = event.a
        for (index in 0 until changes.size) {
            // A single change whose b() is true cuts dispatch short through finishDispatch.
            if ((changes[index] as u1.s_2).b()) {
                finishDispatch(event)
                return
            }
        }
        // module must hold layout coordinates before any dispatch, or this throws.
        val coords = module as y1.w_2? ?: error("layoutCoordinates not set")
        u1.q_2.g(event, coords.V(0L), Aa.e_2(7, this, owner), false)
        if (sourceContext == u1.x_2.Dispatching) {
            if (updateChanges) {
                for (index in 0 until changes.size) {
                    (changes[index] as u1.s_2).a()
                }
            }
            val internalEvent = event.b
            if (internalEvent != null) {
                // Inverts owner.c only while the state is still Dispatching.
                internalEvent.c = !owner.c
            }
        }
    }

    fun finishDispatch(event: u1.k_2) {
        if (sourceContext == u1.x_2.Dispatching) {
            val coords = module as y1.w_2? ?: error("layoutCoordinates not set")
            u1.q_2.g(event, coords.V(0L), L1_2(classesById as u1.y_2, 19), true)
        }
        // Runs in every case, so repeated calls leave the state NotDispatching.
        sourceContext = u1.x_2.NotDispatching
    }
}
