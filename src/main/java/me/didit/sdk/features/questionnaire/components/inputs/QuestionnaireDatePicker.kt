/*
 * Shows a date field that renders the stored yyyy-MM-dd value in the device's long date style and
 * opens a platform date picker when tapped. The picked date goes back through onDateChange as a
 * yyyy-MM-dd string. The field keeps no state, so it shows the choice only after the caller passes
 * it back as dateString. The same value also seeds the picker's initial selection. Theme colors
 * are resolved to ARGB ints and handed to applySdkThemeToDialog, which colors the dialog window
 * and its two buttons.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.graphics.drawable.ColorDrawable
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import me.didit.sdk.R
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

// --- Date picker ---

@Composable
internal fun QuestionnaireDatePicker(
    question: QuestionnaireQuestion,
    dateString: String,
    onDateChange: (String) -> Unit,
) {
    val context = LocalContext.current
    // Null means no value, which selects the placeholder below; a value that fails to parse is
    // shown exactly as stored.
    val displayDate = if (dateString.isNotEmpty()) {
        try {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            // Parsing uses Locale.US so the stored digits parse on any device, while display uses
            // the default locale's long style.
            val displayFormat = DateFormat.getDateInstance(DateFormat.LONG)
            sdf.parse(dateString)?.let { displayFormat.format(it) } ?: dateString
        } catch (_: Exception) { dateString }
    } else null

    // Initial selection for the dialog, taken from the current value if it parses
    val calendar = Calendar.getInstance()
    // An empty or unparsable value leaves the calendar at the current date, so the picker opens on
    // today.
    if (dateString.isNotEmpty()) {
        try {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            sdf.parse(dateString)?.let { calendar.time = it }
        } catch (_: Exception) {}
    }
    // Converted to ARGB ints because the dialog is a View-based API that takes integer colors.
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
            .clickable {
                // A new dialog is built on each tap. Its listener gets a zero-based month, hence m
                // + 1, so m = 2 and d = 5 yield "-03-05". Locale.US keeps the digits ASCII so the
                // result parses back above.
                val dialog = DatePickerDialog(
                    context,
                    { _, y, m, d ->
                        onDateChange("%04d-%02d-%02d".format(Locale.US, y, m + 1, d))
                    },
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH),
                )
                // Apply SDK theme to dialog buttons
                applySdkThemeToDialog(dialog, bgColor, primaryColor, secondaryColor)
                // Shown only after theming so the show listener is in place when the buttons first
                // exist.
                dialog.show()
            }
            .padding(horizontal = DiditDimensions.spacingMD, vertical = DiditDimensions.spacingLG),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The formatted date wins, then the question's own placeholder, then the bundled default;
        // the color marks whether a real value is shown.
        Text(
            text = displayDate ?: question.placeholder ?: stringResource(R.string.questionnaire_placeholder_date),
            style = DiditTypography.body,
            color = if (displayDate != null) ThemeManager.pillText else ThemeManager.placeholder,
            modifier = Modifier.weight(1f),
        )
        Spacer(Modifier.width(DiditDimensions.spacingSM))
        Icon(
            imageVector = Icons.Default.CalendarMonth,
            contentDescription = null,
            tint = ThemeManager.pillText,
            modifier = Modifier.size(20.dp),
        )
    }
}

/**
 * Apply SDK theme colors to a dialog's background and its positive/negative buttons.
 * Call before show(), since the button colors are set from an OnShowListener.
 */
internal fun applySdkThemeToDialog(
    dialog: AlertDialog,
    bgColor: Int,
    primaryColor: Int,
    secondaryColor: Int,
) {
    // The window can be null, in which case only the button colors are applied.
    dialog.window?.setBackgroundDrawable(ColorDrawable(bgColor))
    // This replaces any show listener already set on the dialog. The buttons are looked up inside
    // it because getButton can return null before the dialog is shown.
    dialog.setOnShowListener {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(primaryColor)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(secondaryColor)
    }
}
