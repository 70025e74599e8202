/*
 * Renders the KYB step where users confirm, add, edit and remove UBOs, shareholders and
 * representatives, then submit them through the coordinator. The screen keeps one snapshot list of
 * KybKeyPersonInput entries and seeds it once, from the session's prefilled parties or else from
 * the KYB check response. It derives each section's list from that one list by role and entity
 * type, together with a map of sections that individual entries are hidden from. Session role
 * settings decide which sections exist and which entries are dropped or re-roled; the
 * representative section is always shown. On continue, entries are validated in list order: the
 * first failure is highlighted and toasted, otherwise the whole list is sent as one payload.
 */
package me.didit.sdk.features.kyb.ui

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import me.didit.sdk.R
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.features.kyb.components.KeyPersonCard
import me.didit.sdk.features.kyb.components.KeyPersonEditor
import me.didit.sdk.features.kyb.components.PartySection
import me.didit.sdk.models.kyb.KybBeneficialOwner
import me.didit.sdk.models.kyb.KybCheckResponse
import me.didit.sdk.models.kyb.KybKeyPersonInput
import me.didit.sdk.models.kyb.KybKeyPeopleSubmitPayload
import me.didit.sdk.models.kyb.KybPrefilledParty
import me.didit.sdk.models.kyb.KybRoleSettingRaw
import me.didit.sdk.models.kyb.isRoleEnabled
import me.didit.sdk.models.kyb.partyRequiresEmail
import me.didit.sdk.ui.components.ButtonSeparator
import me.didit.sdk.ui.components.DiditFlowRow
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.components.SdkBottomSheet
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager
import java.util.Locale
import java.util.UUID
import kotlin.math.round

/**
 * Roles are lowercased with Locale.ROOT before being checked against these sets, so "UBO" and
 * "ubo" both match.
 */
private val UBO_ROLES: Set<String> = setOf("ubo")
private val SHAREHOLDER_ROLES: Set<String> = setOf("shareholder")
/**
 * Sections in the order handleRemove checks them; REPRESENTATIVE has no role flag of its own, so
 * sectionIsEnabled treats it as enabled in every configuration.
 */
private val PARTY_SECTIONS: List<PartySection> = listOf(PartySection.UBO, PartySection.SHAREHOLDER, PartySection.REPRESENTATIVE)
/**
 * Role given to entries cloned into a section, and also the role sectionIsEnabled checks to decide
 * whether that section is on; "director" falls through roleSectionEnabled to true.
 */
private val SECTION_DEFAULT_ROLE: Map<PartySection, String> = mapOf(
    PartySection.UBO to "ubo",
    PartySection.SHAREHOLDER to "shareholder",
    PartySection.REPRESENTATIVE to "director",
)
private val EMAIL_REGEX = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")

/**
 * Full-width outlined 48dp tap target whose label gets a leading "+"; SectionBlock uses it as the
 * entry point that opens a blank editor for its section.
 */
@Composable
private fun AddEntityPlaceholder(label: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(RoundedCornerShape(ThemeManager.radiusPanel))
            .border(1.dp, ThemeManager.surface1.copy(alpha = 0.3f), RoundedCornerShape(ThemeManager.radiusPanel))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "+ $label",
            style = DiditTypography.body.copy(fontWeight = FontWeight.Medium),
            color = ThemeManager.button1,
        )
    }
}

// ─── Screen ──────────────────────────────────────────────────────────────────

/**
 * Key people screen with a single mixed list and per-section "Add ..." entry points.
 */
