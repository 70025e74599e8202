/*
 * The three mouse buttons, which also serve as a selection handle's anchor.
 */
package app.flow2;

public enum MouseButton {
    Left,
    Middle,
    Right
}
