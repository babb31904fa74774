/*
 * Keeps a DefaultCellAttribute sized to the table. Every structural change goes to
 * DefaultTableModel first and then to resizeAttribute, which creates the attributes on first use
 * and otherwise resizes them in place, so spans that still fit survive.
 */
package com.ai.util.swing;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/**
 * A table model whose cells carry attributes, here the cell spans.
 */
public class AttributiveCellTableModel extends DefaultTableModel {

    // set from setDataVector, which the super constructor calls
    private DefaultCellAttribute m_cellAttribute;

    /**
     * The field has no initializer, so the attributes built by setDataVector during super() are
     * not overwritten when this class's own field initialization runs afterwards.
     */
    public AttributiveCellTableModel(int numRows, int numColumns) {
        super(numRows, numColumns);
    }

    /**
     * @return the cell attributes, which also implement {@link CellSpan}
     */
    public CellAttribute getCellAttribute() {
        return m_cellAttribute;
    }

    private void resizeAttribute() {
        if (m_cellAttribute == null) {
            m_cellAttribute = new DefaultCellAttribute(getRowCount(), getColumnCount());
        } else {
            m_cellAttribute.setSize(getRowCount(), getColumnCount());
        }
    }

    @Override
    public void setDataVector(Vector dataVector, Vector columnIdentifiers) {
        // Dropped first so that a new data vector starts with fresh attributes and no spans,
        // rather than resizing the old ones.
        m_cellAttribute = null;
        super.setDataVector(dataVector, columnIdentifiers);
        resizeAttribute();
    }

    @Override
    public void setNumRows(int rowCount) {
        super.setNumRows(rowCount);
        resizeAttribute();
    }

    @Override
    public void insertRow(int row, Vector rowData) {
        // setSize keeps groups by position, so inserting or removing a row above a group leaves
        // the group at the same row numbers.
        super.insertRow(row, rowData);
        resizeAttribute();
    }

    @Override
    public void removeRow(int row) {
        super.removeRow(row);
        resizeAttribute();
    }

    @Override
    public void addColumn(Object columnName, Vector columnData) {
        super.addColumn(columnName, columnData);
        resizeAttribute();
    }
}