@Composable
fun KeyPeopleConfirmationScreen(
    coordinator: KybCoordinator,
    currentStep: Int,
    totalSteps: Int,
    onClose: (() -> Unit)? = null,
) {
    // The button's click handler is not a composable context, so it launches submitKeyPeople on
    // this composition-bound scope.
    val scope = rememberCoroutineScope()
    // Each coordinator flow is collected as state, so any emission recomposes the screen; session
    // and kybCheck feed prefill and role gating below.
    val isLoading by coordinator.isLoading.collectAsState()
    val errorMessage by coordinator.errorMessage.collectAsState()
    val session by coordinator.sessionData.collectAsState()
    val kybCheck by coordinator.kybCheck.collectAsState()

    // Holds every party in one list, and the three section lists are derived from it. editingIndex
    // and invalidPartyIndex index into this list, not into a section.
    val keyPeople = remember { mutableStateListOf<KybKeyPersonInput>() }
    // Set only after a non-empty prefill has been applied; until then every change of the effect
    // keys tries seeding again.
    var hasPrefilled by remember { mutableStateOf(false) }

    // Read again on every recomposition, so both flags follow the latest session role settings.
    val enabledRoleSettings = session?.kybRoleSettings
    val uboEnabled = isRoleEnabled("ubo", enabledRoleSettings)
    val shareholderEnabled = isRoleEnabled("shareholder", enabledRoleSettings)

    // Keyed on Unit, so the session refresh is requested once when the screen enters composition,
    // not on each recomposition.
    LaunchedEffect(Unit) {
        coordinator.refreshSession("kyb_key_people")
    }

    val prefilled = session?.kybPrefilledParties
    val checkData = kybCheck
    // Re-runs whenever the prefilled parties, the check response or the role settings change.
    // After a successful prefill it only re-filters the current list with this composition's
    // flags, so user edits survive a settings update while entries of disabled roles are dropped
    // or re-roled.
    LaunchedEffect(prefilled, checkData, enabledRoleSettings) {
        if (hasPrefilled) {
            val filtered = filterPartiesForEnabledRoles(keyPeople.toList(), uboEnabled, shareholderEnabled)
            // The list is replaced only when filtering changed something, which avoids a snapshot
            // write that would recompute every derived section list.
            if (filtered != keyPeople.toList()) {
                keyPeople.clear()
                keyPeople.addAll(filtered)
            }
            return@LaunchedEffect
        }

        val companyCountry = session?.kybCompany?.countryCode
        val prefillSource = session?.kybPrefilledParties
        val check = kybCheck

        // Prefilled parties win, and the check response is used only when the session has none.
        // Example: a session with two prefilled parties and a check with five officers seeds
        // exactly those two parties.
        val prefilledItems: List<KybKeyPersonInput> = when {
            !prefillSource.isNullOrEmpty() -> prefillFromPrefilledParties(prefillSource, companyCountry, uboEnabled, shareholderEnabled)
            check != null -> prefillFromKybCheck(check, companyCountry, uboEnabled, shareholderEnabled)
            else -> emptyList()
        }
        // With nothing to seed, hasPrefilled stays false, so a later session or check emission can
        // still fill the list.
        if (prefilledItems.isEmpty()) return@LaunchedEffect

        // Mapping already prefers enabled roles, but a person whose roles all map to a disabled
        // section still comes out with that role, and this filter drops them.
        val filtered = filterPartiesForEnabledRoles(prefilledItems, uboEnabled, shareholderEnabled)
        // Seeding replaces whatever the list held, including entries added before the data
        // arrived.
        keyPeople.clear()
        keyPeople.addAll(filtered)
        hasPrefilled = true
    }

    // Editor sheet state: editingIndex is a keyPeople index, or -1 when the sheet adds a new
    // entry; editorSection tells the editor which section opened it.
    var showEditor by remember { mutableStateOf(false) }
    var editingIndex by remember { mutableStateOf(-1) }
    var editorSection by remember { mutableStateOf(PartySection.REPRESENTATIVE) }
    var uboCannotIdentify by remember { mutableStateOf(false) }
    // keyPeople index of the entry that failed validation, or -1 for none. It is cleared on every
    // edit or removal, so a stale highlight cannot land on a shifted index.
    var invalidPartyIndex by remember { mutableStateOf(-1) }
    // Sections a person has been removed from while it is still kept in keyPeople for another section.
    val removedPartySections = remember { mutableStateMapOf<String, Set<PartySection>>() }
    val context = LocalContext.current

    // Matches by localId rather than equality, because copies with changed fields are still the
    // same party; returns -1 once the entry is gone.
    fun indexOfParty(person: KybKeyPersonInput): Int =
        keyPeople.indexOfFirst { it.localId == person.localId }

    /**
     * Removes a person from the tapped section. A person still listed in another enabled section
     * is kept: a UBO is downgraded to shareholder, otherwise the section is recorded as removed.
     */
    fun handleRemove(person: KybKeyPersonInput, section: PartySection) {
        // Sections where the person is visible right now: enabled, matched by role or entity type,
        // and not hidden for this entry. Only a company with role "ubo" can match two sections,
        // because isShareholder is true for every company.
        val listedSections = PARTY_SECTIONS.filter { candidate ->
            sectionIsEnabled(candidate, uboEnabled, shareholderEnabled) &&
                partyBelongsToSection(person, candidate) &&
                removedPartySections[person.localId]?.contains(candidate) != true
        }
        // Example: a company with role "ubo" appears under UBO and shareholders. Removing it under
        // UBO changes its role to "shareholder". Removing it under shareholders instead hides it
        // there, and a later removal under UBO then deletes it, since UBO is its only remaining
        // section.
        if (listedSections.any { it != section }) {
            if (section == PartySection.UBO) {
                // Downgrade role to shareholder — keep the entity in the list.
                val index = indexOfParty(person)
                if (index >= 0) keyPeople[index] = keyPeople[index].copy(role = "shareholder")
                // Any hides recorded for the entry are cleared, so after the downgrade it starts
                // with no hidden sections.
                removedPartySections.remove(person.localId)
            } else {
                // Hide from this section only — the entity stays in the list.
                val existing = removedPartySections[person.localId] ?: emptySet()
                removedPartySections[person.localId] = existing + section
            }
            invalidPartyIndex = -1
            return
        }
        // This was the last visible section, so the entry and its hide record are dropped
        // together, which also takes it out of the submitted payload.
        keyPeople.removeAll { it.localId == person.localId }
        removedPartySections.remove(person.localId)
        invalidPartyIndex = -1
    }

    fun openAddEditor(section: PartySection) {
        // An index of -1 makes the editor open empty and makes onSave append instead of replace.
        editingIndex = -1
        editorSection = section
        showEditor = true
    }

    fun openEditEditor(index: Int, section: PartySection) {
        // indexOfParty yields -1 for an entry that is no longer in the list, so tapping a stale
        // card does nothing.
        if (index < 0) return
        editingIndex = index
        editorSection = section
        showEditor = true
    }

    // derivedStateOf reads both keyPeople and removedPartySections, so each section list
    // recomputes when either changes; remember keeps the derived object across recompositions.
    val ubos by remember {
        derivedStateOf {
            keyPeople.filter { person ->
                partyBelongsToSection(person, PartySection.UBO) &&
                    removedPartySections[person.localId]?.contains(PartySection.UBO) != true
            }
        }
    }
    val shareholders by remember {
        derivedStateOf {
            keyPeople.filter { person ->
                partyBelongsToSection(person, PartySection.SHAREHOLDER) &&
                    removedPartySections[person.localId]?.contains(PartySection.SHAREHOLDER) != true
            }
        }
    }
    val representatives by remember {
        derivedStateOf {
            keyPeople.filter { person ->
                partyBelongsToSection(person, PartySection.REPRESENTATIVE) &&
                    removedPartySections[person.localId]?.contains(PartySection.REPRESENTATIVE) != true
            }
        }
    }

    // Used here only to fill the section description strings; 25 and 10 are shown when the session
    // carries no value.
    val uboThreshold = session?.kybUboOwnershipThreshold?.toInt() ?: 25
    val shareholderThreshold = session?.kybShareholderOwnershipThreshold?.toInt() ?: 10

    // UBO is mandatory only when the UBO session role is enabled.
    val canContinue = (!uboEnabled || uboCannotIdentify || ubos.isNotEmpty()) && representatives.isNotEmpty()

    ScreenContainer(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = DiditDimensions.spacingXL),
    ) {
        FeatureStepsHeader(
            currentStep = currentStep,
            totalSteps = totalSteps,
            onClose = onClose,
        )

        Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))

        Text(
            text = stringResource(R.string.kyb_key_people_title),
            style = DiditTypography.title,
            color = ThemeManager.primary,
        )
        Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
        Text(
            text = stringResource(R.string.kyb_key_people_description),
            style = DiditTypography.body,
            color = ThemeManager.secondary,
        )

        Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))

        // weight(1f) gives the scrolling sections all the height left between header and footer,
        // which keeps the continue button pinned at the bottom.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
        ) {
            // When UBO is disabled, both the section and the cannot-identify checkbox are hidden;
            // uboCannotIdentify keeps its value, but canContinue no longer reads it.
            if (uboEnabled) {
                // Candidates are non-UBO entries that are not already shown here, so the chips
                // offer shareholders and representatives for promotion or cloning.
                SectionBlock(
                    title = stringResource(R.string.kyb_key_people_ubos_title),
                    description = stringResource(R.string.kyb_key_people_ubos_desc, uboThreshold.toString()),
                    people = ubos,
                    allPeople = keyPeople,
                    candidates = existingCandidates(PartySection.UBO, ubos, keyPeople, removedPartySections),
                    invalidIndex = invalidPartyIndex,
                    onEdit = { person ->
                        invalidPartyIndex = -1
                        openEditEditor(indexOfParty(person), PartySection.UBO)
                    },
                    onRemove = { person -> handleRemove(person, PartySection.UBO) },
                    onAddExisting = { person ->
                        // A company is already listed as a shareholder, so it is promoted in place
                        // rather than cloned.
                        val index = indexOfParty(person)
                        if (person.entityType == "company" && index >= 0) {
                            keyPeople[index] = keyPeople[index].copy(role = "ubo")
                        } else {
                            // A person, or a company whose index was not found, is added as a
                            // separate copy with a new localId and role "ubo".
                            keyPeople.add(clonePartyForSection(person, PartySection.UBO))
                        }
                    },
                    addLabel = stringResource(R.string.kyb_key_people_add_ubo),
                    onAdd = { openAddEditor(PartySection.UBO) },
                )

                // The whole row toggles the flag, not only the checkbox itself.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { uboCannotIdentify = !uboCannotIdentify }
                        .padding(vertical = DiditDimensions.spacingXXS),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(
                        checked = uboCannotIdentify,
                        onCheckedChange = { uboCannotIdentify = it },
                        colors = CheckboxDefaults.colors(
                            checkedColor = ThemeManager.button1,
                            uncheckedColor = ThemeManager.surface1,
                            checkmarkColor = Color.White,
                        ),
                    )
                    Spacer(modifier = Modifier.width(DiditDimensions.spacingXS))
                    Text(
                        text = stringResource(R.string.kyb_key_people_cannot_identify_ubos),
                        style = DiditTypography.caption,
                        color = ThemeManager.surface1,
                    )
                }

                HorizontalDivider(thickness = 1.dp, color = ThemeManager.surface1.copy(alpha = 0.1f))
            }

            if (shareholderEnabled) {
                // Every company already belongs here by type, so only persons show up as quick-add
                // candidates, and each is cloned with role "shareholder".
                SectionBlock(
                    title = stringResource(R.string.kyb_key_people_shareholders_title),
                    description = stringResource(
                        R.string.kyb_key_people_shareholders_desc,
                        shareholderThreshold.toString(),
                        uboThreshold.toString(),
                    ),
                    people = shareholders,
                    allPeople = keyPeople,
                    candidates = existingCandidates(PartySection.SHAREHOLDER, shareholders, keyPeople, removedPartySections),
                    invalidIndex = invalidPartyIndex,
                    onEdit = { person ->
                        invalidPartyIndex = -1
                        openEditEditor(indexOfParty(person), PartySection.SHAREHOLDER)
                    },
                    onRemove = { person -> handleRemove(person, PartySection.SHAREHOLDER) },
                    onAddExisting = { person -> keyPeople.add(clonePartyForSection(person, PartySection.SHAREHOLDER)) },
                    addLabel = stringResource(R.string.kyb_key_people_add_shareholder),
                    onAdd = { openAddEditor(PartySection.SHAREHOLDER) },
                )

                HorizontalDivider(thickness = 1.dp, color = ThemeManager.surface1.copy(alpha = 0.1f))
            }

            // Rendered without a role check, because a representative is always required to
            // continue.
            SectionBlock(
                title = stringResource(R.string.kyb_key_people_representatives_title),
                description = stringResource(R.string.kyb_key_people_representatives_desc),
                people = representatives,
                allPeople = keyPeople,
                candidates = existingCandidates(PartySection.REPRESENTATIVE, representatives, keyPeople, removedPartySections),
                invalidIndex = invalidPartyIndex,
                onEdit = { person ->
                    invalidPartyIndex = -1
                    openEditEditor(indexOfParty(person), PartySection.REPRESENTATIVE)
                },
                onRemove = { person -> handleRemove(person, PartySection.REPRESENTATIVE) },
                onAddExisting = { person -> keyPeople.add(clonePartyForSection(person, PartySection.REPRESENTATIVE)) },
                addLabel = stringResource(R.string.kyb_key_people_add_representative),
                onAdd = { openAddEditor(PartySection.REPRESENTATIVE) },
            )

            // Coordinator error text is shown under the sections until the next continue tap calls
            // clearError.
            errorMessage?.let {
                Text(
                    text = it,
                    style = DiditTypography.smallCaption,
                    color = Color(0xFFE53E3E),
                )
            }

            Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
        }

        ButtonSeparator()
        Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
        // Disabled until canContinue holds and while isLoading is true, so this button cannot
        // start a second submit during one in flight.
        PrimaryButton(
            text = if (isLoading) {
                stringResource(R.string.kyb_key_people_submitting)
            } else {
                stringResource(R.string.kyb_key_people_continue_button)
            },
            onClick = {
                // An earlier error and highlight go first, so neither lingers once every party
                // passes.
                coordinator.clearError()
                invalidPartyIndex = -1
                val invalidIndex = keyPeople.indexOfFirst { person ->
                    validatePartyInput(person, enabledRoleSettings) != null
                }
                if (invalidIndex != -1) {
                    // Only the first failing entry in list order is highlighted and reported, even
                    // when several fail.
                    invalidPartyIndex = invalidIndex
                    // Rebuilds the message for the first invalid entry so the toast names the party
                    // and shows the same rule that failed.
                    val party = keyPeople[invalidIndex]
                    validatePartyInput(party, enabledRoleSettings)?.let {
                        // Takes fullName, then companyName, then "Untitled" only when both are
                        // null; blank strings are not skipped.
                        val name = party.fullName ?: party.companyName ?: "Untitled"
                        Toast.makeText(context, "$name: $it", Toast.LENGTH_LONG).show()
                    }
                    // Nothing is submitted while any entry fails. Otherwise the payload carries a
                    // copy of every keyPeople entry, including entries hidden from some section,
                    // and is submitted on the composition's scope.
                    return@PrimaryButton
                }

                val payload = KybKeyPeopleSubmitPayload(keyPeople.toList())
                scope.launch { coordinator.submitKeyPeople(payload) }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = canContinue && !isLoading,
        )

        Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))
        PoweredByView(modifier = Modifier.fillMaxWidth())
        Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
    }

    // Both dismissal and save just clear showEditor, leaving editingIndex and editorSection for
    // the next open to overwrite.
    if (showEditor) {
        SdkBottomSheet(
            onDismissRequest = { showEditor = false },
        ) {
            // The index came from indexOfParty when the card was tapped, so it points at the entry
            // as it sits in keyPeople.
            val editorPerson = if (editingIndex >= 0) keyPeople[editingIndex] else null
            KeyPersonEditor(
                initial = editorPerson,
                section = editorSection,
                enabledRoleSettings,
                session?.kybKeyPeopleOwnershipRequired ?: false,
                onSave = { updated ->
                    val index = editingIndex
                    if (index >= 0) {
                        // The edited entry keeps its localId, so its removedPartySections record
                        // and id-based lookups stay attached to it.
                        keyPeople[index] = updated.copy(localId = keyPeople[index].localId)
                    } else {
                        // New entries go to the end of the list, so they render after existing
                        // ones in their section.
                        keyPeople.add(updated)
                    }
                    showEditor = false
                },
                onDismiss = { showEditor = false },
            )
        }
    }
}

