/*
 * Lets a sandbox session choose which simulated verification result to arm before it starts.
 * SandboxScenarioSection reads the session data and shows a button with the armed scenario, and
 * the button opens SandboxScenarioPickerSheet. The sheet moves from an outcome view to a trigger
 * view, filters the shared catalog from SandboxCatalogRepository by status and by session
 * features, and arms the chosen slug through SandboxRepository. On success the slug goes back
 * through onArmed, where the section stores it and hides the sheet; on failure the sheet stays
 * open with an inline banner. The smaller composables hold no state: they render what the sheet
 * passes in and pass clicks upward.
 */
package me.didit.sdk.features.sandbox.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.features.sandbox.SandboxCatalogRepository
import me.didit.sdk.features.sandbox.SandboxFeatureGroups
import me.didit.sdk.features.sandbox.SandboxRepository
import me.didit.sdk.features.sandbox.SandboxScenario
import me.didit.sdk.ui.components.SdkBottomSheet
import me.didit.sdk.ui.theme.DiditColors
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * The Verified row arms this slug directly, and it is kept out of every trigger list, so it never
 * shows up as a Needs review or Declined choice.
 */
private const val SCENARIO_APPROVE = "approve"

/**
 * Compared against SandboxScenario.defaultStatus when the trigger list is built, so it must match
 * the catalog's status text exactly.
 */
private const val STATUS_IN_REVIEW = "In Review"

/**
 * Same rule as the in-review status: it must equal the catalog's defaultStatus text, or the
 * Declined trigger list comes out empty.
 */
private const val STATUS_DECLINED = "Declined"

/// The sandbox-only picker sheet with two views: the outcome view picks the outcome
/// (Verified / Needs review / Declined) and the trigger view picks the specific scenario to
/// simulate for that outcome. Arming failures show an inline banner with a retry and a
/// "start without" option that dismisses the sheet.
@Composable
private fun SandboxScenarioPickerSheet(
    sessionFeatures: List<String>,
    onArmed: (slug: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // This scope is tied to the sheet's composition, and the arming coroutine runs in it; blocking
    // dismissal while isArming is true keeps the sheet composed until the call returns.
    val scope = rememberCoroutineScope()
    // Starts on the outcome view each time the sheet enters composition, because the section drops
    // this state when it stops showing the sheet.
    var view by remember { mutableStateOf(SandboxPickerView.OUTCOME) }
    // Null until Needs review or Declined is chosen; while it is null the trigger list stays
    // empty.
    var selectedOutcomeStatus by remember { mutableStateOf<String?>(null) }
    // True from the moment a slug is submitted until armScenario returns; while true it disables
    // the rows, the header button and sheet dismissal.
    var isArming by remember { mutableStateOf(false) }
    var armError by remember { mutableStateOf(false) }
    // Holds the last slug submitted for arming, so the banner's retry can send the same scenario
    // again.
    var pendingSlug by remember { mutableStateOf<String?>(null) }

    // The catalog may be null before loading finishes, so readers below fall back to orEmpty or to
    // the raw slug.
    val scenarios by SandboxCatalogRepository.scenarios.collectAsState()
    // Keyed on Unit, so the load request runs once each time the sheet enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { SandboxCatalogRepository.ensureLoaded() }

    // Arms the scenario asynchronously; a failure shows the inline error banner instead of closing.
    fun armAndClose(scenarioSlug: String) {
        // The slug is recorded and any old error cleared before the coroutine starts, so the
        // banner disappears while the new attempt runs.
        pendingSlug = scenarioSlug
        armError = false
        isArming = true
        scope.launch {
            // Suspends until the arm request finishes. The sheet does not close here; it closes
            // only because the onArmed handler in SandboxScenarioSection sets showPicker to false.
            val ok = SandboxRepository.armScenario(scenarioSlug)
            isArming = false
            // On failure the view and the selected outcome stay unchanged, so the user can retry
            // from the banner or go back.
            if (ok) onArmed(scenarioSlug) else armError = true
        }
    }

    // Recomputed only when the session's feature list changes, not on each recomposition.
    val relevantGroups =
        remember(sessionFeatures) { SandboxFeatureGroups.getRelevantRiskGroupIds(sessionFeatures) }

    // Scenarios for the selected outcome's default status, scoped to the session's features.
    val triggerScenarios =
        remember(scenarios, selectedOutcomeStatus, relevantGroups) {
            // Example: choosing Declined sets this to "Declined". The list then keeps only entries
            // whose defaultStatus is "Declined", whose slug is not "approve", and that
            // isScenarioInScope accepts for relevantGroups. A null catalog gives an empty list.
            val outcome = selectedOutcomeStatus ?: return@remember emptyList<SandboxScenario>()
            scenarios.orEmpty().filter {
                it.defaultStatus == outcome &&
                    it.slug != SCENARIO_APPROVE &&
                    SandboxFeatureGroups.isScenarioInScope(it, relevantGroups)
            }
        }

    val isTrigger = view == SandboxPickerView.TRIGGER
    val title =
        if (isTrigger) {
            stringResource(R.string.sandbox_picker_trigger_title)
        } else {
            stringResource(R.string.sandbox_picker_outcome_title)
        }

    // Outside taps and swipe-to-dismiss are ignored while arming, so the pending result is not
    // dropped; the header button is disabled by the same flag.
    SdkBottomSheet(
        onDismissRequest = { if (!isArming) onDismiss() },
        containerColor = ThemeManager.background,
        fillMaxHeightFraction = 0.75f,
    ) {
        Column(modifier = Modifier.fillMaxSize().navigationBarsPadding()) {
            // In the trigger view the left button goes back to the outcomes and clears any arm
            // error instead of closing; the chosen outcome is kept until another one is picked.
            SandboxPickerHeader(
                title = title,
                showBack = view == SandboxPickerView.TRIGGER,
                enabled = !isArming,
                onBack = {
                    view = SandboxPickerView.OUTCOME
                    armError = false
                },
                onClose = onDismiss,
            )

            // Weighted so the header stays on top, the banner stays at the bottom, and the body
            // takes the height left over.
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                when (view) {
                    SandboxPickerView.OUTCOME ->
                        SandboxOutcomeView(
                            isArming = isArming,
                            onSelectVerified = {
                                // Verified arms the approve scenario directly; no trigger step.
                                armAndClose(SCENARIO_APPROVE)
                            },
                            onSelectOutcome = { status ->
                                selectedOutcomeStatus = status
                                view = SandboxPickerView.TRIGGER
                                armError = false
                            },
                        )

                    SandboxPickerView.TRIGGER ->
                        SandboxTriggerView(
                            scenarios = triggerScenarios,
                            isArming = isArming,
                            onSelectScenario = { armAndClose(it) },
                        )
                }
            }

            // The banner can appear in either view, because arming can fail from the Verified row
            // as well as from a trigger row.
            if (armError) {
                // pendingSlug is always set before armError can become true, so the let only
                // satisfies the nullable type. Start without closes the sheet and arms nothing.
                SandboxArmErrorBanner(
                    onRetry = { pendingSlug?.let { armAndClose(it) } },
                    onStartWithout = onDismiss,
                )
            }
        }
    }
}

