package com.ai.util.swing;

/**
 * Attributes of the cells of an {@link AttributiveCellTableModel}, kept in
 * step with its size.
 */
public interface CellAttribute {

    /**
     * Resizes the attributes to the given table size; cells keep their
     * attributes where they still fit, new cells have none.
     */
    void setSize(int rows, int columns);
}
