/*
 * Checks the parties collected in keyPeople and either flags the first invalid one or submits them
 * all. Each call clears the coordinator error and the highlight, then looks for the first party
 * for which validatePartyInput returns a message. If one is found, its index goes into
 * invalidPartyIndex and a long toast shows its message. Otherwise the list is copied into a
 * payload and submitKeyPeople runs in scope.
 */
package me.didit.sdk.features.kyb.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.models.kyb.KybKeyPeopleSubmitPayload
import me.didit.sdk.models.kyb.KybKeyPersonInput
import me.didit.sdk.models.kyb.KybRoleSettingRaw

/**
 * Validates every party ([KybKeyPersonInput]) accumulated in `keyPeople` and, once all
 * are valid, submits them via the [coordinator]. On the first invalid party, highlights it
 * and shows a toast describing the problem.
 */
private class KeyPeopleSubmitAction(
    private val coordinator: KybCoordinator,
    private val keyPeople: SnapshotStateList<KybKeyPersonInput>,
    private val roleSettings: List<KybRoleSettingRaw>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val invalidPartyIndex: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        coordinator.clearError()
        // Reset before validating so that a highlight left by an earlier failed attempt disappears
        // once every party passes.
        invalidPartyIndex.value = -1
        val invalidIdx = keyPeople.indexOfFirst { validatePartyInput(it, roleSettings) != null }
        if (invalidIdx >= 0) {
            invalidPartyIndex.value = invalidIdx
            val party = keyPeople[invalidIdx]
            val message = validatePartyInput(party, roleSettings).orEmpty()
            val name = party.fullName ?: party.companyName ?: "Untitled"
            Toast.makeText(context, "$name: $message", Toast.LENGTH_LONG).show()
            return
        }
        // toList makes a new list, so adding or replacing entries in keyPeople after launch does
        // not change what is submitted.
        val payload = KybKeyPeopleSubmitPayload(keyPeople.toList())
        scope.launch { coordinator.submitKeyPeople(payload) }
    }
}
