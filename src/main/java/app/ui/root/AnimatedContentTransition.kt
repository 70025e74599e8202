/*
 * Builds the enter and exit pair that RootAnimatedContent uses for its state changes. The enter
 * side is Effects.enter combined with a FocusUtils that wraps an EffectData. That EffectData holds
 * a ClickableHelper of an Int OffsetMapper and a 500-duration timed spec. The exit side is
 * Effects.exit with an equal, separately built timed spec.
 */
package app.ui.root

import app.ui.util.ClickableHelper
import app.ui.util.ContentTransitionScope
import app.ui.util.EffectData
import app.ui.util.Effects
import app.ui.util.FocusUtils
import geometry.OffsetMapper
import shared.Transitions
import spec.Specs

public class AnimatedContentTransition private constructor() : (ContentTransitionScope) -> Any {
    override operator fun invoke(p1: ContentTransitionScope): Any {
        val enter = Effects.enter(null, 3)
        val spec = Specs.timed(500, 0, null, 6)
        // UnboxInt.instance turns each boxed value into an Int for the mapper, so a value that is
        // not a Number throws ClassCastException.
        val offset = OffsetMapper(UnboxInt.instance, 1)
        return Transitions.pair(
            enter.combine(
                FocusUtils(
                    EffectData(
                        null,
                        ClickableHelper(offset, spec),
                        null,
                        null,
                        null,
                        61,
                    ),
                ),
            ),
            Effects.exit(Specs.timed(500, 0, null, 6), 2),
        )
    }

    public companion object {
        public val instance: AnimatedContentTransition = AnimatedContentTransition()
    }
}
