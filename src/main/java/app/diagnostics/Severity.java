/*
 * Three severity levels; ordinal() follows the order WARNING, ERROR, HIDDEN.
 */
package app.diagnostics;

public enum Severity {
    WARNING,
    ERROR,
    HIDDEN
}
