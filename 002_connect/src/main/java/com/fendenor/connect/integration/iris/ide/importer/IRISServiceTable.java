/*
 * Shows a selectable table of OData entity sets in which the user ticks which sets to import and,
 * for each set, which IRIS actions to include. Rows are passed in through setEntitySetList, which
 * replaces the model's rows, fires a structure change and then reapplies the header and column
 * widths. getEntitySetDetailForImport reads back the ticked rows, in model order, each with a copy
 * of its chosen actions. The inner model builds its columns once: a "Required" checkbox, the
 * entity set name, then one checkbox per IRISAction, each resolved back to its action by column
 * name.
 */
package com.fendenor.connect.integration.iris.ide.importer;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.IGenericDialogSpec;
import com.acquire.intelligentforms.ide.dialogs.GenericDialog;
import com.acquire.intelligentforms.ide.dialogs.IDisplayObject;
import com.acquire.intelligentforms.ide.util.QFTestUtility;
import com.acquire.util.ui.swing.table.EditableHeader;
import com.acquire.util.ui.swing.table.JTableEx;
import com.fendenor.connect.integration.iris.rules.InvokeIRISRule;
import com.fendenor.connect.integration.iris.rules.InvokeIRISRule.IRISAction;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ToolTipManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.odata4j.edm.EdmEntitySet;

public class IRISServiceTable extends JTableEx implements IDisplayObject
{

  private static final long serialVersionUID = 1L;

  /**
   * The only data holder for the table; the cell renderer casts getModel() back to this type to
   * reach its rows.
   */
  private IRISSelectionModel m_model = new IRISSelectionModel();

  public IRISServiceTable()
  {

    super();

    this.setModel(this.m_model);
    QFTestUtility.setQFTestName(this, "IRISActionTable");
    this.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    this.setCellSelectionEnabled(false);
    this.setColumnSelectionAllowed(false);
    this.setRowSelectionAllowed(true);
    this.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
    this.setAutoCreateRowSorter(true);
    // The viewport is 480 px wide and tall enough for eight rows, using the row height at
    // construction time.
    this.setPreferredScrollableViewportSize(new Dimension(480, this.getRowHeight() * 8));
    this.setDefaultRenderer(String.class, new DefaultTableCellRenderer()
    {
      @Override
      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
      {
        Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (!isSelected)
        {
          // The renderer receives a view row index, so it must convert it to a model index; with
          // the auto row sorter, indexing m_rows directly would colour sorted rows by the wrong
          // entity set. A row counts as atypical when it allows as many actions as IRISAction has
          // values, the same test EntitySetRow uses to preselect only LIST.
          boolean atypicalEntitySet = ((IRISSelectionModel) getModel()).m_rows.get(table.convertRowIndexToModel(row)).m_allowedActions.size() == IRISAction.values().length;
          // The default renderer reuses one component for every cell, so the background is set on
          // both branches; selected rows keep the selection colour set by super.
          c.setBackground(atypicalEntitySet ? Color.pink : Color.white);
        }
        return c;
      }
    });

  }

  /**
   * Each model width follows one convention: a negative value pins the column to its absolute
   * value as both minimum and maximum, a positive value sets the preferred width, and zero leaves
   * the default. With the model's values, checkbox columns prefer 10 px and the name column 200
   * px.
   */
  public void initColumnWidths()
  {

    // Runs after fireTableStructureChanged, which can rebuild the columns, so widths are reapplied
    // each time the row list changes.
    this.setTableHeader(new EditableHeader(this.columnModel, null));

    TableColumnModel tableColumnModel = this.getColumnModel();
    for (int i = 0; i < this.m_model.m_columnWidths.length; i++)
    {
      // Skips width entries that have no matching column in the current column model.
      if (i < tableColumnModel.getColumnCount())
      {
        TableColumn column = tableColumnModel.getColumn(i);
        if (column != null)
        {
          int widthval = this.m_model.m_columnWidths[i];
          if (widthval < 0)
          {
            column.setMinWidth((-widthval));
            column.setMaxWidth((-widthval));
          }
          else
          {
            if (widthval != 0)
            {
              column.setPreferredWidth(widthval);
            }
          }
        }
      }
    }
  }

  @Override
  public void initialiseDialog(JFrame p_parentFrame, ContextObject p_context)
  {

    ToolTipManager.sharedInstance().registerComponent(this);
  }

