/*
 * Wraps a long value with value equality; compareNs orders two raw longs.
 */
package app.util;

public final class DurationNs {
    public final long value;

    public DurationNs(long j) {
        this.value = j;
    }

    /**
     * Returns -1, 0 or 1; for example, compareNs(5, 9) returns -1.
     */
    public static final int compareNs(long j, long j2) {
        if (j == j2) {
            return 0;
        }
        return j < j2 ? -1 : 1;
    }

    @Override
    public final boolean equals(Object obj) {
        return (obj instanceof DurationNs) && this.value == ((DurationNs) obj).value;
    }

    @Override
    public final int hashCode() {
        return Long.hashCode(this.value);
    }

    @Override
    public final String toString() {
        return "DurationNs(value=" + this.value + ")";
    }
}
