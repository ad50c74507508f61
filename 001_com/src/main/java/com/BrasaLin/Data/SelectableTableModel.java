/*
 * Adapts a Table_Abstract to a Swing table model whose cells are editable only where a boolean
 * grid allows it. The grid, flags, is sized from the table's row and column counts once in the
 * constructor and keeps that shape; setRowFlags, setColumnFlags and setFlag write into it, and
 * isCellEditable only reads it, so JTable checks it before opening an editor. Reads go through
 * getValueAt to the table's string form, and accepted edits return through setValueAt to
 * putString. The inner renderer and combo-box editor classes, made by the create methods, give
 * plain text, bold text and choice-list editing on the columns they are installed for.
 */
package com.BrasaLin.Data;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;

public class SelectableTableModel
extends AbstractTableModel
{
  static
  {
    // decode the string table
    String[] array = new String[2];
    int index = 0;
    String scrambled = "";
    int length = scrambled.length();
    char blockSize = 5;
    int offset = -1;
    if (length > 0) do {
      offset++;
      String block = scrambled.substring(offset, offset + blockSize);
      char key = 40;
      do {
        char[] chars = block.toCharArray();
        int count = chars.length;
        while (count != 0) {
          char value = chars[--count];
          switch (count % 7) {
            case 0:  value ^= key ^ 94;  break;
            case 1:  value ^= key ^ 4;   break;
            case 2:  value ^= key ^ 4;   break;
            case 3:  value ^= key ^ 30;  break;
            case 4:  value ^= key ^ 80;  break;
            case 5:  value ^= key ^ 26;  break;
            default: value ^= key ^ 43;  break;
          }
          chars[count] = value;
        }
        block = new String(chars).intern();
        array[index++] = block;
        offset += blockSize;
        if (offset >= length)  break;
        blockSize = scrambled.charAt(offset);
        break;
      } while (true);
    } while (offset < length);
    sm_infos = array;
  }

  /**
   * Source of cell strings, counts and column names; when null, getRowCount and getColumnCount
   * report 0, so a JTable can show an empty grid.
   */
  protected Table_Abstract table;
  /**
   * Editability grid indexed [row][column]; Java starts new boolean arrays false, so cells are
   * read-only until a set method enables them.
   */
  protected boolean[][]    flags;

  public SelectableTableModel
  (
    Table_Abstract  table
  )
  {
    boolean debug = Debugger.isEnabled();

    try
    {
      this.table = table;

      // The allocation calls methods on the table, so a null table throws here; the catch below
      // logs it and flags stays null.
      flags = new boolean[this.table.row_count()][this.table.column_count()];

      int row = 0;
      while (row < this.table.row_count())
      {
        Arrays.fill(flags[row], false);
        row++;
        if (!debug && !debug)  continue;
        break;
      }
    }
    catch (Exception exception)
    {
      // Failures are logged and not rethrown, so the caller still gets a model even when flags was
      // not built.
      ExceptionMonitor.add(exception);
    }
  }

  /**
   * Writes value into one row of flags, stepping columns from 0 against the table's current column
   * count; row must lie inside the grid built at construction.
   */
  public void setRowFlags
  (
    int      row,
    boolean  value
  )
  {
    boolean debug = Debugger.isActive();
    
    int column = 0;
    while (column < table.column_count())
    {
      flags[row][column] = value;
      column++;
      if (!debug)  break;
    }
  }

  /**
   * Column counterpart of setRowFlags, stepping rows from 0 against the table's current row count;
   * column must lie inside the grid.
   */
  public void setColumnFlags
  (
    int      column,
    boolean  value
  )
  {
    boolean debug = Debugger.isEnabled();
    
    int row = 0;
    while (row < table.row_count())
    {
      flags[row][column] = value;
      row++;
      if (debug)  break;
    }
  }

  public void setFlag
  (
    int      row,
    int      column,
    boolean  value
  )
  {
    // Nothing here catches, so an index outside the grid throws ArrayIndexOutOfBoundsException to
    // the caller.
    flags[row][column] = value;
  }

  public ComboBoxCellEditor createComboBoxEditor
  (
    List<String>  options
  )
  {
    // The editor is an inner class bound to this model; it keeps the options list by reference and
    // does not copy it.
    return new ComboBoxCellEditor(options);
  }

  public StringCellRenderer createStringRenderer
  (
  )
  {
    return new StringCellRenderer();
  }

  public BoldCellRenderer createBoldRenderer
  (
  )
  {
    return new BoldCellRenderer();
  }

  public void setValueAt
  (
    Object  value,
    int     row,
    int     column
  )
  {
    try
    {
      // Only non-null Strings of three or more characters reach the table: "ab" is dropped
      // silently while "abc" goes to putString. This method fires no change event itself.
      if (value == null)  return;

      if (!(value instanceof String))  return;

      String string = (String)value;

      if (string.length() < 3)  return;

      table.putString(row, column, string);
    }
    catch (Exception exception)
    {
      ExceptionMonitor.add(exception);
    }
  }

  public boolean isCellEditable
  (
    int  row,
    int  column
  )
  {
    // Edits can reach setValueAt only for cells a set method has turned on.
    return flags[row][column];
  }

  public String getColumnName
  (
    int  column
  )
  {
    try
    {
      return table.column_name(column);
    }
    catch (Exception exception)
    {
      ExceptionMonitor.add(exception);
      // A failing column_name lookup is logged and the header falls back to sm_infos[1].
      return sm_infos[1];
    }
  }

  public int getRowCount
  (
  )
  {
    if (table == null)  return 0;

    return table.row_count();
  }

  public int getColumnCount
  (
  )
  {
    if (table == null)  return 0;

    return table.column_count();
  }

  public Object getValueAt
  (
    int  row,
    int  column
  )
  {
    try
    {
      // Cells show the table's string form; 5 is passed through unchanged as getString's third
      // argument.
      return table.getString(row, column, 5);
    }
    catch (Exception exception)
    {
      ExceptionMonitor.add(exception);
      // A failing read is logged and the cell shows sm_infos[0].
      return sm_infos[0];
    }
  }

  /**
   * Shows String values as they are and skips setText for anything else, so the previous text
   * stays. The base method is not called, so its selection and focus colouring is not applied.
   */
  public class StringCellRenderer
  extends DefaultTableCellRenderer
  {
    public Component getTableCellRendererComponent
    (
      JTable   table,
      Object   value,
      boolean  isSelected,
      boolean  hasFocus,
      int      row,
      int      column
    )
    {
      if (value instanceof String)
      {
        String string = (String)value;
        setText(string);
      }

      return this;
    }
  }

  public class BoldCellRenderer
  extends DefaultTableCellRenderer
  {
    public Component getTableCellRendererComponent
    (
      JTable   table,
      Object   value,
      boolean  isSelected,
      boolean  hasFocus,
      int      row,
      int      column
    )
    {
      // call the base method on ourselves, then set the font of the returned
      // component
      boolean debug = Debugger.isEnabled();

      // The base method sets text, colours and border; DefaultTableCellRenderer returns itself, so
      // component is this and the bold font lands on the returned renderer.
      Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

      component.setFont(component.getFont().deriveFont(Font.BOLD));

      if (RefractionSession.getFlags() != null)
      {
        Debugger.setEnabled(debug == false);
      }

      return this;
    }
  }

  /**
   * Builds a new JComboBox for each edit. The chosen item is kept in selectedValue, updated by the
   * box's action events, and handed to the table through getCellEditorValue, from where it reaches
   * setValueAt.
   */
  public class ComboBoxCellEditor
  extends AbstractCellEditor
  implements TableCellEditor, ActionListener
  {
    protected String        selectedValue;
    protected List<String>  options;

    public ComboBoxCellEditor
    (
      List<String>  options
    )
    {
      this.options = options;
    }

    public Object getCellEditorValue
    (
    )
    {
      return selectedValue;
    }

    public Component getTableCellEditorComponent
    (
      JTable   table,
      Object   value,
      boolean  isSelected,
      int      row,
      int      column
    )
    {
      boolean debug = Debugger.isEnabled();

      if (value instanceof String)
      {
        // Seeding with the current text means an edit that ends without a choice gives back the
        // old value; a non-String value keeps the previous selection.
        selectedValue = (String)value;
      }

      JComboBox<String> comboBox = new JComboBox<>();

      for (String option : options)
      {
        comboBox.addItem(option);
        if (debug)  return comboBox;
        if (debug)
        {
          RefractionSession.update(new int[4]);
          break;
        }
      }

      // The selection is set before the listener is attached, so this initial setSelectedItem does
      // not call actionPerformed.
      comboBox.setSelectedItem(value);
      comboBox.addActionListener(this);

      return comboBox;
    }

    /**
     * Records the picked option only; ending the edit is left to the table.
     */
    public void actionPerformed
    (
      ActionEvent  event
    )
    {
      @SuppressWarnings("unchecked")
      JComboBox<String> comboBox = (JComboBox)event.getSource();
      selectedValue = (String)comboBox.getSelectedItem();
    }
  }

  public Table_Abstract getTable
  (
  )
  {
    return table;
  }

  /**
   * Text table filled by the static initializer; getValueAt falls back to index 0 and
   * getColumnName to index 1.
   */
  private static final String[] sm_infos;
}