  @Override
  public Object getValue()
  {

    // Gives no value through the dialog interface; callers read the result through
    // getEntitySetDetailForImport instead.
    return null;
  }

  @Override
  public void setValue(Object p_value)
  {

    return;
  }

  @Override
  public void removeAllListeners()
  {

    GenericDialog.removeTableListSelectionListeners(this);
  }

  @Override
  public boolean validateValue(IGenericDialogSpec p_genericDialogSpec, String p_attrName) throws Exception
  {

    return true;
  }

  @Override
  protected String getToolTipValueAt(int p_row, int p_col)
  {

    return this.m_model.getTooltipAt(p_row, p_col);
  }

  @Override
  public Point getToolTipLocation(MouseEvent p_mouseEvent)
  {

    // Returning null leaves tooltip placement to Swing's default position.
    return null;
  }

  @Override
  public void setRowHeight(int p_rowHeight)
  {

    // Adds 2 px to every requested height, so a value read with getRowHeight and passed back grows
    // by 2 on each round trip.
    super.setRowHeight(p_rowHeight + 2);
  }

  public void setEntitySetList(List<IRISServiceTable.EntitySetRow> p_rows)
  {

    this.m_model.setRowList(p_rows);
    this.initColumnWidths();
  }

  /**
   * Sets the Required flag of every row to p_select through the model.
   */
  public void setSelectionForAll(boolean p_select, boolean p_prevOnly)
  {

    this.m_model.setSelectionForAll(p_select, p_prevOnly);
  }

  @SuppressWarnings("unchecked")
  public Map<EdmEntitySet, List<IRISAction>> getEntitySetDetailForImport()
  {
    return this.m_model.getEntitySetDetailForImport();
  }

  /**
   * One entity set with its allowed actions and the user's current choices; m_selected starts
   * true, so every row begins as required.
   */
  public static class EntitySetRow
  {
    boolean m_selected = true;

    EdmEntitySet m_entitySet;

    String m_name;

    List<IRISAction> m_allowedActions;

    List<IRISAction> m_selectedActions;

    /**
     * m_selectedActions is always a new list, so toggling a checkbox never changes the caller's
     * allowed-actions list.
     */
    public EntitySetRow(EdmEntitySet p_entitySet, List<IRISAction> p_actions)
    {
      m_entitySet = p_entitySet;
      m_name = p_entitySet.getName();
      m_allowedActions = p_actions;

      if (m_allowedActions.size() == IRISAction.values().length)
      {
        // only list access pre-selected when every action is allowed
        m_selectedActions = new ArrayList<InvokeIRISRule.IRISAction>();
        m_selectedActions.add(IRISAction.LIST);
      }
      else
      {
        // all allowed actions pre-selected otherwise
        m_selectedActions = new ArrayList<InvokeIRISRule.IRISAction>(p_actions);
      }
    }

  }

  @SuppressWarnings("unchecked")
  private class IRISSelectionModel extends AbstractTableModel
  {
    private static final long serialVersionUID = 1L;

    /**
     * Maps each action's resource name, which is also its column name, back to the action; this
     * lets a column index resolve to an action.
     */
    private Map<String, IRISAction> m_irisActionByName = new HashMap<String, IRISAction>();

    private String[] m_columnNames = null;

    private Class<?>[] m_columnTypes = null;

    public int[] m_columnWidths = null;

    private List<IRISServiceTable.EntitySetRow> m_rows = new ArrayList<IRISServiceTable.EntitySetRow>();

    /**
     * The columns run 0 = Required, 1 = Entity Set, then one per action in enum order. The name,
     * type and width arrays stay index-aligned.
     */
    public IRISSelectionModel()
    {

      // Add columns according to IRIS actions
      List<String> names = new ArrayList<String>();
      List<Class<?>> types = new ArrayList<Class<?>>();
      List<Integer> widths = new ArrayList<Integer>();

      names.add("Required");
      types.add(Boolean.class);
      widths.add(10);
      names.add("Entity Set");
      types.add(String.class);
      widths.add(200);

      IRISAction[] actions = IRISAction.values();
      for (int i = 0; i < actions.length; i++)
      {
        names.add(actions[i].getResourceName());
        types.add(Boolean.class);
        widths.add(10);
        m_irisActionByName.put(actions[i].getResourceName(), actions[i]);
      }
      m_columnNames = names.toArray(new String[0]);
      m_columnTypes = types.toArray(new Class[0]);
      m_columnWidths = new int[widths.size()];
      for (int i = 0; i < widths.size(); i++)
      {
        m_columnWidths[i] = widths.get(i);
      }
    }

