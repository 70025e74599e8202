/*
 * Draws the node's own content, then, when `condition` returns true at draw time, draws
 * `drawScope` with `drawState` on top. When `blurEnabled` is set, that shape is mirrored left to
 * right around the canvas center. The mirror is applied inside a save and restore pair, so it
 * affects only that one shape.
 */
package app.flow2

import drawing.ContentDrawing
import drawtransform.DrawingTransform
import drawutil.DrawingRestore
import graphics.ShapePaint
import graphics.ShapePath
import kotlin.jvm.internal.Lambda
import layout.NodeDrawing

class DrawOnceLambda(
    val condition: Function0<Boolean>,
    val blurEnabled: Boolean,
    val drawScope: ShapePath,
    val drawState: ShapePaint,
) : Lambda<Unit>(1), Function1<Any?, Unit> {
    /**
     * The content is drawn first, so the shape always sits above it. `condition` is asked again on
     * every draw, not cached.
     */
    override fun invoke(o1: Any?) {
        val contentDrawScope = (o1 as ContentDrawing) as NodeDrawing
        contentDrawScope.drawContent()
        val canvasScope = contentDrawScope.canvasScope
        if (condition.invoke()) {
            if (blurEnabled) {
                // Scaling x by -1 around the center maps x to 2 * center.x - x. With a width of
                // 100 and a center of 50, x = 10 lands at 90.
                val center = canvasScope.center()
                val drawContext = canvasScope.drawContext
                val previousSize = drawContext.size()
                drawContext.canvas().save()
                try {
                    // Mirror horizontally around the center
                    (drawContext.transform as DrawingTransform).scale(-1.0f, 1.0f, center)
                    canvasScope.drawShape(drawScope, drawState)
                } finally {
                    // Restoring in finally undoes the mirror even if drawShape throws, so later
                    // drawing is not flipped.
                    DrawingRestore.restore(drawContext, previousSize)
                }
            } else {
                canvasScope.drawShape(drawScope, drawState)
            }
        }
    }
}
