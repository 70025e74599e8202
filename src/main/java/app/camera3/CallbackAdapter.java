/*
 * One two-slot callback serving three roles, each casting the pair differently: as listener it
 * gives the first object to the second action, as action it forwards a pending entry's fields and
 * a sink to the target, and as supplier it queries a store. The pair must match the role that is
 * called, or the casts fail.
 */
package app.camera3;

import L3.Sink;
import L3.Handler;
import L3.Target;

import M.G0_2;
import M.L0;

import S.Action;
import S.Action2;

import Z6.k_2;

import f7.j_2;

public final class CallbackAdapter implements q3.Listener, Action, h7.Supplier {

    public final Object first;
    public final Object second;

    public CallbackAdapter(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public void a(Action2 action2) {
        G0_2 source = (G0_2) this.first;
        Action action = (Action) this.second;
        action.a(source);
    }

    @Override
    public void accept(Object target) {
        B.Pending pending = (B.Pending) this.first;
        Sink sink = (Sink) this.second;
        ((Target) target).f(pending.a_3, (Handler) pending.b, sink);
    }

    @Override
    public Object execute() {
        j_2 source = (j_2) this.first;
        k_2 key = (k_2) this.second;
        g7.k_2 store = (g7.k_2) source.c;
        return (Iterable) store.i(new L0(7, store, key));
    }
}