/**
 * People from other sections that can be quick-added to [section], skipping ones already
 * shown there (same fingerprint) and companies for the representatives section.
 */
private fun existingCandidates(
    section: PartySection,
    sectionItems: List<KybKeyPersonInput>,
    allPeople: List<KybKeyPersonInput>,
    removedPartySections: Map<String, Set<PartySection>>,
): List<KybKeyPersonInput> {
    // Fingerprints of what the section already shows. A candidate with a matching fingerprint is
    // skipped, so an entity already cloned into this section is not offered again under its
    // original localId.
    val displayedFingerprints = sectionItems.map(::partyFingerprint).toSet()
    // Example: director "Ana" with nationality "ES" is offered under UBO and shareholders. After
    // she is quick-added to UBO, the clone belongs to UBO and the original matches its
    // fingerprint, so neither is offered there again.
    return allPeople.filter { person ->
        !(removedPartySections[person.localId]?.contains(section) == true) &&
            !partyBelongsToSection(person, section) &&
            !(section == PartySection.REPRESENTATIVE && person.entityType == "company") &&
            displayedFingerprints.contains(partyFingerprint(person)).not()
    }
}

/** Stable identity for same-entity dedupe during quick-add. */
private fun partyFingerprint(party: KybKeyPersonInput): String {
    // Role and localId are left out, so a party and its clones share one fingerprint. Example:
    // company " Acme Ltd " with nationality "GB" and no registration number gives "company|acme
    // ltd|gb|".
    val name = when (party.entityType) {
        "company" -> party.companyName.orEmpty()
        else -> party.fullName.orEmpty()
    }
    return listOf(party.entityType, name, party.nationality.orEmpty(), party.registrationNumber.orEmpty())
        .joinToString("|") { it.trim().lowercase(Locale.ROOT) }
}