/**
 * Draws a drag handle and a title row whose single left button acts as back or close, depending on
 * showBack.
 */
@Composable
private fun SandboxPickerHeader(
    title: String,
    showBack: Boolean,
    enabled: Boolean,
    onBack: () -> Unit,
    onClose: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // Drag handle.
        Box(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 4.dp),
            contentAlignment = Alignment.Center,
        ) {
            // A fixed 36 by 5 dp pill in a fixed grey that does not follow the theme.
            Box(
                modifier =
                    Modifier
                        .size(36.dp, 5.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Color(0xFFCFCFCF)),
            )
        }
        Box(
            modifier =
                Modifier.fillMaxWidth().padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 24.dp),
        ) {
            // One 32dp round button serves both roles. Its clicks are ignored while enabled is
            // false, so the user cannot go back or close during arming.
            Box(
                modifier =
                    Modifier
                        .align(Alignment.CenterStart)
                        .size(32.dp)
                        .clip(RoundedCornerShape(50))
                        .background(ThemeManager.surface2)
                        .clickable(enabled = enabled) {
                            if (showBack) onBack() else onClose()
                        },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector =
                        if (showBack) Icons.AutoMirrored.Filled.ArrowBack else Icons.Filled.Close,
                    contentDescription =
                        if (showBack) stringResource(R.string.sandbox_picker_back)
                        else stringResource(R.string.sandbox_picker_close),
                    modifier = Modifier.size(16.dp),
                    tint = ThemeManager.pillText,
                )
            }
            // The 40dp side padding clears the 32dp button and the matching spacer, so a long
            // title is cut off with an ellipsis before it can overlap them.
            Text(
                text = title,
                modifier = Modifier.align(Alignment.Center).padding(horizontal = 40.dp),
                color = ThemeManager.primary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = DiditTypography.headline,
            )
            // Balances the back/close button so the title stays centered.
            Spacer(Modifier.align(Alignment.CenterEnd).size(32.dp))
        }
    }
}

