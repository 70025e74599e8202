/*
 * Picks the next view to receive focus. findNextFocus first follows the chain of explicitly
 * specified next-focus views within a scope. If no acceptable view is in that chain, it collects
 * every focusable in the scope and hands the list to findNextFocusInList. That method sorts the
 * list and steps through it for FORWARD and BACKWARD moves, wrapping at either end, and compares
 * rectangles in root coordinates for the four directional moves. The Rect fields, the sorter and
 * the focusables list are scratch state reused on every call, so a single instance should serve
 * only one search at a time.
 */
package app.dispatch

import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import focus.focusDirectionOf
import focus.isBetterCandidate
import graphics.toGeometryRect
import java.util.Collections

/**
 * Finds the next view to move focus to inside a view hierarchy, for forward/backward
 * moves as well as for the four directional moves.
 */
class FocusSearch {

    /**
     * Holds the starting rectangle of the current search in root coordinates and is overwritten on
     * each call.
     */
    val focusedRect = Rect()
    /**
     * Holds the best rectangle found so far during a directional search.
     */
    val offsetRect = Rect()
    val candidateRect = Rect()
    val sorter = FocusSorter(FocusSorterCallback(this))
    /**
     * Filled and then cleared inside findNextFocus, so it is empty between calls.
     */
    val focusables = ArrayList<View>()

    fun findNextFocusInList(
        direction: Int,
        source: Rect?,
        sourceView: View?,
        root: ViewGroup,
        focusables: ArrayList<View>,
    ): View? {
        // The starting rectangle comes from the source view's focused rect mapped into root
        // coordinates, then from the explicit rect, and otherwise from a zero-size point at a root
        // corner. For example, LTR FORWARD starts at the top-left scroll origin, so every view
        // lies after it.
        when {
            sourceView != null -> {
                sourceView.getFocusedRect(focusedRect)
                root.offsetDescendantRectToMyCoords(sourceView, focusedRect)
            }
            source != null -> focusedRect.set(source)
            else -> when (direction) {
                View.FOCUS_FORWARD ->
                    if (root.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                        setBottomRightRect(root, focusedRect)
                    } else {
                        focusedRect.set(root.scrollX, root.scrollY, root.scrollX, root.scrollY)
                    }
                View.FOCUS_UP, View.FOCUS_LEFT -> setBottomRightRect(root, focusedRect)
                View.FOCUS_DOWN, View.FOCUS_RIGHT -> focusedRect.set(root.scrollX, root.scrollY, root.scrollX, root.scrollY)
                View.FOCUS_BACKWARD ->
                    if (root.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                        focusedRect.set(root.scrollX, root.scrollY, root.scrollX, root.scrollY)
                    } else {
                        setBottomRightRect(root, focusedRect)
                    }
            }
        }

        return when (direction) {
            View.FOCUS_FORWARD, View.FOCUS_BACKWARD -> {
                // The finally block empties the sorter's four collections even when sorting
                // throws, so the next search starts clean.
                try {
                    sorter.sort(focusables, root)
                    Collections.sort(focusables, sorter)
                } finally {
                    sorter.visited.clear()
                    sorter.links.clear()
                    sorter.heads.clear()
                    sorter.sources.clear()
                }
                // With zero or one focusable there is nothing to choose between, so the method
                // returns null.
                if (focusables.size < 2) return null

                val closest = when (direction) {
                    View.FOCUS_FORWARD ->
                        if (sourceView != null) {
                            // FORWARD takes the entry after the source and wraps to the start. In
                            // [A, B, C] with the source C at index 2, index 3 is out of range, so
                            // A is chosen. A source that is not in the list also yields A.
                            val lastKnown = focusables.lastIndexOf(sourceView)
                            if (lastKnown >= 0) {
                                if (lastKnown + 1 < focusables.size) focusables[lastKnown + 1] else focusables[0]
                            } else {
                                focusables[0]
                            }
                        } else {
                            focusables[0]
                        }
                    View.FOCUS_BACKWARD ->
                        if (sourceView != null) {
                            // BACKWARD takes the previous entry. Index 0, or -1 when the source is
                            // absent, wraps to the last entry, so A in [A, B, C] yields C.
                            val lastKnown = focusables.indexOf(sourceView)
                            if (lastKnown > 0) focusables[lastKnown - 1] else focusables[focusables.size - 1]
                        } else {
                            focusables[focusables.size - 1]
                        }
                    else -> null
                }
                closest ?: focusables[focusables.size - 1]
            }
            // Any other direction value throws IllegalArgumentException.
            View.FOCUS_UP, View.FOCUS_DOWN, View.FOCUS_LEFT, View.FOCUS_RIGHT ->
                findClosestCandidate(direction, focusedRect, sourceView, root, focusables)
            else -> throw IllegalArgumentException("Unknown direction: $direction")
        }
    }