/**
 * Runs after seeding and again whenever the role settings change. With UBO off, UBO companies
 * become shareholders if that section is on and UBO persons are dropped. Shareholder entries,
 * which include every non-UBO company, are dropped when shareholders are off, and all other
 * entries are kept.
 */
private fun filterPartiesForEnabledRoles(
    parties: List<KybKeyPersonInput>,
    uboEnabled: Boolean,
    shareholderEnabled: Boolean,
): List<KybKeyPersonInput> {
    return parties.mapNotNull { party ->
        when {
            isUbo(party) -> {
                if (uboEnabled) party
                else if (party.entityType == "company" && shareholderEnabled) party.copy(role = "shareholder")
                else null
            }
            isShareholder(party) -> if (shareholderEnabled) party else null
            else -> party
        }
    }
}

/**
 * Mirrors the sections' visibility rules; only a company with role "ubo" returns true for two
 * sections.
 */
private fun partyBelongsToSection(party: KybKeyPersonInput, section: PartySection): Boolean {
    return when (section) {
        PartySection.UBO -> isUbo(party)
        PartySection.SHAREHOLDER -> isShareholder(party)
        PartySection.REPRESENTATIVE -> isRepresentative(party)
    }
}

/** Copies a selected entity with a new local id and the destination section's default role. */
private fun clonePartyForSection(party: KybKeyPersonInput, section: PartySection): KybKeyPersonInput {
    // The fresh localId keeps the source entry's lookups and hide records separate from the clone,
    // while name, ownership, email and the other fields are copied unchanged.
    val defaultRole = SECTION_DEFAULT_ROLE[section]
    return party.copy(
        localId = UUID.randomUUID().toString(),
        role = defaultRole,
    )
}

