/*
 * Renders the root screen by reading the current ScreenState from stateHolder on each invocation
 * and passing it to Transitions.animate. AnimatedContentTransition.instance supplies the enter and
 * exit effects, and an AnimatedStateContent lambda supplies the body for each state.
 */
package app.ui.root

import androidx.compose.runtime.A1_2
import androidx.compose.runtime.m
import androidx.compose.runtime.n0_2
import androidx.compose.runtime.r_2
import app.dispatch2.ContextSession
import app.ui2.ScreenController
import app.ui2.ScreenState
import composable.ComposableLambdaFactory
import layout.AlignmentFactory
import shared.Transitions

public class RootAnimatedContent public constructor(
    stateHolder: n0_2,
    private val scope: ContextSession,
    private val onClick: () -> Unit,
    private val enabled: Boolean,
    private val controller: ScreenController,
) : (m, Int) -> Unit {
    private val stateHolder: A1_2 = stateHolder

    /**
     * For example, p2 = 3 gives 3 and 0xb = 3, which is not 2, so the content always renders; p2 =
     * 2 gives 2, so the result of F() decides.
     */
    override operator fun invoke(p1: m, p2: Int) {
        // Skips only when nothing changed and the composer allows skipping.
        if (p2 and 0xb != 2 || !(p1 as r_2).F()) {
            // A value that is not a ScreenState throws ClassCastException here.
            val targetState = stateHolder.value as ScreenState
            Transitions.animate(
                targetState,
                null,
                AnimatedContentTransition.instance,
                AlignmentFactory.standard,
                "Root Animated content",
                null,
                ComposableLambdaFactory.create(-1816544432, p1, AnimatedStateContent(scope, onClick, enabled, controller)),
                p1,
                1600896,
                34,
            )
            return
        }

        (p1 as r_2).W()
    }
}
