/*
 * Wraps a long value with value equality; describe formats a raw long the same way that toString
 * does.
 */
package app.util;

public final class TimestampNs {
    public final long value;

    /**
     * Static, so a caller holding only the raw long can format it without wrapping it in a
     * TimestampNs.
     */
    public static String describe(long j) {
        return "TimestampNs(value=" + j + ")";
    }

    public TimestampNs(long j) {
        this.value = j;
    }

    @Override
    public final boolean equals(Object obj) {
        return (obj instanceof TimestampNs) && this.value == ((TimestampNs) obj).value;
    }

    @Override
    public final int hashCode() {
        return Long.hashCode(this.value);
    }

    @Override
    public final String toString() {
        return describe(this.value);
    }
}
