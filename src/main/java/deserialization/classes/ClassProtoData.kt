/*
 * Wraps a class proto and derives its id, kind and inner flag once, at construction.
 */
package deserialization.classes

import Yc.c0_2

class ClassProtoData(
    val classProto: sd.n_2,
    nameResolver: ud.e_2,
    typeTable: E2.o_2,
    source: c0_2?,
    val outerClass: ClassProtoData?
) : J4.s_2(nameResolver, typeTable, source) {

    val classId: xd.b_2 = pb.c_2.J(nameResolver, classProto.e)
    /**
     * A null kind lookup falls back to CLASS.
     */
    val kind: sd.m = ud.d_2.f.k(classProto.d) as sd.m? ?: sd.m.CLASS
    val isInner: Boolean = K.C_2.x(ud.d_2.g, classProto.d, "IS_INNER.get(classProto.flags)")

    override fun d(): xd.c_2 {
        val fqName = classId.b()
        return fqName
    }
}
