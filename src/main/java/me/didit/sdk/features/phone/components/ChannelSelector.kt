/*
 * Shows a half-height bottom sheet that lists the caller's phone channels as tappable rows. Each
 * row has a tinted icon, a name and a radio indicator. ChannelSelector keeps no state of its own.
 * It marks the row equal to selectedChannel, and a tap calls onSelect and then onDismiss, so the
 * caller must store the choice and hide the sheet. ChannelRow gets its drawable from
 * channelIconRes and its tint from the channel's colour string. The public SelectionRadioIndicator
 * builds its ring and dot from stacked circles.
 */
package me.didit.sdk.features.phone.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import me.didit.sdk.R
import me.didit.sdk.models.session.PhoneChannel
import me.didit.sdk.ui.components.SdkBottomSheet
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Bottom sheet listing the phone verification channels; picking one reports it and dismisses the sheet.
 */
@Composable
internal fun ChannelSelector(
    channels: List<PhoneChannel>,
    selectedChannel: PhoneChannel,
    onSelect: (PhoneChannel) -> Unit,
    onDismiss: () -> Unit,
) {
    // A dismiss request from the sheet and a tap on the close button both go to the same onDismiss
    // callback.
    SdkBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = ThemeManager.background,
        fillMaxHeightFraction = 0.5f,
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            val dims = DiditDimensions

            // Header: centered title with a close button on the end side
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = dims.spacingMD),
            ) {
                Text(
                    text = stringResource(R.string.phone_select_method),
                    style = DiditTypography.headline,
                    color = ThemeManager.primary,
                    modifier = Modifier.align(Alignment.Center),
                )

                // The shape is clipped before background and clickable, so both the surface2 fill
                // and the touch ripple follow the rounded 30 dp square.
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .padding(end = dims.spacingLG)
                        .size(30.dp)
                        .clip(RoundedCornerShape(ThemeManager.radiusButton))
                        .background(ThemeManager.surface2)
                        .clickable { onDismiss() },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = "Close",
                        tint = ThemeManager.surface1,
                        modifier = Modifier.size(14.dp),
                    )
                }
            }

            // The same shape is used for clipping and for the background, so the card's content
            // and fill share rounded corners.
            val shape = RoundedCornerShape(ThemeManager.radiusButton)
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = dims.spacingLG)
                    .padding(bottom = dims.spacingXXL)
                    .clip(shape)
                    .background(ThemeManager.surface2, shape)
            ) {
                Column(
                    modifier = Modifier.padding(dims.spacingMD),
                    verticalArrangement = Arrangement.spacedBy(dims.spacingXS),
                ) {
                    // Rows appear in list order. An empty list leaves an empty card under the
                    // header. If selectedChannel is not in the list, no row is marked. Duplicate
                    // entries equal to it are all marked.
                    channels.forEach { channel ->
                        val isSelected = channel == selectedChannel
                        // The row's onClick calls onSelect before onDismiss, so the caller
                        // receives the new channel before it is asked to close the sheet.
                        ChannelRow(
                            channel = channel,
                            isSelected = isSelected,
                            onClick = {
                                onSelect(channel)
                                onDismiss()
                            },
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun ChannelRow(
    channel: PhoneChannel,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    val dims = DiditDimensions
    val iconRes = channelIconRes(channel)
    // Fall back to the theme colour when the channel's colour string can't be parsed
    val parsedIconColor = try {
        // android.graphics.Color.parseColor accepts forms like "#FF0000" or "#80FF0000". A
        // malformed string throws, so "red-ish" gives ThemeManager.secondary.
        Color(android.graphics.Color.parseColor(channel.iconColor))
    } catch (_: Exception) {
        ThemeManager.secondary
    }
    val shape = RoundedCornerShape(ThemeManager.radiusButton)

    // The modifier order matters. Clip and background come first so the 6% pillText highlight is
    // rounded. Clickable comes before padding, so the whole padded row responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(
                if (isSelected) ThemeManager.pillText.copy(alpha = 0.06f) else Color.Transparent,
                shape,
            )
            .clickable(onClick = onClick)
            .padding(horizontal = dims.spacingMD, vertical = dims.spacingSM),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = channel.displayName,
            tint = parsedIconColor,
            modifier = Modifier.size(28.dp),
        )
        Spacer(modifier = Modifier.width(dims.spacingMD))
        Text(
            text = channel.displayName,
            color = ThemeManager.pillText,
            style = DiditTypography.body,
            modifier = Modifier.weight(1f),
        )
        SelectionRadioIndicator(isSelected = isSelected)
    }
}

@Composable
fun SelectionRadioIndicator(isSelected: Boolean) {
    // These sizes are in dp. The inner disc is 22 - 2 * 2 = 18 dp, and the dot is 12 dp.
    val outerSize = 22
    val dotSize = 12
    val ringWidth = 2
    val accent = ThemeManager.button1

    Box(
        modifier = Modifier.size(outerSize.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Outer ring
        Box(
            modifier = Modifier
                .size(outerSize.dp)
                .background(
                    color = if (isSelected) accent else accent.copy(alpha = 0.4f),
                    shape = CircleShape,
                ),
        )
        // Inner fill, leaving a ring of ringWidth on each side
        Box(
            modifier = Modifier
                .size((outerSize - ringWidth * 2).dp)
                .background(
                    color = if (!isSelected) ThemeManager.surface2 else accent,
                    shape = CircleShape,
                ),
        )
        // When selected, both circles are solid accent, so the result is a 22 dp accent disc with
        // a 12 dp buttonText1 dot. When unselected, the 18 dp surface2 disc covers all but a 2 dp
        // ring at 40% accent, and no dot is drawn.
        if (isSelected) {
            Box(
                modifier = Modifier
                    .size(dotSize.dp)
                    .background(ThemeManager.buttonText1, CircleShape),
            )
        }
    }
}

/**
 * The when is an expression with no else branch, so it must cover every PhoneChannel case. Any new
 * case must be mapped here before the code compiles.
 */
internal fun channelIconRes(channel: PhoneChannel): Int = when (channel) {
    PhoneChannel.SMS -> R.drawable.ic_messages
    PhoneChannel.WHATSAPP -> R.drawable.ic_whatsapp
    PhoneChannel.TELEGRAM -> R.drawable.ic_telegram
    PhoneChannel.VIBER -> R.drawable.ic_viber
}
