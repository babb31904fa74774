package com.ai.util.swing;

/**
 * Cells of a table merged into rectangular groups. A group is shown by its
 * anchor, its top left cell.
 */
public interface CellSpan {

    /**
     * Merges the cells at the given rows and columns into one group. Indexes out
     * of range and cells already in a group leave the table unchanged.
     */
    void combine(int[] rows, int[] columns);

    /**
     * @return {row, column} of the anchor of the group holding the cell
     */
    int[] getAnchor(int row, int column);

    /**
     * @return {rows, columns}, the size of the group holding the cell
     */
    int[] getSpan(int row, int column);
}
