/*
 * Plain mutable record of four flags and three ints, each starting at false or 0 unless its
 * creator sets it.
 */
package app.dispatch2;

public final class SnapState {
    public boolean isDirty;
    public boolean enabled;
    public int mode;
    public boolean inclusive;
    public boolean retained;
    public int offset;
    public int limit;
}