/**
 * Null or unrecognised roles count as enabled, so representative roles are never gated by the two
 * flags.
 */
private fun roleSectionEnabled(role: String?, uboEnabled: Boolean, shareholderEnabled: Boolean): Boolean {
    return when (role?.lowercase(Locale.ROOT)) {
        "ubo" -> uboEnabled
        "shareholder" -> shareholderEnabled
        else -> true
    }
}

private fun sectionIsEnabled(section: PartySection, uboEnabled: Boolean, shareholderEnabled: Boolean): Boolean =
    roleSectionEnabled(SECTION_DEFAULT_ROLE[section], uboEnabled, shareholderEnabled)

/**
 * Prefers the trimmed combined name; otherwise joins whichever of first and last name are
 * non-blank, e.g. name " ", first "Jane", last "" gives "Jane".
 */
private fun fullNameForBO(owner: KybBeneficialOwner): String {
    if (owner.name.trim().isNotBlank()) return owner.name.trim()
    return listOf(owner.firstName, owner.lastName)
        .filter { it.trim().isNotBlank() }
        .joinToString(" ")
        .trim()
}

/**
 * A null role never counts as UBO.
 */
private fun isUbo(party: KybKeyPersonInput): Boolean {
    val role = party.role?.lowercase(Locale.ROOT)
    return role != null && role in UBO_ROLES
}

