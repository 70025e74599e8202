/*
 * Shows a questionnaire question's chosen time in a tappable row and, on tap, opens the platform's
 * 24-hour TimePickerDialog seeded with that time. The caller holds the value as an "HH:mm" string.
 * The picked time is formatted back into that shape and handed to onTimeChange, and the row then
 * shows whatever string the caller passes next. Theme colours are read during composition and
 * passed to the dialog as ARGB ints before it is shown.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import android.app.TimePickerDialog
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager
import java.util.Locale

@Composable
fun QuestionnaireTimePicker(
    question: QuestionnaireQuestion,
    timeString: String,
    onTimeChange: (String) -> Unit
) {
    val context = LocalContext.current
    val hasValue = timeString.isNotEmpty()

    // Hour and minute are parsed from the caller's string, each falling back to 12 and 0 when
    // missing or not a number: "09:30" gives 9 and 30, while "abc" gives 12 and 0 because it has
    // no second part.
    val initialHour = if (timeString.isNotEmpty()) {
        timeString.split(":").getOrNull(0)?.toIntOrNull() ?: 12
    } else 12
    val initialMinute = if (timeString.isNotEmpty()) {
        timeString.split(":").getOrNull(1)?.toIntOrNull() ?: 0
    } else 0

    // Compose colours are converted to ARGB ints here, in composition, so the click handler can
    // hand plain ints to the View-based dialog.
    val bgColor = ThemeManager.background.toArgb()
    val primaryColor = ThemeManager.button1.toArgb()
    val secondaryColor = ThemeManager.secondary.toArgb()
    val shape = RoundedCornerShape(ThemeManager.radiusButton)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(ThemeManager.surface2)
            .border(2.dp, ThemeManager.surface2, shape)
            .clickable(onClick = {
                val dialog = TimePickerDialog(
                    context,
                    { _, h, m ->
                        val time = "%02d:%02d".format(Locale.ROOT, h, m)
                        // Locale.ROOT keeps the digits ASCII whatever the device locale, and %02d
                        // pads them, so 7 and 5 become "07:05", the shape parsed above.
                        onTimeChange(time)
                    },
                    initialHour, initialMinute, true
                )
                applySdkThemeToDialog(dialog, bgColor, primaryColor, secondaryColor)
                dialog.show()
            })
            .padding(horizontal = DiditDimensions.spacingMD, vertical = DiditDimensions.spacingLG),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A non-empty time wins, then a non-empty question placeholder, then the default time
        // text, so an empty placeholder counts as none.
        val displayText = timeString.ifEmpty { question.placeholder?.takeIf { it.isNotEmpty() } }
            ?: stringResource(R.string.questionnaire_placeholder_time)
        Text(
            text = displayText,
            style = DiditTypography.body,
            color = if (hasValue) ThemeManager.pillText else ThemeManager.placeholder,
            modifier = Modifier.weight(1f)
        )
        Spacer(Modifier.width(DiditDimensions.spacingSM))
        // The clock icon is decorative, so its null content description leaves screen readers on
        // the text alone.
        Icon(
            painter = painterResource(R.drawable.ic_clock),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = ThemeManager.pillText
        )
    }
}
