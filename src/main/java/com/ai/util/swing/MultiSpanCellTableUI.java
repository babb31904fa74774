/*
 * Replaces the table's cell painting so each merged group is drawn once across its whole area.
 * paint turns the clip into a row range, collects the distinct anchors of every cell in those
 * rows, and paints each anchor with paintCell. paintCell relies on MultiSpanCellTable.getCellRect
 * returning the union of the group's cells.
 */
package com.ai.util.swing;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicTableUI;

/**
 * Paints a {@link MultiSpanCellTable}: each group of merged cells once, over
 * the area of all its cells.
 */
public class MultiSpanCellTableUI extends BasicTableUI {

    @Override
    public void paint(Graphics g, JComponent c) {
        MultiSpanCellTable t = (MultiSpanCellTable) c;
        if (t.getRowCount() == 0 || t.getColumnCount() == 0) {
            return;
        }
        Rectangle clip = g.getClipBounds();
        int firstRow = Math.max(0, rowAt(t, clip.y));
        int lastRow = rowAt(t, clip.y + clip.height - 1);
        // rowAt gives -1 when the clip reaches below the last row; painting then goes down to the
        // last row.
        lastRow = lastRow < 0 ? t.getRowCount() - 1 : lastRow;
        CellSpan span = t.getCellSpan();

        // the anchors of all groups touching the clip, each once
        Set<Point> anchors = new LinkedHashSet<Point>();
        for (int row = firstRow; row <= lastRow; row++) {
            for (int column = 0; column < t.getColumnCount(); column++) {
                int[] a = span == null ? new int[] { row, column } : span.getAnchor(row, column);
                // The Point holds (column, row) as x and y. The set drops repeats coming from
                // cells of the same group, and a group starting above the clip still gets painted
                // through its anchor.
                anchors.add(new Point(a[1], a[0]));
            }
        }
        for (Point a : anchors) {
            paintCell(g, t, a.y, a.x);
        }
        // Detaches the renderer components that rendererPane.paintComponent added while painting.
        rendererPane.removeAll();
    }

    private static int rowAt(MultiSpanCellTable t, int y) {
        // the row under y, ignoring spans
        int height = 0;
        // Sums row heights from the top: with 16-pixel rows, y = 40 passes 16 and 32 and falls
        // under 48, giving row 2; a y below the last row gives -1.
        for (int row = 0; row < t.getRowCount(); row++) {
            height += t.getRowHeight(row);
            if (y < height) {
                return row;
            }
        }
        return -1;
    }

    private void paintCell(Graphics g, MultiSpanCellTable t, int row, int column) {
        Rectangle area = t.getCellRect(row, column, true);
        g.setColor(t.getGridColor());
        if (t.getShowHorizontalLines()) {
            g.drawLine(area.x, area.y + area.height - 1, area.x + area.width - 1, area.y + area.height - 1);
        }
        if (t.getShowVerticalLines()) {
            g.drawLine(area.x + area.width - 1, area.y, area.x + area.width - 1, area.y + area.height - 1);
        }
        Rectangle cell = t.getCellRect(row, column, false);
        // The editor is matched against the anchor, where MultiSpanCellTable's rowAtPoint and
        // columnAtPoint send clicks, and it is stretched over the whole group.
        if (t.isEditing() && t.getEditingRow() == row && t.getEditingColumn() == column) {
            Component editor = t.getEditorComponent();
            editor.setBounds(cell);
            editor.validate();
        } else {
            Component renderer = t.prepareRenderer(t.getCellRenderer(row, column), row, column);
            rendererPane.paintComponent(g, renderer, t, cell.x, cell.y, cell.width, cell.height, true);
        }
    }
}
