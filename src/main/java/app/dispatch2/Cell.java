/*
 * Mutable row and column pair; both start at 0, with no range checks.
 */
package app.dispatch2;

public final class Cell {
    public int row;
    public int column;
}
