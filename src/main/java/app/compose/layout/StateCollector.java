/*
 * Flow collector that reacts to Boolean values for one text holder. A true value while the holder
 * reports focus hands the input service, the holder, the current text value, the options and the
 * state's b mapping to w0.n; any other case calls w0.j(holder).
 */
package app.compose.layout;

import kotlin.Unit;

import kotlinx.coroutines.flow.FlowCollector;

public final class StateCollector implements FlowCollector {

    public final TextFieldStateHolder holder;

    public final Q1.C_2 inputService;

    public final I0.Z_2 textState;

    public final Q1.m imeOptions;

    public StateCollector(TextFieldStateHolder textFieldStateHolder, Q1.C_2 inputService, I0.Z_2 textState, Q1.m imeOptions) {
        this.holder = textFieldStateHolder;
        this.inputService = inputService;
        this.textState = textState;
        this.imeOptions = imeOptions;
    }

    @Override
    public final Object emit(Object obj, yc.a_2 continuation) {
        // A false value and an unfocused holder both take the w0.j branch; a null value throws
        // when unboxed.
        if (((Boolean) obj).booleanValue() && this.holder.isFocused()) {
            I0.Z_2 state = this.textState;
            Q1.B_2 currentValue = state.l();
            Q1.m options = this.imeOptions;
            Q1.t_2 mapping = state.b;
            w0.n(this.inputService, this.holder, currentValue, options, mapping);
        } else {
            w0.j(this.holder);
        }
        // Returns Unit.a directly, so emit completes without suspending.
        return Unit.a;
    }
}
