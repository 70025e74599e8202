/*
 * Picks the body to render for each ScreenState. The loading state goes to Tracer.render and the
 * content state goes to NavComposeUtils.content, both with the same captured session, action
 * callback and enabled flag. The empty state shows StatusContent.empty. Every branch calls
 * composer.c0 with its own integer key before its content and composer.q(false) after it.
 */
package app.ui.root

import androidx.compose.runtime.m
import androidx.compose.runtime.r_2
import app.dispatch2.ContextSession
import app.navigation.NavComposeUtils
import app.ui.util.ContentScope
import app.ui2.ContentState
import app.ui2.EmptyState
import app.ui2.LoadingState
import app.ui2.ScreenController
import app.ui2.ScreenState
import screens.Tracer
import status.StatusContent

public class AnimatedStateContent public constructor(
    private val content: ContextSession,
    private val onAction: () -> Unit,
    private val isEnabled: Boolean,
    controller: ScreenController,
) : (ContentScope, ScreenState, m, Int) -> Unit {
    override operator fun invoke(p1: ContentScope, p2: ScreenState, p3: m, p4: Int) {
        when (p2) {
            is LoadingState -> {
                val composer = p3 as r_2
                composer.c0(-904596913)
                Tracer.render(content, onAction, isEnabled, composer, 8)
                composer.q(false)
            }

            is ContentState -> {
                val composer = p3 as r_2
                composer.c0(-904588852)
                NavComposeUtils.content(content, onAction, isEnabled, composer, 8)
                composer.q(false)
            }

            // EmptyState is matched by equals rather than by an is check.
            EmptyState -> {
                val composer = p3 as r_2
                composer.c0(-904581321)
                StatusContent.empty(composer, 0)
                composer.q(false)
            }

            else -> {
                // Any other state still emits its own c0 and q(false) pair but renders nothing in
                // between.
                val composer = p3 as r_2
                composer.c0(2022878494)
                composer.q(false)
            }
        }
    }
}
