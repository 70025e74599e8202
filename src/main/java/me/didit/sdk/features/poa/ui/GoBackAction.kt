/*
 * Adapts the coordinator's goBack call into a no-argument callback for UI handlers.
 */
package me.didit.sdk.features.poa.ui

import me.didit.sdk.features.poa.PoaCoordinator

internal class GoBackAction(
    public val coordinator: PoaCoordinator
) : Function0<Unit> {
  public override operator fun invoke() {
    coordinator.goBack()
  }
}
