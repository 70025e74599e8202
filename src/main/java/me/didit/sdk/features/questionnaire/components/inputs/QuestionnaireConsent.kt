/*
 * Renders a consent row: a small tappable checkbox beside a label in which markdown-style
 * [text](url) links become underlined, tappable spans. The row holds no checked state of its own.
 * The box only reports the inverted value through onCheckedChange, so it changes only after the
 * caller passes the new value back as isChecked. The label is rebuilt from question.title on each
 * recomposition. Each link span carries a "URL" annotation that the click handler finds by
 * character offset and opens through the platform URI handler.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

@Composable
internal fun QuestionnaireConsent(
    question: QuestionnaireQuestion,
    isChecked: Boolean,
    isRequired: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // Read here during composition because the onClick lambda runs outside composition and cannot
    // read composition locals itself.
    val uriHandler = LocalUriHandler.current

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = DiditDimensions.spacingXS),
        verticalAlignment = Alignment.Top,
    ) {
        // Checkbox
        Surface(
            modifier = Modifier
                .size(22.dp)
                .clickable { onCheckedChange(!isChecked) },
            shape = RoundedCornerShape(4.dp),
            color = if (isChecked) ThemeManager.panel else Color.Transparent,
            border = BorderStroke(1.dp, ThemeManager.panel),
        ) {
            // Unchecked shows only the border over a transparent fill, and the white tick appears
            // only on the filled box.
            if (isChecked) {
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier.size(16.dp).padding(2.dp),
                )
            }
        }

        Spacer(Modifier.width(DiditDimensions.spacingSM))

        // Label with inline markdown [Text](url) links
        val annotatedText = buildAnnotatedString {
            // Group 1 is the bracketed text, which cannot contain ']', and group 2 is the
            // parenthesised target, which ends at the first ')'; the brackets and parentheses
            // themselves never reach the output.
            val linkPattern = Regex("\\[([^]]+)]\\(([^)]+)\\)")
            // Index just past the last consumed link, so the plain text between links is copied by
            // range; for "Accept [terms](t) ok" the first match spans 7..16, "Accept " is copied,
            // and lastEnd becomes 17.
            var lastEnd = 0
            for (match in linkPattern.findAll(question.title)) {
                append(question.title, start = lastEnd, end = match.range.first)
                val linkText = match.groupValues[1]
                val url = match.groupValues[2]
                // Only the visible link text falls inside this annotation, which is what lets a
                // tap offset map back to its URL.
                pushStringAnnotation("URL", url)
                withStyle(SpanStyle(
                    color = ThemeManager.button1,
                    textDecoration = TextDecoration.Underline,
                )) {
                    append(linkText)
                }
                pop()
                // The range end is inclusive, hence the +1.
                lastEnd = match.range.last + 1
            }
            // Copies the text after the last link, or the whole title when it has no links; in the
            // example this is " ok" from 17 to 20.
            if (lastEnd < question.title.length) {
                append(question.title, start = lastEnd, end = question.title.length)
            }
            // The asterisk is added after every annotation is closed, so tapping it opens nothing.
            if (isRequired) {
                withStyle(SpanStyle(color = Color(0xFFEF4444))) { append(" *") }
            }
        }

        // Tapping plain text finds no annotation and does nothing; tapping the label never toggles
        // the box. An exception from openUri is swallowed, so a URI that cannot be opened leaves
        // the screen as it was.
        ClickableText(
            text = annotatedText,
            style = DiditTypography.body.copy(color = ThemeManager.secondary),
            modifier = Modifier.weight(1f),
            onClick = { offset ->
                annotatedText.getStringAnnotations("URL", offset, offset)
                    .firstOrNull()?.let { annotation ->
                        try { uriHandler.openUri(annotation.item) } catch (_: Exception) {}
                    }
            },
        )
    }
}
