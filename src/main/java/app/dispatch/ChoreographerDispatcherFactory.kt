/*
 * A no-argument function object whose fixed mode picks one of three results. Mode 0 builds a
 * ChoreographerDispatcher from the main thread's Choreographer and an async handler on the main
 * looper, then returns that dispatcher plus its frame clock. Mode 1 returns null. Any other mode
 * reports the missing LocalLayoutDirection and then throws. The three companion instances differ
 * only in mode.
 */
package app.dispatch

import android.os.Looper
import android.view.Choreographer
import handlers.HandlerFactory
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

@Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER", "UNCHECKED_CAST")
class ChoreographerDispatcherFactory : Lambda<Any?>, Function0<Any?> {
  /**
   * Set once per instance; 0, 1 and any other value select the three branches of invoke.
   */
  val mode: Int
  constructor(arity: Int, mode: Int) : super(arity) { this.mode = mode }
  companion object {
    @JvmField val DISPATCHER = ChoreographerDispatcherFactory(0, 0)
    @JvmField val NULL_PROVIDER = ChoreographerDispatcherFactory(0, 1)
    @JvmField val ERROR_PROVIDER = ChoreographerDispatcherFactory(0, 2)
  }
  override fun invoke(): Any? = when (mode) {
    // Off the main looper the Choreographer is fetched by blocking on the main dispatcher.
    0 -> {
      val dispatcher = ChoreographerDispatcher(
          if (Looper.myLooper() == Looper.getMainLooper()) Choreographer.getInstance()
          else runBlocking(
              Dispatchers.Main,
              ChoreographerLambda(2, null) as suspend CoroutineScope.() -> Choreographer),
          HandlerFactory.asyncHandler(Looper.getMainLooper()))
      dispatcher.plus(dispatcher.frameClock)
    }
    1 -> null
    else -> {
      CompositionLocalErrors.reportMissing("LocalLayoutDirection")
      throw NullPointerException()
    }
  }
}
