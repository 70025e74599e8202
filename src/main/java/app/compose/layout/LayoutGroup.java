/*
 * Holds annotated text and renders one interactive piece per annotated range. The constructor
 * builds styledText by applying each range's base style over its span. renderSelection walks
 * styledText's ranges, reads the stored layout to build a highlight path, attaches a click handler
 * and three interaction states, and passes the current flags and styles to renderHighlights, which
 * keeps an effect built from them. Both render methods take a composer and a change mask and store
 * a restart callback that repeats the call with the same arguments.
 */
package app.compose.layout;

import B1.c2_2;

import androidx.compose.runtime.snapshots.SnapshotStateList;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class LayoutGroup {

    public final L1.i_2 text;

    public final androidx.compose.runtime.n0_2 layoutState;

    /**
     * Not final: it starts as the constructor's restyled copy of text.
     */
    public L1.i_2 styledText;

    public final SnapshotStateList handlers;

    public LayoutGroup(L1.i_2 annotatedText) {
        this.text = annotatedText;
        this.layoutState = androidx.compose.runtime.B_2.r(null);
        L1.f_2 builder = new L1.f_2(annotatedText);
        List ranges = annotatedText.a(annotatedText.b.length());
        int size = ranges.size();
        for (int i = 0; i < size; i++) {
            L1.g_2 range = (L1.g_2) ranges.get(i);
            L1.l0_2 styles = ((L1.p_2) range.a).a();
            // Ranges whose styles, or whose base style a, are null add nothing to the builder.
            if (styles != null) {
                L1.d0_2 style = styles.a;
                if (style != null) {
                    builder.a(style, range.b, range.c);
                }
            }
        }
        this.styledText = builder.h();
        this.handlers = new SnapshotStateList<>();
    }

    public final void renderHighlights(Object[] keys, Function1 function1, androidx.compose.runtime.m composer, int changed) {
        androidx.compose.runtime.r_2 impl = (androidx.compose.runtime.r_2) composer;
        impl.e0(-2083052099);
        // Dirty bits: 32 or 16 record whether impl.h reports function1 changed, 256 or 128 do the
        // same for this, and 4 marks any changed key. The function1 check runs only when changed
        // has no bits in 48, and the this check only when it has none in 384.
        int dirty = (changed & 48) == 0 ? (impl.h(function1) ? 32 : 16) | changed : changed;
        if ((changed & 384) == 0) {
            dirty |= impl.h(this) ? 256 : 128;
        }
        impl.a0(-416717687, keys.length);
        for (Object key : keys) {
            dirty |= impl.h(key) ? 4 : 0;
        }
        impl.q(false);
        // With no key bit set, 2 is added. For example, changed = 0 with function1 and this both
        // unchanged gives 16 + 128 + 2 = 146, which passes the skip test below when impl.F() is
        // true.
        if ((dirty & 14) == 0) {
            dirty |= 2;
        }
        // Mask 147 also includes the lowest bit (value 1), so a changed value with that bit set
        // never skips.
        if ((dirty & 147) == 146 && impl.F()) {
            impl.W();
        } else {
            A1.t_2 spread = new A1.t_2(2);
            ArrayList collected = (ArrayList) spread.b;
            spread.c(function1);
            spread.d(keys);
            Object[] array = collected.toArray(new Object[collected.size()]);
            // The effect is rebuilt when impl.h(this) is true, when function1 was flagged changed
            // (32 within mask 112), or on first use, when impl.Q() returns the l.b sentinel.
            boolean invalid = impl.h(this) | ((dirty & 112) == 32);
            Object effect = impl.Q();
            if (invalid || effect == androidx.compose.runtime.l.b) {
                effect = new w1_2(0, this, function1);
                impl.n0(effect);
            }
            androidx.compose.runtime.T_2.d(array, (Function1) effect, impl);
        }
        // The callback stored in scope.d reruns this method with the same keys, function and mask.
        androidx.compose.runtime.H0_2 scope = impl.u();
        if (scope != null) {
            scope.d = new x1_2(this, keys, function1, changed);
        }
    }

    public final void renderSelection(androidx.compose.runtime.m composer, int changed) {
        androidx.compose.runtime.r_2 impl = (androidx.compose.runtime.r_2) composer;
        impl.e0(1154651354);
        // Only this is checked: 4 when impl.h(this) is true, else 2. With changed = 0 and 2 set,
        // (dirty & 3) == 2, so the body is skipped when impl.F() is true.
        int dirty = changed | (impl.h(this) ? 4 : 2);
        if ((dirty & 3) != 2 || !impl.F()) {
            c2_2 clipboard = (c2_2) impl.j(B1.q1_2.r);
            L1.i_2 current = this.styledText;
            List ranges = current.a(current.b.length());
            int size = ranges.size();
            for (int i = 0; i < size; i++) {
                L1.g_2 range = (L1.g_2) ranges.get(i);
                i1.j_2 highlightPath;
                L1.k0_2 layout;
                // A path is built only when A1.G0_2 returns true and the layout state already
                // holds a layout; otherwise the range gets no clip shape.
                if ((Boolean) new A1.G0_2(this, 3).invoke()
                        && (layout = (L1.k0_2) ((androidx.compose.runtime.p1_2) this.layoutState).getValue()) != null) {
                    int start = range.b;
                    int end = range.c;
                    highlightPath = layout.j(start, end);
                    h1.c_2 startBox = layout.b(start);
                    h1.c_2 endBox = layout.b(end - 1);
                    // Move the path so that it starts at the left edge of its first box.
                    highlightPath.i(V.s_2.I(layout.e(start) == layout.e(end) ? Math.min(endBox.a, startBox.a) : 0.0F, startBox.b) ^ 0x8000000080000000L);
                } else {
                    highlightPath = null;
                }
                y1_2 shape = highlightPath != null ? new y1_2(highlightPath) : null;
                b1.s_2 modifier = b1.p_2.a;
                if (shape != null) {
                    b1.s_2 clipped = W.j_2.O(modifier, shape);
                    if (clipped != null) {
                        modifier = clipped;
                    }
                }
                Object remembered = impl.Q();
                H8.b_2 empty = androidx.compose.runtime.l.b;
                if (remembered == empty) {
                    remembered = t0.u_2.r(impl);
                }
                x0.k_2 interactionSource = (x0.k_2) remembered;
                int start = range.b;
                Object item = range.a;
                int end = range.c;
                b1.s_2 withHover = androidx.compose.foundation.a_2.h(modifier.i(new MarkerNode(new s1_2(this, start, end))), interactionSource);
                u1.o_2.a.getClass();
                b1.s_2 withIcon = u1.q_2.e(withHover, u1.q_2.b);
                // The click handler t1_2 is rebuilt only when this, the range or the clipboard
                // value changes, or on first use.
                boolean clickChanged = impl.h(this) | impl.f(range) | impl.h(clipboard);
                Object onClick = impl.Q();
                if (clickChanged || onClick == empty) {
                    onClick = new t1_2(this, range, clipboard, 0);
                    impl.n0(onClick);
                }
                y0.u_2.a(androidx.compose.foundation.a_2.g(withIcon, interactionSource, (Function0) onClick), impl, 0);
                // focusedState starts false, and x0.i_2 receives both it and the interaction
                // source.
                Object focusedHolder = impl.Q();
                if (focusedHolder == empty) {
                    focusedHolder = androidx.compose.runtime.B_2.r(Boolean.FALSE);
                    impl.n0(focusedHolder);
                }
                androidx.compose.runtime.n0_2 focusedState = (androidx.compose.runtime.n0_2) focusedHolder;
                Object focusEffect = impl.Q();
                if (focusEffect == empty) {
                    focusEffect = new x0.i_2(interactionSource, focusedState, null);
                    impl.n0(focusEffect);
                }
                androidx.compose.runtime.T_2.e(impl, interactionSource, (Function2) focusEffect);
                androidx.compose.runtime.n0_2 hoveredState = n3.q_2.s(interactionSource, impl, 6);
                androidx.compose.runtime.n0_2 pressedState = l9.r_2.h(interactionSource, impl, 6);
                Boolean focused = (Boolean) focusedState.getValue();
                focused.getClass();
                Boolean hovered = (Boolean) hoveredState.getValue();
                hovered.getClass();
                Boolean pressed = (Boolean) pressedState.getValue();
                pressed.getClass();
                L1.p_2 link = (L1.p_2) item;
                L1.l0_2 styles = link.a();
                L1.d0_2 style = styles != null ? styles.a : null;
                L1.l0_2 focusedStyles = link.a();
                L1.d0_2 focusedStyle = focusedStyles != null ? focusedStyles.b : null;
                L1.l0_2 hoveredStyles = link.a();
                L1.d0_2 hoveredStyle = hoveredStyles != null ? hoveredStyles.c : null;
                L1.l0_2 pressedStyles = link.a();
                // Order: the three interaction booleans, then the range's styles a, b, c and d.
                // renderHighlights adds 4 to its mask when impl.h reports any of them changed.
                Object[] keys = {focused, hovered, pressed, style, focusedStyle, hoveredStyle, pressedStyles != null ? pressedStyles.d : null};
                boolean styleChanged = impl.h(this) | impl.f(range) | impl.f(hoveredState) | impl.f(focusedState) | impl.f(pressedState);
                Object onStyle = impl.Q();
                if (styleChanged || onStyle == empty) {
                    onStyle = new u1_2(this, range, hoveredState, focusedState, pressedState);
                    impl.n0(onStyle);
                }
                // (dirty << 6) & 896 moves this's bits into renderHighlights's 384 slot: 4 becomes
                // 256 and 2 becomes 128, so that call skips its own impl.h(this) check.
                renderHighlights(keys, (Function1) onStyle, impl, (dirty << 6) & 896);
            }
        } else {
            impl.W();
        }
        androidx.compose.runtime.H0_2 scope = impl.u();
        if (scope != null) {
            // On restart this method reruns with the original changed mask.
            scope.d = new B1.g1_2(changed, 1, this);
        }
    }
}