    fun findNextFocus(direction: Int, focused: View?, root: ViewGroup): View? {
        // The scope is root unless an ancestor between focused and root has touchscreenBlocksFocus
        // set on a touchscreen device. Because foundBlocker is overwritten as the walk climbs, the
        // outermost such ancestor wins. If the walk never meets root, the scope falls back to
        // root.
        val scope = if (focused == null || focused === root) {
            root
        } else {
            var parent: ViewParent? = focused.parent
            var foundBlocker: ViewGroup? = null
            var reachedRoot = false
            loop@ while (parent is ViewGroup) {
                when (parent) {
                    root -> {
                        reachedRoot = true
                        break@loop
                    }
                    else -> {
                        if (parent.touchscreenBlocksFocus &&
                            focused.context.packageManager
                                .hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
                        ) {
                            foundBlocker = parent
                        }
                        parent = parent.parent
                    }
                }
            }
            if (reachedRoot) foundBlocker ?: root else root
        }

        // Follows the specified next-focus chain and accepts the first view that is focusable,
        // visible, and, in touch mode, focusable in touch mode.
        var nextFocus = FocusUtils.nextSpecifiedFocus(focused, scope, direction)
        var foundFocusCandidate: View? = null
        var isFirst = true
        var holder = nextFocus
        while (nextFocus != null && foundFocusCandidate == null) {
            if (nextFocus.isFocusable &&
                nextFocus.visibility == View.VISIBLE &&
                (!nextFocus.isInTouchMode || nextFocus.isFocusableInTouchMode)
            ) {
                foundFocusCandidate = nextFocus
            } else {
                nextFocus = FocusUtils.nextSpecifiedFocus(nextFocus, scope, direction)
                isFirst = !isFirst

                // A second pointer advances at half speed to detect cycles in the chain.
                if (isFirst) {
                    holder = if (holder != null) {
                        FocusUtils.nextSpecifiedFocus(holder, scope, direction)
                    } else {
                        null
                    }

                    // With the chain A→B→A and both views rejected, nextFocus goes B, A, B, A
                    // while holder goes A, B, A, and they meet on the fourth step, so the loop
                    // stops instead of spinning.
                    if (holder === nextFocus) break
                }
            }
        }

        if (foundFocusCandidate != null) {
            return foundFocusCandidate
        }

        try {
            focusables.clear()
            // Below API level O the collection goes through FocusUtils; from O on, the platform
            // call receives the direction and a touch-mode flag.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                FocusUtils.addFocusables(scope, focusables, scope.isInTouchMode)
            } else {
                scope.addFocusables(
                    focusables,
                    direction,
                    if (scope.isInTouchMode) View.FOCUSABLES_TOUCH_MODE else View.FOCUSABLES_ALL,
                )
            }

            // The focused view becomes the source view and no explicit rect is passed, so the
            // start point is either its own rect or a root corner.
            return if (focusables.isNotEmpty()) {
                findNextFocusInList(direction, null, focused, scope, focusables)
            } else {
                null
            }
        } finally {
            // The shared list is cleared whether the search returns or throws.
            focusables.clear()
        }
    }

    private fun findClosestCandidate(
        direction: Int,
        focusedRect: Rect,
        source: View?,
        root: ViewGroup,
        focusables: ArrayList<View>,
    ): View? {
        // The first best is the source shifted one full size plus one pixel opposite to the move.
        // For FOCUS_UP with the source at (0,100,50,140), its height is 40, giving (0,141,50,181),
        // which sits just below the source.
        offsetRect.set(focusedRect)
        when (direction) {
            View.FOCUS_UP -> offsetRect.offset(0, focusedRect.height() + 1)
            View.FOCUS_DOWN -> offsetRect.offset(0, -focusedRect.height() - 1)
            View.FOCUS_LEFT -> offsetRect.offset(focusedRect.width() + 1, 0)
            View.FOCUS_RIGHT -> offsetRect.offset(-focusedRect.width() - 1, 0)
        }

        var closest: View? = null
        // The source and the root are skipped. Each remaining view's rect is mapped into root
        // coordinates and checked with isBetterCandidate against the current best, and each winner
        // becomes the new best.
        focusables.forEach { view ->
            if (view == source || view == root) return@forEach

            view.getFocusedRect(candidateRect)
            root.offsetDescendantRectToMyCoords(view, candidateRect)
            // Directions that focusDirectionOf does not map fall back to the value 1.
            if (isBetterCandidate(
                    candidateRect.toGeometryRect(),
                    offsetRect.toGeometryRect(),
                    focusedRect.toGeometryRect(),
                    focusDirectionOf(direction)?.value ?: 1,
                )
            ) {
                offsetRect.set(candidateRect)
                closest = view
            }
        }

        return closest
    }

    companion object {

        @JvmField
        val comparatorFactory = ThreadLocalFactory(0)

        /**
         * Produces a zero-size rect at the bottom-right of the visible area. With scroll (0,200)
         * and size 100×300, the result is (100,500,100,500).
         */
        @JvmStatic
        fun setBottomRightRect(root: ViewGroup, rect: Rect) {
            val y = root.scrollY + root.height
            val x = root.scrollX + root.width
            rect.set(x, y, x, y)
        }
    }
}
