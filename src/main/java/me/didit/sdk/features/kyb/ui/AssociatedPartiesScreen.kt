/*
 * Shows the session's pending key people, split into beneficial owners, shareholders and
 * representatives. Each group is a labelled list of rows, and a row's copy action puts that
 * party's verification link on the clipboard. Step data is read once from the coordinator and the
 * three groups are derived from it. When all three groups are empty, an empty-state card is shown
 * instead. A drawn person icon with a check badge heads the scrolling content, and a powered-by
 * footer sits below it.
 */
package me.didit.sdk.features.kyb.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.R
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.features.kyb.components.PendingPartyRow
import me.didit.sdk.models.kyb.KeyPeoplePending
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/** Lists the parties still pending verification, grouped by role, and lets the user copy their verification links. */
@Composable
internal fun AssociatedPartiesScreen(
    coordinator: KybCoordinator,
    currentStep: Int,
    totalSteps: Int,
    onClose: (() -> Unit)? = null,
) {
    // Captured once here and passed down so each row's copy action can reach the clipboard service
    // and show a toast.
    val context = LocalContext.current
    // remember has no key, so step data is fetched on first composition only; later changes in the
    // coordinator are not picked up while this screen stays composed.
    val stepData = remember { coordinator.getSessionStepData() }

    // A null step data or a null list both become an empty list, so every group is empty and the
    // empty-state card is shown.
    val keyPeoplePending = stepData?.keyPeoplePending ?: emptyList()
    // Roles are lowercased before the lookup, so "UBO" and "Ubo" both match. A null role gives
    // null, which is never in the set, so such parties fall through to representatives.
    val ubos = remember(keyPeoplePending) { keyPeoplePending.filter { it.role?.lowercase() in UBO_ROLES } }
    // A party lands here if its role is shareholder or its entityType is exactly "company",
    // whatever its role. So a company whose role is "ubo" appears both here and among the
    // beneficial owners.
    val shareholders = remember(keyPeoplePending) {
        keyPeoplePending.filter {
            it.role?.lowercase() in SHAREHOLDER_ROLES || it.entityType == "company"
        }
    }
    // Takes the complement of both earlier filters: not ubo, not shareholder and not a company.
    // Together with those filters, every party shows up in at least one group.
    val representatives = remember(keyPeoplePending) {
        keyPeoplePending.filter {
            it.role?.lowercase() !in UBO_ROLES &&
                it.role?.lowercase() !in SHAREHOLDER_ROLES &&
                it.entityType != "company"
        }
    }
    val hasParties = ubos.isNotEmpty() || shareholders.isNotEmpty() || representatives.isNotEmpty()

    // The weight gives the scrolling column whatever height the footer leaves, so the powered-by
    // view stays visible below long lists.
    ScreenContainer(Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Caps content at 448dp; on wider screens the outer column's centre alignment keeps it
            // in the middle.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 448.dp)
                    .padding(horizontal = DiditDimensions.spacingXL),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spacer(Modifier.height(DiditDimensions.spacingXXL))

                AwaitingUsersIcon()

                Spacer(Modifier.height(DiditDimensions.spacingLG))

                Text(
                    text = stringResource(R.string.kyb_parties_title),
                    style = DiditTypography.title,
                    color = ThemeManager.primary,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )

                Spacer(Modifier.height(DiditDimensions.spacingSM))

                Text(
                    text = stringResource(R.string.kyb_parties_description),
                    style = DiditTypography.body,
                    color = ThemeManager.secondary,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )

                Spacer(Modifier.height(DiditDimensions.spacingXL))

                if (!hasParties) {
                    EmptyPartiesCard()
                } else {
                    // Groups appear in a fixed order: owners, shareholders, representatives. Empty
                    // groups are skipped, so spacing only falls between groups that are shown.
                    Column(
                        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXL),
                    ) {
                        if (ubos.isNotEmpty()) {
                            PartyGroupSection(
                                label = stringResource(R.string.kyb_parties_beneficial_owners),
                                parties = ubos,
                                context = context,
                            )
                        }
                        if (shareholders.isNotEmpty()) {
                            PartyGroupSection(
                                label = stringResource(R.string.kyb_parties_shareholders),
                                parties = shareholders,
                                context = context,
                            )
                        }
                        if (representatives.isNotEmpty()) {
                            PartyGroupSection(
                                label = stringResource(R.string.kyb_parties_representatives),
                                parties = representatives,
                                context = context,
                            )
                        }
                    }
                }

                Spacer(Modifier.height(DiditDimensions.spacingLG))

                Text(
                    text = stringResource(R.string.kyb_parties_auto_advance_note),
                    style = DiditTypography.smallCaption,
                    color = ThemeManager.surface1,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = DiditDimensions.spacingLG),
                )
            }
        }
        PoweredByView(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = DiditDimensions.spacingMD, bottom = DiditDimensions.spacingLG),
        )
    }

}

