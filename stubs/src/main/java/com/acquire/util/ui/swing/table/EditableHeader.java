// Plain stand-in for the platform class EditableHeader, written from this project's calls.
package com.acquire.util.ui.swing.table;

import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

/** A table header over the column model (column headers that could hold editors; none here). */
public class EditableHeader extends JTableHeader
{
    private static final long serialVersionUID = 1L;

    public EditableHeader(TableColumnModel p_columnModel, Object p_editors)
    {
        super(p_columnModel);
    }
}