    /**
     * Table required Methods
     */
    @Override
    public Object getValueAt(int p_rowIndex, int p_columnIndex)
    {
      EntitySetRow row = m_rows.get(p_rowIndex);

      switch (p_columnIndex)
      {
        case 0:
          return row.m_selected;
        case 1:
          return row.m_name;
        default:
          // Any column after the first two resolves through its header name; null comes back only
          // when a name matches no action.
          IRISAction action = m_irisActionByName.get(getColumnName(p_columnIndex));
          if (action != null)
          {
            return row.m_selectedActions.contains(action);
          }
      }

      return null;
    }

    @Override
    public boolean isCellEditable(int p_rowIndex, int p_columnIndex)
    {

      // Required is always editable, the name never, and an action cell only when the row allows
      // that action, so disallowed actions cannot be ticked.
      if (p_columnIndex == 0)
      {
        return true;
      }

      if (p_columnIndex > 1)
      {
        EntitySetRow row = m_rows.get(p_rowIndex);
        if (row != null)
        {
          IRISAction action = m_irisActionByName.get(getColumnName(p_columnIndex));
          if (action != null)
          {
            return row.m_allowedActions.contains(action);
          }
        }
      }

      return false;
    }

    @Override
    public void setValueAt(Object p_value, int p_rowIndex, int p_columnIndex)
    {

      EntitySetRow row = this.getRow(p_rowIndex);

      if (row != null)
      {
        if (p_columnIndex == 0)
        {
          // The Boolean column type makes the editor pass a Boolean, which this cast relies on.
          boolean booleanValue = ((Boolean) p_value).booleanValue();
          row.m_selected = booleanValue;
        }
        else if (p_columnIndex > 1)
        {
          IRISAction action = m_irisActionByName.get(getColumnName(p_columnIndex));
          if (action != null)
          {
            boolean booleanValue = ((Boolean) p_value).booleanValue();
            if (booleanValue)
            {
              row.m_selectedActions.add(action);
            }
            else
            {
              row.m_selectedActions.remove(action);
            }
          }
        }
      }
    }

    String getTooltipAt(int p_row, int p_col)
    {

      return null;
    }

    @Override
    public int getColumnCount()
    {

      return this.m_columnNames.length;
    }

    @Override
    public int getRowCount()
    {

      return this.m_rows.size();
    }

    @Override
    public Class<?> getColumnClass(int p_columnIndex)
    {

      return this.m_columnTypes[p_columnIndex];
    }

    @Override
    public String getColumnName(int p_column)
    {

      return this.m_columnNames[p_column];
    }

    /**
     * Public Methods
     */

    public void setRowList(List<EntitySetRow> p_records)
    {

      this.m_rows.clear();
      this.m_rows.addAll(p_records);
      // A structure change, not a data change, is fired; this is why setEntitySetList calls
      // initColumnWidths afterwards.
      this.fireTableStructureChanged();
    }

    public Map<EdmEntitySet, List<IRISAction>> getEntitySetDetailForImport()
    {
      // The LinkedHashMap keeps row order, and each action list is copied so later table edits
      // don't alter the result. Unticked rows are left out, while a ticked row with no actions
      // maps to an empty list.
      Map<EdmEntitySet, List<IRISAction>> selectedDetails = new LinkedHashMap<EdmEntitySet, List<IRISAction>>();

      for (int i = 0; i < this.getRowCount(); i++)
      {
        IRISServiceTable.EntitySetRow row = this.getRow(i);
        if (row.m_selected)
        {
          selectedDetails.put(row.m_entitySet, new ArrayList<IRISAction>(row.m_selectedActions));
        }
      }

      return selectedDetails;
    }

    public void setSelectionForAll(boolean p_select, boolean p_prevOnly)
    {

      for (int i = 0; i < this.getRowCount(); i++)
      {
        // setValueAt fires no event itself, so one fireTableDataChanged after the loop repaints
        // all rows.
        this.setValueAt(p_select, i, 0);
      }

      this.fireTableDataChanged();
    }

    /**
     * @return the row at the given model index
     */
    public EntitySetRow getRow(int p_row)
    {
      // p_row is a model index; an index outside the row list throws from List.get.
      return this.m_rows.get(p_row);
    }
  }

}