/**
 * Entity type wins over role: every company is a shareholder, and a company's role only decides
 * whether it is also a UBO.
 */
private fun isShareholder(party: KybKeyPersonInput): Boolean {
    if (party.entityType == "company") return true
    val role = party.role?.lowercase(Locale.ROOT)
    return role != null && role in SHAREHOLDER_ROLES
}

/**
 * Representatives are whatever is neither, so companies never appear in this section.
 */
private fun isRepresentative(party: KybKeyPersonInput): Boolean {
    return !isUbo(party) && !isShareholder(party)
}

/**
 * Company name wins, then full name, then first and last joined; e.g. companyName null, fullName
 * "", first "Jane", last "Doe" gives "Jane Doe".
 */
private fun nameFromPrefill(party: KybPrefilledParty): String {
    val first = listOfNotNull(party.firstName, party.lastName).joinToString(" ").trim()
    if (!party.companyName.isNullOrEmpty()) return party.companyName.trim()
    if (party.fullName.isNotEmpty()) return party.fullName.trim()
    return first.trim()
}

/**
 * Blank counts as missing: nationality " " with fallback "DE" gives "DE", and with both missing
 * the result is "".
 */
private fun nationalityOr(value: String?, fallback: String?): String = value.takeIf { !it.isNullOrBlank() } ?: fallback.orEmpty()

/**
 * Values up to 1.0 are read as fractions and larger ones as percentages, so 0.25 gives 25 and 30.4
 * gives 30. A missing or NaN value gives 0, and results are clamped to 0..100.
 */
private fun ownershipFromBO(bo: KybBeneficialOwner): Int {
    val raw = bo.effectiveOwnershipPercent ?: return 0
    if (raw.isNaN()) return 0
    val value = if (raw <= 1.0) raw * 100 else raw
    return round(value).toInt().coerceIn(0, 100)
}

/**
 * The maximum share bound is preferred over the minimum, and "%" and ">" are stripped before
 * parsing, so ">25%" gives 25 and "12.6" gives 13. Unparseable or out-of-range text yields 0; the
 * negated comparisons let NaN reach round, whose toInt gives 0.
 */
private fun ownershipFromPrefill(party: KybPrefilledParty): Int {
    val raw = party.ownershipMaxShares ?: party.ownershipMinShares ?: return 0
    val parsed = raw.trim().replace("%", "").replace(">", "").toDoubleOrNull() ?: return 0
    return if (!(parsed < 0.0) && !(parsed > 100.0)) round(parsed).toInt() else 0
}

/**
 * Collapses registry roles onto "ubo", "shareholder" and "director", plus "secretary" and
 * "authorized_signatory", which also land in the representatives section. Anything unknown or null
 * becomes "director".
 */
