/*
 * Has no members; its static block creates a ThreadLocal once, at class load.
 */
package app.dispatch2;

public final class ThreadLocalHolder {

    static {
        new ThreadLocal<>();
    }
}
