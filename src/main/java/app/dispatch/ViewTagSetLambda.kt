/*
 * A two-argument composable function object with three modes chosen at construction. Mode 0, built
 * by the ViewHost constructor, looks for a tag set on the host view or its parent and adds the
 * composer's data to it. It then installs two remembered effects keyed on the host and provides
 * the set through InspectionLocals.tables around the content, which is wrapped in a mode-0
 * SlotLambda. Mode 1 renders lifecycle content, and any other mode renders two paired content
 * lambdas.
 */
package app.dispatch

import android.view.View
import android.view.ViewParent
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import composition.ContentLambda
import composition.ContentLambdas
import inspection.InspectionLocals
import kotlin.jvm.internal.Lambda
import layouts.PairedSlots
import lifecyclecontent.LifecycleContent

@Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")
class ViewTagSetLambda : Lambda<Any?>, Function2<Any?, Any?, Any?> {
  val mode: Int
  val target: Any?
  val content: Function2<*, *, *>?

  constructor(host: ViewHost?, content: Function2<*, *, *>?) : super(2) {
    mode = 0; target = host; this.content = content
  }

  constructor(target: Any?, content: Function2<*, *, *>?, marker: Int, mode: Int) : super(2) {
    this.mode = mode; this.target = target; this.content = content
  }

  @Suppress("UNCHECKED_CAST")
  override fun invoke(p1: Any?, p2: Any?): Any? = when (mode) {
    0 -> {
      val composer = p1 as Composer
      val changed = (p2 as Number).toInt()
      val empty = androidx.compose.runtime.l.b
      val host = target as ViewHost
      // This is the same check as in SlotLambda: when the low two bits equal 2, the body is
      // skipped and impl.W is called instead.
      val shouldRun = (changed and 3) != 2
      val flags = changed and 1
      val impl = composer as ComposerImpl
      if (impl.T(flags, shouldRun)) {
        val view = host.view
        // The tag set is looked up on the view first, then on its parent view.
        var viewRoot = view.getTag(2131296505) as? MutableSet<Any?>
        if (viewRoot == null) {
          val parent: ViewParent? = view.parent
          val parentView = parent as? View
          val parentTag = parentView?.getTag(2131296505)
          viewRoot = parentTag as? MutableSet<Any?>
        }
        if (viewRoot != null) {
          // The composer's data object is created once and cached in impl.U, so repeat calls add
          // the same object to the set, and a MutableSet keeps only one copy of it.
          var data = impl.U
          if (data == null) {
            data = androidx.compose.runtime.z_2(impl.h)
            impl.U = data
          }
          viewRoot.add(data)
          impl.q = true
          impl.C = true
          impl.c.c()
          impl.H.c()
          val writer = impl.I
          val table = writer.a
          writer.e = table.j
          writer.f = table.k
        }
        val set = impl.h(host)
        var setCallback = impl.Q()
        // A new HostEffect is created and stored when impl.h(host) returns true or the remembered
        // slot still holds the empty marker. Otherwise the stored effect is reused, and the
        // follow-up effect below uses the same pattern.
        if (set || setCallback === empty) {
          setCallback = HostEffect(host, null)
          impl.n0(setCallback)
        }
        androidx.compose.runtime.T_2.e(impl, view, setCallback as Function2<Any?, Any?, Any?>)
        val set2 = impl.h(host)
        var onDispose = impl.Q()
        if (set2 || onDispose === empty) {
          onDispose = HostFollowUpEffect(host, null)
          impl.n0(onDispose)
        }
        androidx.compose.runtime.T_2.e(impl, view, onDispose as Function2<Any?, Any?, Any?>)
        // viewRoot is still null when neither the view nor its parent carries the tag, and in that
        // case null is what gets provided.
        androidx.compose.runtime.B_2.a(
            InspectionLocals.tables.provides(viewRoot),
            ContentLambdas.rememberContent(-280240369, impl, SlotLambda(0, host, content)),
            impl, 56)
      } else {
        impl.W()
      }
      Unit
    }
    1 -> {
      val composer = p1 as Composer
      (p2 as Number).toInt()
      org.slf4j.helpers.k_2.c(
          target as androidx.lifecycle.y_2?,
          content as LifecycleContent?,
          composer, androidx.compose.runtime.B_2.z(1))
      Unit
    }
    else -> {
      val composer = p1 as Composer
      (p2 as Number).toInt()
      PairedSlots.render(
          target as ContentLambda?,
          content as ContentLambda?,
          composer, androidx.compose.runtime.B_2.z(55))
      Unit
    }
  }
}
