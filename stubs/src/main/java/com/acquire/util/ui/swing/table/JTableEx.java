// Plain stand-in for the platform class JTableEx, written from this project's calls.
package com.acquire.util.ui.swing.table;

import java.awt.event.MouseEvent;

import javax.swing.JTable;

/** A table whose cell tooltips come from getToolTipValueAt. */
public class JTableEx extends JTable
{
    private static final long serialVersionUID = 1L;

    /** The tooltip of a cell (model row and column), or null. */
    protected String getToolTipValueAt(int p_row, int p_col)
    {
        return null;
    }

    @Override
    public String getToolTipText(MouseEvent p_event)
    {
        int row = rowAtPoint(p_event.getPoint());
        int col = columnAtPoint(p_event.getPoint());
        return row < 0 || col < 0 ? null : getToolTipValueAt(convertRowIndexToModel(row), convertColumnIndexToModel(col));
    }
}