/**
 * Shows three fixed outcome rows. Verified reports through its own callback, and the other two
 * pass their status string to onSelectOutcome.
 */
@Composable
private fun SandboxOutcomeView(
    isArming: Boolean,
    onSelectVerified: () -> Unit,
    onSelectOutcome: (status: String) -> Unit,
) {
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = DiditDimensions.spacingXXL),
    ) {
        // Every row is disabled while a scenario is arming, so a second arm request cannot start
        // from this view.
        SandboxPickerRow(
            enabled = !isArming,
            title = stringResource(R.string.sandbox_picker_outcome_verified),
            description =
                stringResource(
                    R.string.sandbox_picker_outcome_verified_description,
                ),
            onClick = onSelectVerified,
            dotColor = DiditColors.success,
        )
        // Needs review passes STATUS_IN_REVIEW and Declined passes STATUS_DECLINED; the sheet uses
        // these strings to filter the trigger list.
        SandboxPickerRow(
            enabled = !isArming,
            title = stringResource(R.string.sandbox_picker_outcome_needs_review),
            description =
                stringResource(
                    R.string.sandbox_picker_outcome_needs_review_description,
                ),
            onClick = { onSelectOutcome(STATUS_IN_REVIEW) },
            dotColor = DiditColors.warning,
        )
        SandboxPickerRow(
            enabled = !isArming,
            title = stringResource(R.string.sandbox_picker_outcome_declined),
            description =
                stringResource(
                    R.string.sandbox_picker_outcome_declined_description,
                ),
            onClick = { onSelectOutcome(STATUS_DECLINED) },
            dotColor = DiditColors.error,
        )
    }
}

/**
 * Lists the filtered scenarios, or shows an empty-state message when none match; the caption
 * always appears above either one.
 */
@Composable
private fun SandboxTriggerView(
    scenarios: List<SandboxScenario>,
    isArming: Boolean,
    onSelectScenario: (slug: String) -> Unit,
) {
    Column(modifier = Modifier.fillMaxSize()) {
        Text(
            text = stringResource(R.string.sandbox_picker_trigger_caption),
            color = ThemeManager.secondary,
            style = DiditTypography.smallCaption,
            modifier =
                Modifier.padding(
                    horizontal = DiditDimensions.spacingXXL,
                    vertical = DiditDimensions.spacingSM,
                ),
        )
        // The list is empty when the catalog has not loaded yet, when it has no scenario with this
        // status, or when none falls within the session's scope.
        if (scenarios.isEmpty()) {
            Text(
                text = stringResource(R.string.sandbox_picker_trigger_empty),
                color = ThemeManager.secondary,
                style = DiditTypography.body,
                modifier =
                    Modifier.padding(
                        horizontal = DiditDimensions.spacingXXL,
                        vertical = DiditDimensions.spacingMD,
                    ),
            )
        } else {
            // Only the list scrolls; weight(1f) keeps the caption fixed above it.
            Column(
                modifier =
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = DiditDimensions.spacingXXL),
            ) {
                // Each row reports its scenario's slug, and the sheet arms that slug directly.
                scenarios.forEach { scenario ->
                    SandboxPickerRow(
                        enabled = !isArming,
                        title = scenario.title,
                        description = scenario.description,
                        onClick = { onSelectScenario(scenario.slug) },
                    )
                }
            }
        }
    }
}

/// One picker row: an optional color dot, a title and an optional description.
@Composable
private fun SandboxPickerRow(
    enabled: Boolean,
    title: String,
    description: String?,
    onClick: () -> Unit,
    dotColor: Color? = null,
) {
    // The clip comes before clickable so the ripple follows the rounded corners. Padding comes
    // after clickable, so the touch area includes the padding.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(DiditDimensions.radiusPanel))
                .clickable(enabled = enabled, onClick = onClick)
                .padding(vertical = DiditDimensions.spacingMD),
        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Outcome rows pass a dot colour and scenario rows pass none, so scenario text starts
        // flush with the left edge.
        if (dotColor != null) {
            Box(
                modifier =
                    Modifier
                        .size(20.dp)
                        .clip(CircleShape)
                        .background(dotColor),
            )
        }
        // Weight 1 lets the text fill the rest of the row and end in an ellipsis instead of
        // widening the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = ThemeManager.secondary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = DiditTypography.body,
            )
            // A null or empty description skips the second line, and the row shrinks to its title
            // alone.
            if (!description.isNullOrEmpty()) {
                Text(
                    text = description,
                    color = ThemeManager.secondary.copy(alpha = 0.6f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = DiditTypography.smallCaption,
                )
            }
        }
    }
}

