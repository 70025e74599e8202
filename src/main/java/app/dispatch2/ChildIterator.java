/*
 * Iterator over the items of the owner's p0.a0_2 collection that holds the last returned position,
 * starting at -1. hasNext compares index + 1 with f(), and next reads position index + 1 through
 * g. remove clears that item's b, marks its slot with the p0.v_2.c sentinel and sets the
 * collection's a flag.
 */
package app.dispatch2;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class ChildIterator implements Iterator, Jc.a_2 {
    public boolean canRemove;
    public final T_2 owner;
    public int index;

    public ChildIterator(T_2 owner) {
        this.owner = owner;
        this.index = -1;
    }

    @Override
    public final boolean hasNext() {
        return this.index + 1 < this.owner.i.f();
    }

    @Override
    public final Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // Allows one remove per next; remove resets the flag, so two removes in a row throw.
        this.canRemove = true;
        int next = this.index + 1;
        this.index = next;
        return (O_2) this.owner.i.g(next);
    }

    @Override
    public final void remove() {
        if (!this.canRemove) {
            throw new IllegalStateException("You must call next() before you can remove an element");
        }
        p0.a0_2 items = this.owner.i;
        ((O_2) items.g(this.index)).b = null;
        int position = this.index;
        Object[] values = items.c;
        Object current = values[position];
        Object deleted = p0.v_2.c;
        // Mark the slot as deleted; the collection compacts it later.
        if (current != deleted) {
            values[position] = deleted;
            items.a = true;
        }
        // Stepping back makes the next call to next() read the same position again: after a remove
        // at index 2, index becomes 1 and next() reads position 2.
        this.index--;
        this.canRemove = false;
    }
}
