/*
 * Holds the mutable state behind an editable text value. Most fields are states created with B_2.r
 * and read or written by casting to p1_2. The edit processor starts on empty text with the empty
 * range L1.m0_2.b, every Boolean state starts false except visibleState, and both selection ranges
 * start at that same empty range. StateCollector reads isFocused to choose its branch.
 */
package app.compose.layout;

import B1.L1_2;
import B1.Y1_2;

import kotlin.jvm.functions.Function1;

public final class TextFieldStateHolder {
    /**
     * Null until a caller sets it; nothing here creates it.
     */
    public Q1.M_2 inputSession;
    /**
     * May hold detached coordinates; read them through getCoordinates, which filters those out.
     */
    public y1.w_2 coordinates;
    public L1.i_2 visualText;
    public L0 delegate;
    public final androidx.compose.runtime.H0_2 recomposeScope;
    public final Y1_2 controller;
    public final v5.f_2 editProcessor;
    public final androidx.compose.runtime.n0_2 focusedState;
    public final androidx.compose.runtime.n0_2 sizeState;
    public final androidx.compose.runtime.n0_2 layoutState;
    public final androidx.compose.runtime.n0_2 interactionState;
    public final androidx.compose.runtime.n0_2 handleState;
    public final androidx.compose.runtime.n0_2 cursorState;
    public final androidx.compose.runtime.n0_2 startHandleState;
    public final androidx.compose.runtime.n0_2 endHandleState;
    /**
     * Starts true, and is a plain field, unlike the Boolean states beside it.
     */
    public boolean editable;
    public final androidx.compose.runtime.n0_2 visibleState;
    public final x0_2 actionRunner;
    public Function1 onValueChange;
    public final B1.q0_2 focusCallback;
    public final L1_2 textCallback;
    public final i1.h_2 selectionPath;
    public long selectionColor;
    public final androidx.compose.runtime.n0_2 primaryRange;
    public final androidx.compose.runtime.n0_2 secondaryRange;

    public TextFieldStateHolder(L0 delegate, androidx.compose.runtime.H0_2 recomposeScope, Y1_2 controller) {
        this.delegate = delegate;
        this.recomposeScope = recomposeScope;
        this.controller = controller;
        v5.f_2 processor = new v5.f_2();
        L1.i_2 emptyText;
        long emptyRange;
        // The processor's b value and c both start from the same empty text, and c takes its range
        // from value.b, so the two agree from the start.
        Q1.B_2 value = new Q1.B_2(emptyText = L1.k_2.a, emptyRange = L1.m0_2.b, null);
        processor.b = value;
        processor.c = new Q1.i_2(emptyText, value.b);
        this.editProcessor = processor;
        Boolean falseValue = Boolean.FALSE;
        this.focusedState = androidx.compose.runtime.B_2.r(falseValue);
        this.sizeState = androidx.compose.runtime.B_2.r(new X1.f_2(0));
        this.layoutState = androidx.compose.runtime.B_2.r(null);
        // Interaction starts at o0_2.None; getInteractionState reads it back.
        this.interactionState = androidx.compose.runtime.B_2.r(o0_2.None);
        this.handleState = androidx.compose.runtime.B_2.r(falseValue);
        this.cursorState = androidx.compose.runtime.B_2.r(falseValue);
        this.startHandleState = androidx.compose.runtime.B_2.r(falseValue);
        this.endHandleState = androidx.compose.runtime.B_2.r(falseValue);
        this.editable = true;
        // The only Boolean state that starts true.
        this.visibleState = androidx.compose.runtime.B_2.r(Boolean.TRUE);
        // The action runner shares the controller passed in.
        this.actionRunner = new x0_2(controller);
        this.onValueChange = B0_2.b;
        // Both callbacks receive this holder itself rather than copies of its fields.
        this.focusCallback = new B1.q0_2(this, 2);
        this.textCallback = new L1_2(this, 3);
        this.selectionPath = i1.U_2.g();
        this.selectionColor = i1.v_2.i;
        // Two separate state objects that start with the same empty range.
        this.primaryRange = androidx.compose.runtime.B_2.r(new L1.m0_2(emptyRange));
        this.secondaryRange = androidx.compose.runtime.B_2.r(new L1.m0_2(emptyRange));
    }

    public final o0_2 getInteractionState() {
        // The cast to p1_2 must hold for every state B_2.r returns; the same holds in the other
        // getters and setters.
        return (o0_2) ((androidx.compose.runtime.p1_2) this.interactionState).getValue();
    }

    public final boolean isFocused() {
        return ((Boolean) ((androidx.compose.runtime.p1_2) this.focusedState).getValue()).booleanValue();
    }

    // Returns the coordinates only while they are still attached.
    public final y1.w_2 getCoordinates() {
        y1.w_2 current = this.coordinates;
        if (current != null && current.f()) {
            return current;
        }
        return null;
    }

    public final r1_2 getLayout() {
        return (r1_2) ((androidx.compose.runtime.p1_2) this.layoutState).getValue();
    }

    /**
     * range is a packed long, wrapped in L1.m0_2 before it is stored.
     */
    public final void setSecondaryRange(long range) {
        L1.m0_2 textRange = new L1.m0_2(range);
        ((androidx.compose.runtime.p1_2) this.secondaryRange).setValue(textRange);
    }

    public final void setPrimaryRange(long range) {
        L1.m0_2 textRange = new L1.m0_2(range);
        ((androidx.compose.runtime.p1_2) this.primaryRange).setValue(textRange);
    }
}
