/*
 * Contract with release and isActive, both of which return booleans.
 */
package app.util;

public interface Releasable {
    public boolean release();
    public boolean isActive();
}
