package com.ai.util.swing;

import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.TableModel;

/**
 * A table showing merged cells: the groups of the {@link CellSpan} of an
 * {@link AttributiveCellTableModel} are painted, hit and edited as one cell.
 */
public class MultiSpanCellTable extends JTable {

    public MultiSpanCellTable(TableModel model) {
        super(model);
        // Spans are looked up by the indexes the table passes, so moving columns would separate a
        // group from its cells.
        getTableHeader().setReorderingAllowed(false);
        setCellSelectionEnabled(true);
        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    }

    @Override
    public void updateUI() {
        super.updateUI();
        // Called by the JTable constructor and on every look and feel change. Installing after
        // super keeps the span painting in both cases.
        setUI(new MultiSpanCellTableUI());
    }

    /**
     * @return the spans of the model, or null if the model has none
     */
    CellSpan getCellSpan() {
        TableModel model = getModel();
        if (model instanceof AttributiveCellTableModel
                && ((AttributiveCellTableModel) model).getCellAttribute() instanceof CellSpan) {
            return (CellSpan) ((AttributiveCellTableModel) model).getCellAttribute();
        }
        return null;
    }

    @Override
    public Rectangle getCellRect(int row, int column, boolean includeSpacing) {
        CellSpan span = getCellSpan();
        // Indexes outside the table, such as -1, get the plain JTable rectangle.
        if (span == null || row < 0 || column < 0 || row >= getRowCount() || column >= getColumnCount()) {
            return super.getCellRect(row, column, includeSpacing);
        }
        int[] anchor = span.getAnchor(row, column);
        int[] size = span.getSpan(row, column);
        Rectangle rect = super.getCellRect(anchor[0], anchor[1], includeSpacing);
        if (size[0] > 1 || size[1] > 1) {
            // Joins the anchor cell with the group's last cell. Anchor (1,2) with span 2 x 3 joins
            // with cell (2,4).
            rect = rect.union(super.getCellRect(anchor[0] + size[0] - 1, anchor[1] + size[1] - 1, includeSpacing));
        }
        return rect;
    }

    @Override
    public int rowAtPoint(Point point) {
        // Both coordinates come from the anchor, so a click anywhere in a group selects and edits
        // the anchor cell.
        return cellAtPoint(point)[0];
    }

    @Override
    public int columnAtPoint(Point point) {
        return cellAtPoint(point)[1];
    }

    /** {row, column} of the cell at the point, the anchor of its span when it is combined */
    private int[] cellAtPoint(Point point) {
        int row = super.rowAtPoint(point);
        int column = super.columnAtPoint(point);
        CellSpan span = getCellSpan();
        // A point outside the table keeps JTable's -1.
        return (span == null || row < 0 || column < 0) ? new int[] {row, column} : span.getAnchor(row, column);
    }

    @Override
    public void valueChanged(ListSelectionEvent event) {
        super.valueChanged(event);
        // The default repaints only the changed range, which can cut through a group; the whole
        // table is repainted instead.
        repaint();
    }

    @Override
    public void columnSelectionChanged(ListSelectionEvent event) {
        super.columnSelectionChanged(event);
        repaint();
    }
}
