/*
 * Acts as one no-argument function object whose body is picked by an integer. Each call casts the
 * captured object to the type its branch expects, then returns a computed value, true, or Unit.
 * State carries over between calls only through the captured object or through static stores, such
 * as the collection keyed by absolute path in kind 9 and the scope map keyed by class id in kind
 * 11. Any kind outside 0–16 runs the last branch, so a wrong kind fails with ClassCastException
 * there.
 */
package app.dispatch2

import D4.L_2
import J0.r0_2
import J0.t0_2
import M.Q0_2
import O0.B1_2
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.m1_2
import app.input.InputController
import app.input.InputState
import java.io.File
import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern
import kotlin.collections.CollectionsKt
import kotlin.text.StringsKt
import kotlinx.coroutines.flow.MutableStateFlow
import t0.M0

// Merged no-argument lambdas; [kind] selects the body and [deps] is the captured object.
class DeferredTask(
    @JvmField val deps: Any?,
    @JvmField val kind: Int,
) : () -> Any? {
    /**
     * The casts are only checked when the object is invoked. A DeferredTask built with a kind that
     * does not match its deps is created without error and fails only when called.
     */
    override fun invoke(): Any? =
        when (kind) {
            // Compiles the lazily built pattern, if any, case-insensitively.
            0 -> {
                // The value is read and compiled again on every call. A null value returns null
                // instead of a Pattern, so callers must handle a missing pattern.
                val value = ((deps as L_2).j as uc.k_2).value as String?
                if (value != null) Pattern.compile(value, Pattern.CASE_INSENSITIVE) else null
            }

            1 -> {
                (deps as I0.Z_2).n()
                // Always returns true, whatever n() does.
                true
            }

            2 -> {
                @Suppress("UNCHECKED_CAST")
                (deps as MutableState<Any?>).value = E9.a_2.a
                Unit
            }

            3 -> {
                (deps as B1.G_2).invoke()
                Unit
            }

            4 -> (deps as Od.j0_2).g().c()

            5 -> (deps as J0.r_2).d()

            // Drops the attached delegate when the lookup yields nothing, otherwise creates one once.
            6 -> {
                val node = deps as J0.C_2
                // Only whether the lookup result is null matters here. The result itself is never
                // used.
                if ((A1.i_2.i(node, t0_2.b) as r0_2?) == null) {
                    val attached = node.w
                    if (attached != null) {
                        // Only an attached delegate is passed to R0. With none attached, this
                        // branch does nothing.
                        node.R0(attached)
                    }
                } else if (node.w == null) {
                    val first = J0.B_2(node)
                    val second = B1.D_2(node, 7)
                    val r = node.r
                    val s = node.s
                    val t = node.t
                    val delegate: N0.y_2 =
                        if (N0.C_2.a) {
                            N0.d_2(r, s, t, first, second)
                        } else {
                            N0.b_2(r, s, t, first, second)
                        }
                    // Q0 receives the delegate before it is stored in w.
                    node.Q0(delegate)
                    node.w = delegate
                }
                Unit
            }

            7 -> (deps as X1.c_2).n0(androidx.compose.material.a_2.b)

            8 -> {
                @Suppress("UNCHECKED_CAST")
                (deps as (Any?) -> Any?).invoke(B1_2(0))
                Unit
            }

            9 -> {
                val file = deps as File
                // Holding the lock on Q2.T_2.c orders this removal with any other code that
                // synchronizes on that object. The key is the absolute path string.
                synchronized(Q2.T_2.c) { Q2.T_2.b.remove(file.absolutePath) }
                Unit
            }

            10 -> {
                val function = deps as Sc.w_2
                // The !! throws NullPointerException if no return type is present.
                val returnType: Od.A_2 = function.l().returnType!!
                Sc.j0_2(returnType, B1.D_2(function, 11))
            }

            // Builds (and caches per class id) the member scope of a file or multi-file class.
            11 -> {
                val resolver = deps as Sc.T_2
                // If c yields null, the shared fallback Hd.n_2.b is returned and no scope is
                // built.
                val fileClass = resolver.c.invoke() as dd.b_2?
                if (fileClass != null) {
                    val jClass = fileClass.a
                    val moduleData = resolver.a.invoke() as dd.e_2
                    val components: Q0_2 = moduleData.b
                    val deserialization = components.c as qd.j_2
                    @Suppress("UNCHECKED_CAST")
                    val cache = components.b as ConcurrentHashMap<Any, Any>
                    // The id derived from the Java class keys the cache, so a class whose scope is
                    // already stored skips the whole build below.
                    val classId = ed.d_2.a(jClass)
                    var packageScope = cache.get(classId)
                    if (packageScope == null) {
                        val packageFqName = ed.d_2.a(jClass).g()
                        val header = fileClass.b
                        val parts: List<*> =
                            if (header.a == rd.b_2.MULTIFILE_CLASS) {
                                val names = header.c
                                val partNames: List<*> =
                                    if (names != null) kotlin.collections.z_2.c(names) else emptyList<Any>()
                                val found = ArrayList<dd.b_2>()
                                for (partName in partNames) {
                                    val jvmName = Fd.b_2.d(partName as String)
                                    // The slashes become dots before the lookup, for example
                                    // a/b/FooKt becomes a.b.FooKt.
                                    val fqName = jvmName.a.replace('/', '.')
                                    val partId = xd.b_2.j(xd.c_2(fqName))
                                    val part = m5.B_2.h(components.d as c5.a_2, partId, Yd.l.j(deserialization.c().c))
                                    // Parts that cannot be found are skipped, so the scope may
                                    // cover fewer parts than there are listed names.
                                    if (part != null) {
                                        found.add(part)
                                    }
                                }
                                found
                            } else {
                                kotlin.collections.D_2.c(fileClass)
                            }
                        val packageFragment = bd.r_2(deserialization.c().b, packageFqName)
                        val scopes = ArrayList<Md.r_2>()
                        for (part in parts) {
                            val partScope = deserialization.a(packageFragment, part as dd.b_2)
                            // Parts for which a returns null add nothing to the combined scope.
                            if (partScope != null) {
                                scopes.add(partScope)
                            }
                        }
                        val created = s1.c_2.B("package $packageFqName ($fileClass)", CollectionsKt.o0(scopes))
                        // putIfAbsent makes concurrent builders agree. If another thread stored a
                        // scope first, that one is returned and the one just built is dropped.
                        packageScope = cache.putIfAbsent(classId, created) ?: created
                    }
                    packageScope as Hd.o_2
                } else {
                    Hd.n_2.b
                }
            }

            // Uses the declared getter, falling back to a generated one.
            12 -> {
                val outerGetter: Sc.d0_2 = deps as Sc.e0_2
                // When the inner property declares no getter, one is made from the property and
                // Zc.g_2.a.
                val innerGetter = outerGetter.v().l().getter
                if (innerGetter != null) {
                    innerGetter
                } else {
                    pb.c_2.u(outerGetter.v().l(), Zc.g_2.a)
                }
            }

            // Resolves the preferences file, which must carry the preferences_pb extension.
            13 -> {
                val providePath = deps as J0.Y_2
                val file = providePath.invoke() as File
                val name = file.name
                // check throws IllegalStateException with the message below when the value taken
                // from the file name is not preferences_pb.
                check(StringsKt.Y('.', name, "") == "preferences_pb") {
                    "File extension for file: $file does not match required extension for Preferences file: preferences_pb"
                }
                // Returning the absolute file keeps later use from depending on the working
                // directory.
                file.absoluteFile
            }

            14 -> {
                val reflectLoad = deps as c5.a_2
                // Nothing catches ClassNotFoundException here, so a missing class makes the call
                // throw to its caller.
                reflectLoad.a.loadClass("androidx.window.extensions.WindowExtensionsProvider")
            }

            // Runs the clear callback, then resets the text in the state flow.
            15 -> {
                val controller = deps as InputController
                // The callback runs before the reset, so it still sees the text that is about to
                // be cleared.
                controller.onClear.invoke()
                Ge.b_2.F(kotlin.jvm.internal.P_2.a)
                val flow: MutableStateFlow<InputState> = controller.state
                // Compare-and-set retry. If another writer changes the state between the read and
                // the write, the copy is rebuilt from the newer value so that writer's other
                // fields are kept.
                while (true) {
                    val previous = flow.value
                    val updated = previous.copy("")
                    if (flow.compareAndSet(previous, updated)) {
                        break
                    }
                }
                Unit
            }

            16 -> {
                val searchEntry = deps as t0.j_2
                searchEntry.x.invoke()
                // Always returns true after x has run.
                true
            }

            else -> {
                val predicate = deps as M0
                // True only when g() is strictly less than h() of the object held in d.
                predicate.g() < (predicate.d as m1_2).h()
            }
        }
}