/**
 * Coordinates are written in dp and converted to pixels, so the drawing scales with screen
 * density. The 56dp canvas sits in a 60dp box, leaving room for the badge to overlap the
 * bottom-right corner.
 */
@Composable
private fun AwaitingUsersIcon() {
    Box(
        modifier = Modifier.size(60.dp),
    ) {
        Canvas(modifier = Modifier.size(56.dp)) {
            val strokeWidth = 2.5f.dp.toPx()
            // The shoulders arc starts at 205° and sweeps 130° to 335°. Angles run clockwise from
            // three o'clock, so it passes through 270°, the top of its 36×32dp oval. That oval's
            // centre is at y = 48dp, so the arc spans y ≈ 41dp to 32dp and stays just below the
            // head, which ends at 22 + 10 = 32dp.
            val stroke = Stroke(width = strokeWidth, cap = StrokeCap.Round)
            // Head
            drawCircle(
                color = ThemeManager.pillText,
                radius = 10.dp.toPx(),
                center = Offset(28.dp.toPx(), 22.dp.toPx()),
                style = stroke,
            )
            // Shoulders
            drawArc(
                color = ThemeManager.pillText,
                startAngle = 205f,
                sweepAngle = 130f,
                useCenter = false,
                topLeft = Offset(10.dp.toPx(), 32.dp.toPx()),
                size = Size(36.dp.toPx(), 32.dp.toPx()),
                style = stroke,
            )
        }
        // A 20dp filled circle pinned to the box's bottom-end corner, drawn after the canvas so it
        // sits on top of the figure.
        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .size(20.dp)
                .clip(CircleShape)
                .background(ThemeManager.button1),
            contentAlignment = Alignment.Center,
        ) {
            Canvas(modifier = Modifier.size(12.dp)) {
                val strokeWidth = 1.5f.dp.toPx()
                // The check path goes from (2.5, 6) down to (5, 8.5), then up to (9.5, 3.5) dp: a
                // short down-right stroke followed by a longer up-right one within the 12dp
                // canvas.
                val checkPath = Path().apply {
                    moveTo(2.5f.dp.toPx(), 6.dp.toPx())
                    lineTo(5.dp.toPx(), 8.5f.dp.toPx())
                    lineTo(9.5f.dp.toPx(), 3.5f.dp.toPx())
                }
                drawPath(
                    path = checkPath,
                    color = ThemeManager.buttonText1,
                    style = Stroke(width = strokeWidth, cap = StrokeCap.Round),
                )
            }
        }
    }
}

@Composable
private fun EmptyPartiesCard() {
    // The same panel radius is used for clip and border so the faint 10%-alpha outline follows the
    // rounded background exactly.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(ThemeManager.radiusPanel))
            .background(ThemeManager.background)
            .border(1.dp, ThemeManager.surface1.copy(alpha = 0.1f), RoundedCornerShape(ThemeManager.radiusPanel))
            .padding(DiditDimensions.spacingLG),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = stringResource(R.string.kyb_parties_no_parties),
            fontSize = 14.sp,
            color = ThemeManager.surface1,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun PartyGroupSection(
    label: String,
    parties: List<KeyPeoplePending>,
    context: android.content.Context,
) {
    Column(verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM)) {
        // The label is uppercased at display time, so the string resources can stay in normal
        // case.
        Text(
            text = label.uppercase(),
            style = DiditTypography.smallCaption.copy(
                fontSize = 10.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.5.sp,
            ),
            color = ThemeManager.surface1.copy(alpha = 0.6f),
            modifier = Modifier.padding(start = 4.dp),
        )
        // One row per party in list order. If a party has no verification link, its copy action
        // does nothing and no toast appears.
        parties.forEach { party ->
            PendingPartyRow(
                party = party,
                onCopyLink = {
                    party.verificationLink?.let { link ->
                        copyToClipboard(context, link)
                    }
                },
            )
        }
    }
}

/**
 * The system service is cast directly to ClipboardManager. The "Verification Link" argument is
 * only the clip's description label; the copied content is the link text. The toast is shown after
 * the clip is set.
 */
private fun copyToClipboard(context: android.content.Context, text: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val clip = ClipData.newPlainText("Verification Link", text)
    clipboard.setPrimaryClip(clip)
    Toast.makeText(context, context.getString(R.string.kyb_parties_link_copied), Toast.LENGTH_SHORT).show()
}

/**
 * Membership is tested against lowercased roles, so entries in these sets must themselves be
 * lowercase to ever match.
 */
private val UBO_ROLES = setOf("ubo")
private val SHAREHOLDER_ROLES = setOf("shareholder")
