/*
 * Mode 0 runs its body only when the composer accepts the low bits of the changed flags, and
 * otherwise calls impl.W. The other mode casts both arguments only to check their types, then
 * returns first and second as a Pair.
 */
package app.dispatch

import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt
import di.DefinitionScope
import diparams.DefinitionParameters
import keyed.KeyedValue
import kotlin.jvm.internal.Lambda

/**
 * Merged two-argument lambda: mode 0 provides the Android composition locals around a view
 * host's content, any other mode builds the keyed pair of a singleton definition.
 */
@Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")
class SlotLambda : Lambda<Any?>, Function2<Any?, Any?, Any?> {
  val mode: Int
  val first: Any?
  val second: Any?

  constructor(mode: Int, first: Any?, second: Any?) : super(2) {
    this.mode = mode
    this.first = first
    this.second = second
  }

  @Suppress("UNCHECKED_CAST")
  override fun invoke(p1: Any?, p2: Any?): Any? =
      when (mode) {
        0 -> {
          val composer = p1 as Composer
          val intValue = (p2 as Number).toInt()
          // shouldRun is false only when the two low bits equal 2. For example, 6 (binary 110)
          // gives 2 and so false, while 7 gives 3 and so true. flags keeps only bit 0.
          val shouldRun = (intValue and 3) != 2
          val flags = intValue and 1
          val impl = composer as ComposerImpl
          if (impl.T(flags, shouldRun)) {
            AndroidCompositionLocals_androidKt.a(
                (first as ViewHost).view, second as Function2<Any?, Any?, Any?>, impl, 0)
          } else {
            impl.W()
          }
          Unit
        }
        else -> {
          // These casts produce no value that is used; they throw ClassCastException when the
          // arguments have other types.
          p1 as DefinitionScope
          p2 as DefinitionParameters
          Pair(first as String?, second as KeyedValue?)
        }
      }
}