/// Inline non-fatal error banner with retry and start-without options.
@Composable
private fun SandboxArmErrorBanner(
    onRetry: () -> Unit,
    onStartWithout: () -> Unit,
) {
    // Stacks the tinted error row above a separate start-without button, both centred across the
    // sheet's width.
    Column(
        modifier =
            Modifier.fillMaxWidth().padding(
                horizontal = DiditDimensions.spacingXXL,
                vertical = DiditDimensions.spacingSM,
            ),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(
                        Color.Red.copy(alpha = 0.1f),
                        RoundedCornerShape(DiditDimensions.radiusMedium),
                    )
                    .padding(DiditDimensions.spacingMD),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.sandbox_picker_arm_error),
                color = DiditColors.error,
                style = DiditTypography.smallCaption,
                modifier = Modifier.weight(1f),
            )
            // Both buttons only pass their clicks on; the sheet decides whether to resubmit or to
            // close.
            TextButton(onClick = onRetry) {
                Text(
                    text = stringResource(R.string.sandbox_picker_retry),
                    color = DiditColors.error,
                    style = DiditTypography.smallCaption.copy(fontWeight = FontWeight.Medium),
                )
            }
        }
        TextButton(onClick = onStartWithout) {
            Text(
                text = stringResource(R.string.sandbox_picker_start_without),
                color = ThemeManager.secondary,
                style = DiditTypography.smallCaption,
            )
        }
    }
}

/// The sandbox launch screen's scenario-picker button. Shows the armed scenario's title (or a
/// "choose" label) and opens SandboxScenarioPickerSheet. Non-sandbox sessions render nothing.
@Composable
fun SandboxScenarioSection(modifier: Modifier = Modifier) {
    // Draws nothing until session step data exists, and nothing for sessions that are not sandbox
    // ones.
    val data = DiditSdk.sessionStepData ?: return
    if (!data.isSandbox) return

    // Seeded once from the session's armed scenario. The remember call has no key, so later
    // changes to data.sandboxScenario are not picked up; only arming through the sheet replaces
    // it.
    var armedSlug by remember { mutableStateOf(data.sandboxScenario) }
    var showPicker by remember { mutableStateOf(false) }
    // This is the same catalog flow the sheet reads, so a load started by the sheet also updates
    // this button's title.
    val scenarios by SandboxCatalogRepository.scenarios.collectAsState()

    Column(modifier = modifier.fillMaxWidth()) {
        // Example: with armedSlug "approve" and a loaded catalog, the button shows that scenario's
        // title. If the catalog is null or lacks that slug, it shows "approve" itself. With no
        // armed slug, it shows the choose label.
        val title =
            armedSlug?.let { slug -> scenarios?.firstOrNull { it.slug == slug }?.title ?: slug }
                ?: stringResource(R.string.sandbox_picker_choose)

        SandboxPickerButton(
            isArmed = armedSlug != null,
            titleText = title,
            onClick = { showPicker = true },
        )
    }

    // The sheet is composed only while showPicker is true, so closing it throws away its view,
    // selection and error state.
    if (showPicker) {
        // data.features scopes the trigger list, and onArmed both records the slug and hides the
        // sheet.
        SandboxScenarioPickerSheet(
            sessionFeatures = data.features,
            onArmed = { slug ->
                armedSlug = slug
                showPicker = false
            },
            onDismiss = { showPicker = false },
        )
    }
}

/// The picker button itself.
@Composable
private fun SandboxPickerButton(
    isArmed: Boolean,
    titleText: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(DiditDimensions.buttonHeight),
        shape = RoundedCornerShape(ThemeManager.radiusButton),
        colors =
            ButtonDefaults.buttonColors(
                containerColor = ThemeManager.button2,
                contentColor = ThemeManager.buttonText2,
            ),
    ) {
        // When a scenario is armed, the button shows its title followed by a change label;
        // otherwise it shows only the choose label.
        if (isArmed) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A weight with fill = false lets a long title shrink and end in an ellipsis while
                // the change label stays visible, and a short title keeps its natural width.
                Text(
                    text = titleText,
                    style = DiditTypography.button,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    modifier = Modifier.weight(1f, fill = false),
                )
                Spacer(Modifier.width(DiditDimensions.spacingSM))
                Text(
                    text = stringResource(R.string.sandbox_picker_change),
                    style = DiditTypography.smallCaption.copy(fontWeight = FontWeight.SemiBold),
                )
            }
        } else {
            Text(text = titleText, style = DiditTypography.button)
        }
    }
}
