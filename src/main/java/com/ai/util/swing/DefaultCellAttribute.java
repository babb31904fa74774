/*
 * Stores merged cell groups as two grids: every cell points to its group's anchor, and each anchor
 * records the group's height and width. combine writes a new group only when its whole bounding
 * box is in range and unmerged. getAnchor and getSpan read through the anchor, and setSize
 * rebuilds both grids for a new table size.
 */
package com.ai.util.swing;

/**
 * Cell attributes holding the cell spans: for each cell the anchor of its
 * group, and for each anchor the size of its group.
 */
public class DefaultCellAttribute implements CellAttribute, CellSpan {
    // anchor[r][c] = {anchor row, anchor column}; size[r][c] = {rows, columns} for anchors
    private int[][][] m_anchor = new int[0][0][];
    private int[][][] m_size = new int[0][0][];

    public DefaultCellAttribute(int rows, int columns) {
        setSize(rows, columns);
    }

    public void setSize(int rows, int columns) {
        int[][][] anchor = new int[rows][columns][];
        int[][][] size = new int[rows][columns][];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                anchor[r][c] = new int[] { r, c };
                size[r][c] = new int[] { 1, 1 };
            }
        }
        // keep the groups that still fit
        for (int r = 0; r < Math.min(rows, m_anchor.length); r++) {
            for (int c = 0; c < Math.min(columns, m_anchor[r].length); c++) {
                int[] a = m_anchor[r][c];
                int[] s = m_size[a[0]][a[1]];
                // A group is kept or dropped whole, since the test depends only on its anchor and
                // size. For example, anchor (1,1) with size 2 by 2 survives a resize to 3 by 3
                // (1+2 <= 3) but not one to 3 by 2, where its cells become singletons again.
                if (a[0] + s[0] <= rows && a[1] + s[1] <= columns) {
                    anchor[r][c] = a;
                    size[r][c] = m_size[r][c];
                }
            }
        }
        m_anchor = anchor;
        m_size = size;
    }

    public void combine(int[] rows, int[] columns) {
        if (rows.length == 0 || columns.length == 0) {
            return;
        }
        // The group is the bounding box of the given indexes, so rows {3, 1} with columns {0, 2}
        // merge rows 1 to 3 and columns 0 to 2, including the unlisted row 2.
        int top = min(rows), bottom = max(rows), left = min(columns), right = max(columns);
        if (top < 0 || left < 0 || bottom >= m_anchor.length || right >= m_anchor[0].length
                || (top == bottom && left == right)) {
            return;
        }
        // Checked in a separate pass before any write, so a box overlapping an existing group
        // leaves the grids untouched instead of half merged; getSpan reports a member's group size
        // through its anchor.
        for (int r = top; r <= bottom; r++) {
            for (int c = left; c <= right; c++) {
                int[] s = getSpan(r, c);
                if (s[0] != 1 || s[1] != 1) {
                    return;
                }
            }
        }
        for (int r = top; r <= bottom; r++) {
            for (int c = left; c <= right; c++) {
                m_anchor[r][c] = new int[] { top, left };
            }
        }
        m_size[top][left] = new int[] { bottom - top + 1, right - left + 1 };
    }

    public int[] getAnchor(int row, int column) {
        if (row < 0 || column < 0 || row >= m_anchor.length || column >= m_anchor[row].length) {
            return new int[] { row, column };
        }
        return m_anchor[row][column];
    }

    public int[] getSpan(int row, int column) {
        int[] a = getAnchor(row, column);
        if (a[0] < 0 || a[1] < 0 || a[0] >= m_size.length || a[1] >= m_size[a[0]].length) {
            return new int[] { 1, 1 };
        }
        return m_size[a[0]][a[1]];
    }

    private static int min(int[] values) {
        // Callers pass non-empty arrays; combine checks both lengths before calling.
        int m = values[0];
        for (int v : values) {
            m = Math.min(m, v);
        }
        return m;
    }

    private static int max(int[] values) {
        int m = values[0];
        for (int v : values) {
            m = Math.max(m, v);
        }
        return m;
    }
}
