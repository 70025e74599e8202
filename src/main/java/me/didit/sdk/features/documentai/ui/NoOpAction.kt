/*
 * A callback that does nothing, for slots that need a no-argument action.
 */
package me.didit.sdk.features.documentai.ui

import kotlin.jvm.functions.Function0

private object NoOpAction : Function0<Unit> {
  override fun invoke() = Unit
}
