/*
 * Exposes classId.f() as a function reference named getOuterClassId, reporting owner and signature
 * for reflection.
 */
package deserialization.classes

import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

object OuterClassIdGetter : FunctionReference(1), Function1<xd.b_2, xd.b_2?> {
    override fun getName(): String {
        return "getOuterClassId"
    }

    override fun getOwner(): KDeclarationContainer {
        // The owner is the class of xd.b_2, the receiver of the referenced getter.
        return Reflection.getOrCreateKotlinClass(xd.b_2::class.java)
    }

    override fun getSignature(): String {
        return "getOuterClassId()Lorg/jetbrains/kotlin/name/ClassId;"
    }

    /**
     * A null from f() is returned unchanged.
     */
    override fun invoke(classId: xd.b_2): xd.b_2? {
        return classId.f()
    }
}
