package deserialization.classes

object SuspendNames {
    /**
     * Fixed qualified name, exposed as a static field.
     */
    @JvmField
    val suspendFqName: xd.c_2 = xd.c_2("kotlin.suspend")

    init {
        // The resulting id is not stored.
        xd.a_2(Vc.m.k, xd.g_2.e("suspend"))
    }
}
