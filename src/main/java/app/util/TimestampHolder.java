/*
 * Immutable holder for a single long value.
 */
package app.util;

public final class TimestampHolder {
    public final long value;

    public TimestampHolder(long j) {
        this.value = j;
    }
}
