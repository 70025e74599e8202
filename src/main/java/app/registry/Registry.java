/*
 * Holds a shared EmptyHolder and a volatile Listener array that is empty, not null, from class
 * load on.
 */
package app.registry;

import java.util.ArrayList;

public abstract class Registry {
    public static final EmptyHolder emptyHolder = new EmptyHolder();
    /**
     * volatile covers the array reference only: readers see a newly assigned array, but not
     * element writes into the current one.
     */
    public static volatile Listener[] listeners;

    static {
        new ArrayList<>();
        listeners = new Listener[0];
    }
}
