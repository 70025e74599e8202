/*
 * Three-way result from comparing a selection's start and end offsets.
 */
package app.flow2;

public enum Crossing {
    CROSSED,
    NOT_CROSSED,
    COLLAPSED
}
