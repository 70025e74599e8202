/*
 * In mode 0 it paints a text field into a draw scope, in this order. First comes at most one
 * highlight: the selection preview, else the deletion preview, else the real selection. Then the
 * paragraphs are painted, clipped to the layout size when the text overflows it. Paint settings
 * are read from the state holder and from the layout's text style. Any other mode logs the
 * rejection failure with its topic and hands the error to the callback.
 */
@file:Suppress("UNCHECKED_CAST")

package app.compose.layout

import androidx.compose.runtime.p1_2
import app.codec.MultiParagraph
import app.codec.TextRange
import drawing.DrawScope
import drawing.FillStyle
import engine.SessionRejecter
import graphics.Canvas
import graphics.Color
import graphics.Shadow
import input.OffsetMapping
import input.TextFieldValue
import kotlin.jvm.internal.Lambda
import sessions.RejectParams
import shapes.Rects
import style.TextDecoration
import style.UnspecifiedForeground

/**
 * Mode 0 draws the selection highlight and the text of a text field, any other mode logs a failed
 * session rejection and passes the error on to the callback.
 */
class SelectionDrawOrLogLambda(
    @JvmField val owner: Any?,
    @JvmField val request: Any?,
    @JvmField val callback: Any?,
    @JvmField val mode: Int
) : Lambda<Any?>(1), Function1<Any?, Any?> {

    override fun invoke(p1: Any?): Any? {
        when (mode) {
            0 -> {
                val drawScope = p1 as DrawScope
                val state = owner as TextFieldStateHolder
                // With no layout result yet, nothing is drawn.
                val layoutResult = state.layoutResult()
                if (layoutResult != null) {
                    val value = request as TextFieldValue
                    val mapping = callback as OffsetMapping
                    val canvas = drawScope.getDrawContext().getCanvas()
                    // Both preview ranges are read as packed TextRange values.
                    val previewRange = ((state.selectionPreviewRange as p1_2<*>).value as TextRange).packedValue
                    val deletionRange = ((state.deletionPreviewRange as p1_2<*>).value as TextRange).packedValue
                    val textLayout = layoutResult.value
                    val layoutInput = textLayout.layoutInput
                    val paragraphs = textLayout.paragraphs
                    val paint = state.selectionPaint
                    val highlightColor = state.selectionBackgroundColor
                    // Only the first non-collapsed range, in the order preview, deletion,
                    // selection, is highlighted.
                    if (!TextRange.isCollapsed(previewRange)) {
                        paint.setColor(highlightColor)
                        // Ends are mapped from original to transformed offsets; if they map to the
                        // same offset, no path is drawn.
                        val start = mapping.originalToTransformed(TextRange.getMin(previewRange))
                        val end = mapping.originalToTransformed(TextRange.getMax(previewRange))
                        if (start != end) {
                            canvas.drawPath(textLayout.getPathForRange(start, end), paint)
                        }
                    } else if (!TextRange.isCollapsed(deletionRange)) {
                        val textColor = layoutInput.style.getColor()
                        var color: Color? = Color(textColor)
                        // the packed value 16 stands for "no color set"
                        if (textColor == 16L) {
                            color = null
                        }
                        val baseColor: Long
                        if (color != null) {
                            baseColor = color.value
                        } else {
                            baseColor = Color.DEFAULT
                        }
                        // The deletion preview uses the text colour at a fifth of its alpha, so an
                        // opaque colour draws at alpha 0.2.
                        paint.setColor(Color.copyWithAlpha(baseColor, Color.getAlpha(baseColor) * 0.2f))
                        val start = mapping.originalToTransformed(TextRange.getMin(deletionRange))
                        val end = mapping.originalToTransformed(TextRange.getMax(deletionRange))
                        if (start != end) {
                            canvas.drawPath(textLayout.getPathForRange(start, end), paint)
                        }
                    } else if (!TextRange.isCollapsed(value.selection)) {
                        // The real selection uses the same highlight colour as the selection
                        // preview.
                        paint.setColor(highlightColor)
                        val selection = value.selection
                        val start = mapping.originalToTransformed(TextRange.getMin(selection))
                        val end = mapping.originalToTransformed(TextRange.getMax(selection))
                        if (start != end) {
                            canvas.drawPath(textLayout.getPathForRange(start, end), paint)
                        }
                    }
                    val size = textLayout.size
                    // clip when the text overflows its layout and the overflow mode is not 3
                    val clip = ((size shr 32).toInt() < paragraphs.width || paragraphs.didExceedMaxLines
                            || (size and 0xffffffffL).toInt() < paragraphs.height) && layoutInput.overflow != 3
                    if (clip) {
                        val widthBits = (size shr 32).toInt().toFloat().toRawBits().toLong()
                        // The clip rectangle starts at offset 0 and has the layout's width and
                        // height, packed from their float bits.
                        val bounds = Rects.fromOffsetAndSize(0L,
                                ((size and 0xffffffffL).toInt().toFloat().toRawBits().toLong() and 0xffffffffL) or (widthBits shl 32))
                        // Saving before the clip lets the `finally` block undo exactly this clip.
                        // The restore runs only when the save ran, so the two stay balanced even
                        // if painting throws.
                        canvas.save()
                        Canvas.clipRect(canvas, bounds)
                    }
                    val spanStyle = layoutInput.style.spanStyle
                    val decoration = spanStyle.textDecoration
                    val foreground = spanStyle.foreground
                    // A null decoration, shadow or draw style falls back to none, no shadow or
                    // fill.
                    val textDecoration = decoration ?: TextDecoration.NONE
                    val shadowValue = spanStyle.shadow
                    val shadow = shadowValue ?: Shadow.NONE
                    val drawStyleValue = spanStyle.drawStyle
                    val drawStyle = drawStyleValue ?: FillStyle.INSTANCE
                    try {
                        val brush = foreground.getBrush()
                        val unspecified = UnspecifiedForeground.INSTANCE
                        // A brush foreground is painted with its alpha and any other with its
                        // colour. The unspecified foreground gets alpha 1 or the default colour.
                        if (brush != null) {
                            MultiParagraph.paintWithBrush(paragraphs, canvas, brush,
                                    if (foreground !== unspecified) foreground.getAlpha() else 1.0f, shadow, textDecoration, drawStyle)
                        } else {
                            MultiParagraph.paintWithColor(paragraphs, canvas,
                                    if (foreground !== unspecified) foreground.getColor() else Color.DEFAULT, shadow, textDecoration, drawStyle)
                        }
                    } finally {
                        if (clip) {
                            canvas.restore()
                        }
                    }
                }
                return Unit
            }
            else -> {
                // Reached by every mode other than 0.
                val error = p1 as Throwable
                (owner as SessionRejecter).logger
                        .error("Session rejection sent failure, topic: " + (request as RejectParams).topic.value + ". Error: "
                        + error)
                (callback as Function1<Any?, Any?>).invoke(error)
                return Unit
            }
        }
    }
}
