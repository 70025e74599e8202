/*
 * Single-method contract that maps an offset at a selection boundary to a long.
 */
package app.flow2;

public interface OffsetMapper {
    long mapBoundaryOffset(SelectionPointInfo boundary, int offset);
}
