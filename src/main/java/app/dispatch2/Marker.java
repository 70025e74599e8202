/*
 * Holds one mutable enabled flag, false until set.
 */
package app.dispatch2;

public final class Marker {
    public boolean enabled;
}
