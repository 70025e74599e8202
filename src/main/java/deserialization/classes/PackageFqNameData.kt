/*
 * Carries a package name with resolver, type table and source; d() returns that name.
 */
package deserialization.classes

import Yc.c0_2

class PackageFqNameData(val fqName: xd.c_2, nameResolver: ud.e_2, typeTable: E2.o_2, source: c0_2?) :
    J4.s_2(nameResolver, typeTable, source) {
    override fun d() = fqName
}