private fun coerceRoleForPerson(role: String?): String {
    return when (role?.lowercase(Locale.ROOT)) {
        "secretary" -> "secretary"
        "authorized_signatory" -> "authorized_signatory"
        "protector", "beneficiary", "ubo", "investor", "settlor" -> "ubo"
        "shareholder" -> "shareholder"
        "representative", "director", "chairman", "founder", "non_executive_director",
        "other", "company_officer", "trustee", "legal_advisor" -> "director"
        else -> "director"
    }
}

/**
 * Role names are compared case-sensitively. A list without "shareholder", including an empty one,
 * gives "ubo". Both roles with shareholders off and UBO on give "ubo", and every other case gives
 * "shareholder", e.g. ["ubo","shareholder"] with both sections on.
 */
private fun companyRoleFromRoles(roles: List<String>, uboEnabled: Boolean, shareholderEnabled: Boolean): String {
    val hasShareholder = roles.contains("shareholder")
    if (!hasShareholder) return "ubo"
    if (roles.contains("ubo") && !shareholderEnabled && uboEnabled) return "ubo"
    return "shareholder"
}

/**
 * Picks the first coerced role whose section is enabled, falling back to the first coerced role.
 */
private fun selectPersonRole(roles: List<String>, uboEnabled: Boolean, shareholderEnabled: Boolean): String {
    // Example: ["Shareholder","Director"] with shareholders off maps to ["shareholder","director"]
    // and returns "director", while an empty list becomes ["director"]. If no section is enabled,
    // e.g. ["ubo"] with UBO off, "ubo" is returned and filterPartiesForEnabledRoles later drops
    // the person.
    val mapped = roles.map { coerceRoleForPerson(it) }
    val candidates = mapped.ifEmpty { listOf(coerceRoleForPerson(null)) }
    return candidates.firstOrNull { roleSectionEnabled(it, uboEnabled, shareholderEnabled) } ?: candidates.first()
}

/**
 * The roles list wins, and the single role field is used only when that list is empty.
 */
private fun roleFromPrefill(party: KybPrefilledParty, uboEnabled: Boolean, shareholderEnabled: Boolean): String {
    val roles = party.roles.ifEmpty { listOfNotNull(party.role) }
    return selectPersonRole(roles, uboEnabled, shareholderEnabled)
}

/**
 * Emits active officers first and then active beneficial owners, each in response order; inactive
 * ones are skipped. Officers become persons with ownership 0 and a nationality that falls back to
 * the company country.
 */
private fun prefillFromKybCheck(
    check: KybCheckResponse,
    companyCountry: String?,
    uboEnabled: Boolean,
    shareholderEnabled: Boolean,
): List<KybKeyPersonInput> {
    val output = mutableListOf<KybKeyPersonInput>()

    check.officers.forEach { officer ->
        if (!officer.isActive) return@forEach
        // A blank officer name becomes null, which validation later reports as "Name is required".
        output += KybKeyPersonInput(
            entityType = "person",
            fullName = officer.name.trim().ifBlank { null },
            role = coerceRoleForPerson(officer.role),
            position = officer.designation,
            ownershipPercent = 0.0,
            nationality = nationalityOr(officer.nationality, companyCountry),
        )
    }

    // Beneficial owners always take the company country, or "", as nationality, and their
    // ownership comes from ownershipFromBO.
    check.beneficialOwners.forEach { bo ->
        if (!bo.isActive) return@forEach
        val isCompany = bo.entityType == "company"

        val name = fullNameForBO(bo)
        val roles = bo.roles
        val ownership = ownershipFromBO(bo)

        if (isCompany) {
            // Company owners get an empty registration number, and fall back to the raw name when
            // the derived one is blank.
            output += KybKeyPersonInput(
                entityType = "company",
                role = companyRoleFromRoles(roles, uboEnabled, shareholderEnabled),
                companyName = name.ifBlank { bo.name },
                registrationNumber = "",
                email = bo.email.orEmpty(),
                ownershipPercent = ownership.toDouble(),
                nationality = companyCountry.orEmpty(),
            )
        } else {
            // A person owner with no roles is treated as a UBO before role selection.
            output += KybKeyPersonInput(
                entityType = "person",
                fullName = name,
                role = selectPersonRole(roles.ifEmpty { listOf("ubo") }, uboEnabled, shareholderEnabled),
                email = bo.email.orEmpty(),
                ownershipPercent = ownership.toDouble(),
                nationality = companyCountry.orEmpty(),
            )
        }
    }

    return output
}

/**
 * Produces one entry per party in the same order: persons get a role from roleFromPrefill and a
 * position, companies get their registration number, and both fall back to the company country for
 * nationality.
 */
