/*
 * Presents one row of a Table_Abstract as a two-column, read-only property list: each table column
 * becomes a row holding the column's name and the selected row's value in it. setSelectedRow
 * chooses which table row is shown and fires a structure change so attached views rebuild.
 * Out-of-range selections or rows return placeholder texts from sm_infos instead of throwing.
 */
package com.BrasaLin.Data;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;

import javax.swing.table.AbstractTableModel;

public class TraceInfoTableModel
extends AbstractTableModel
{
  static
  {
    // decode the string table; the second part uses its own key
    String[] array = new String[6];
    int index = 0;
    String scrambled = "";
    int length = scrambled.length();
    char blockSize = 6;
    int offset = -1;
    char k = 100;
    int key = -1;
    offset++;
    String block = length > 0 ? scrambled.substring(offset, offset + blockSize) : "";
    if (length > 0) do {
      char[] chars = block.toCharArray();
      int count = chars.length;
      while (count != 0) {
        char value = chars[--count];
        switch (count % 7) {
          case 0:  value ^= k ^ 65;   break;
          case 1:  value ^= k ^ 89;   break;
          case 2:  value ^= k ^ 82;   break;
          case 3:  value ^= k ^ 99;   break;
          case 4:  value ^= k ^ 65;   break;
          case 5:  value ^= k ^ 37;   break;
          default: value ^= k ^ 72;   break;
        }
        chars[count] = value;
      }
      block = new String(chars).intern();
      array[index++] = block;
      offset += blockSize;
      if (offset < length) {
        blockSize = scrambled.charAt(offset);
        if (key != 0) {
          k = 100;
          offset++;
          block = scrambled.substring(offset, offset + blockSize);
          continue;
        }
      } else if (key != 0) {
        scrambled = "";
        length = scrambled.length();
        blockSize = 5;
        offset = -1;
      } else {
        break;
      }
      k = 124;
      offset++;
      block = scrambled.substring(offset, offset + blockSize);
      key = 0;
    } while (true);
    sm_infos = array;
  }
  
  protected Table_Abstract table;
  /**
   * Index into the table's rows, not this model's rows; it starts at 0 and is range-checked only
   * when values are read.
   */
  protected int            selectedRow = 0;

  public TraceInfoTableModel
  (
    Table_Abstract  table
  )
  {
    try
    {
      this.table = table;
    }
    catch (Exception exception)
    {
      ExceptionMonitor.add(exception);
    }
  }

  public int getSelectedRow
  (
  )
  {
    return selectedRow;
  }

  public void setSelectedRow
  (
    int  rowIndex
  )
  {
    try
    {
      selectedRow = rowIndex;

      // A structure change rather than a data change, so a JTable re-reads column count and names
      // as well as the cells.
      fireTableStructureChanged();
    }
    catch (Exception exception)
    {
      ExceptionMonitor.add(exception);
    }
  }

  /**
   * Edits are discarded; isCellEditable returns false, so JTable does not start them.
   */
  public void setValueAt
  (
    Object  value,
    int     row,
    int     column
  )
  {
  }

  public boolean isCellEditable
  (
    int  row,
    int  column
  )
  {
    return false;
  }

  public String getColumnName
  (
    int  column
  )
  {
    try
    {
      // Column 0 takes header sm_infos[0], column 1 sm_infos[2], any other index sm_infos[3].
      if (column == 0)      return sm_infos[0];
      else if (column == 1) return sm_infos[2];
      else                  return sm_infos[3];
    }
    catch (Exception exception)
    {
      ExceptionMonitor.add(exception);

      return sm_infos[3];
    }
  }

  public int getRowCount
  (
  )
  {
    if (table == null)  return 0;

    // Rows stand for table columns, so a 4-column table gives 4 rows here.
    return table.column_count();
  }

  public int getColumnCount
  (
  )
  {
    if (table == null)  return 0;

    // A fixed name and value pair; 0 when there is no table, matching getRowCount.
    return 2;
  }

  public Object getValueAt
  (
    int  row,
    int  column
  )
  {
    try
    {
      if (table == null)     return sm_infos[4];
      // The selection is checked against row_count on every read, so after the table shrinks below
      // it the cell shows sm_infos[1] rather than throwing.
      if (selectedRow < 0 || selectedRow >= table.row_count())
      {
        return sm_infos[1];
      }
      if (row < 0 || row >= table.column_count())  return sm_infos[5];

      // Column 0 shows the table column's name; any other column shows the selected row's value
      // there, so row 2, column 1 reads getString(selectedRow, 2, 5).
      if (column == 0)
      {
        return table.column_name(row);
      }
      
      return table.getString(selectedRow, row, 5);
    }
    catch (Exception exception)
    {
      ExceptionMonitor.add(exception);
      return sm_infos[3];
    }
  }
  
  private static final String[] sm_infos;
}
