/*
 * Implements Yc.a_2 without adding any members of its own.
 */
package app.diagnostics;

public final class NoOpListener implements Yc.a_2 {
}
