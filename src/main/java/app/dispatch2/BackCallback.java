/*
 * Back-press callback that passes false to its superclass and forwards each handleOnBackPressed to
 * its owner's n().
 */
package app.dispatch2;

public final class BackCallback extends e.w_2 {
    public final E_2 owner;

    public BackCallback(E_2 owner) {
        super(false);
        this.owner = owner;
    }

    @Override
    public final void handleOnBackPressed() {
        this.owner.n();
    }
}