private fun prefillFromPrefilledParties(
    parties: List<KybPrefilledParty>,
    companyCountry: String?,
    uboEnabled: Boolean,
    shareholderEnabled: Boolean,
): List<KybKeyPersonInput> {
    if (parties.isEmpty()) return emptyList()

    return parties.map { party ->
        val ownership = ownershipFromPrefill(party)
        if (party.entityType == "company") {
            KybKeyPersonInput(
                entityType = "company",
                role = companyRoleFromRoles(party.roles, uboEnabled, shareholderEnabled),
                companyName = nameFromPrefill(party),
                email = party.email.orEmpty(),
                ownershipPercent = ownership.toDouble(),
                nationality = nationalityOr(party.nationality, companyCountry),
                registrationNumber = party.registrationNumber.orEmpty(),
            )
        } else {
            KybKeyPersonInput(
                entityType = "person",
                fullName = nameFromPrefill(party),
                email = party.email.orEmpty(),
                role = roleFromPrefill(party, uboEnabled, shareholderEnabled),
                position = party.position.orEmpty(),
                ownershipPercent = ownership.toDouble(),
                nationality = nationalityOr(party.nationality, companyCountry),
            )
        }
    }
}

/**
 * Returns an error message describing the first failing rule, or null when valid.
 */
private fun validatePartyInput(
    person: KybKeyPersonInput,
    roleSettings: List<KybRoleSettingRaw>?,
): String? {
    // Checks run in a fixed order and only the first failure is returned: name, required email,
    // email format, role for persons, ownership present, ownership range, nationality. Example: a
    // named director with email "x@y" gets "Invalid email" even when nationality is also blank.
    val nameEmpty = person.let {
        (if (it.entityType == "company") it.companyName else it.fullName).isNullOrBlank()
    }
    if (nameEmpty) return "Name is required"

    val email = person.email?.trim().orEmpty()
    if (partyRequiresEmail(person.role, person.skipVerification, roleSettings) && email.isBlank()) {
        return "Email is required"
    }
    if (email.isNotBlank() && !email.matches(EMAIL_REGEX)) {
        return "Invalid email"
    }
    if (person.entityType != "company" && person.role.isNullOrBlank()) {
        return "Role is required"
    }

    // Zero ownership is valid; only a null value counts as missing.
    val ownership = person.ownershipPercent ?: return "Ownership is required"
    if (ownership < 0.0 || ownership > 100.0) return "Ownership must be 0-100"
    // A nationality of only whitespace counts as missing.
    if (person.nationality?.trim().orEmpty().isBlank()) return "Nationality is required"

    return null
}

/**
 * Holds no state of its own: what it shows and every change go through its parameters, while the
 * caller owns keyPeople and the removal logic.
 */
@Composable
private fun SectionBlock(
    title: String,
    description: String,
    people: List<KybKeyPersonInput>,
    allPeople: List<KybKeyPersonInput>,
    candidates: List<KybKeyPersonInput>,
    invalidIndex: Int,
    onEdit: (KybKeyPersonInput) -> Unit,
    onRemove: (KybKeyPersonInput) -> Unit,
    onAddExisting: (KybKeyPersonInput) -> Unit,
    addLabel: String,
    onAdd: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM)) {
        Text(
            text = title,
            style = DiditTypography.headline.copy(fontWeight = FontWeight.SemiBold),
            color = ThemeManager.primary,
        )
        Text(
            text = description,
            style = DiditTypography.caption,
            color = ThemeManager.surface1,
        )

        people.forEach { person ->
            KeyPersonCard(
                person = person,
                onEdit = { onEdit(person) },
                onRemove = { onRemove(person) },
                invalid = allPeople.indexOfFirst { it.localId == person.localId } == invalidIndex,
            )
        }

        // The quick-add caption and chips appear only when another section has something to offer.
        if (candidates.isNotEmpty()) {
            Text(
                text = stringResource(R.string.kyb_key_people_quick_add_existing),
                style = DiditTypography.smallCaption,
                color = ThemeManager.surface1,
            )
            DiditFlowRow(
                horizontalSpacing = DiditDimensions.spacingXS,
                verticalSpacing = DiditDimensions.spacingXS,
            ) {
                candidates.forEach { candidate ->
                    val name = if (candidate.entityType == "company") candidate.companyName else candidate.fullName
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(ThemeManager.surface2)
                            .clickable { onAddExisting(candidate) }
                            .padding(horizontal = DiditDimensions.spacingSM, vertical = DiditDimensions.spacingXS),
                    ) {
                        Text(
                            text = "+ ${name.orEmpty()}",
                            style = DiditTypography.caption.copy(fontWeight = FontWeight.Medium),
                            color = ThemeManager.button1,
                        )
                    }
                }
            }
        }

        // Per-section "Add ..." placeholder that opens the blank editor for this type.
        AddEntityPlaceholder(
            label = addLabel,
            onClick = onAdd,
        )
    }
}
