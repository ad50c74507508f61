/*
 * Builds a surface from per-trace values and samples it at receiver and shot locations. Each
 * scanRow adds the row's midpoint and the value from one trace column to a Guard created on the
 * first row. In finish, apply(1) runs, and then the surface is interpolated at every receiver's
 * and every shot's coordinates. Each result goes into a newly appended Double column, and each
 * table is saved through the database. scanRow must therefore run before finish.
 */
package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Math.Guard;

public class DistanceColumn extends TraceTableScanner
{
  /**
   * Created and filled by scanRow. If no row was scanned it is still null, so the first call in
   * finish throws, and the exception is recorded and rethrown.
   */
  protected Guard calculator = null;

  /**
   * Stays -9999 until the first row resolves the sampled trace column.
   */
  protected int valueColumn = -9999;

  @Override
  public void finish() throws Exception
  {
    int[] scratch = TraceTableScanner.getScratch();
    
    try
    {
      // Runs after all points are added and before any interpolate call.
      this.calculator.apply(1);
      String columnName = this.keywords[4];
      Table_Abstract table = this.refraction.receiverTable();
      // Receiver coordinates come from keywords[2] and keywords[0], and shot coordinates from
      // keywords[3] and keywords[1]. Both tables get a new Double column with the same name,
      // keywords[4].
      int xIndex = table.column_indexOfColumn(this.keywords[2]);
      int yIndex = table.column_indexOfColumn(this.keywords[0]);
      int outIndex = table.column_append(columnName, DataType.Double);
      boolean receiverDone = true;
      for (int i = 0; i < table.row_count(); i++)
      {
        double cdpX = table.getDouble(i, xIndex);
        double cdpY = table.getDouble(i, yIndex);
        float value = this.calculator.interpolate(cdpX, cdpY);
        // The float result is widened to double to fit the appended column.
        table.putDouble(i, outIndex, value);
        if (scratch != null)
        {
          receiverDone = false;
          break;
        }
      }
      if (receiverDone)
      {
        // The receiver table is saved, naming only the new column, before the shot table is
        // touched.
        this.refraction.getDatabase().updateTable(table, columnName);
        table = this.refraction.shotTable();

        xIndex = table.column_indexOfColumn(this.keywords[3]);
        yIndex = table.column_indexOfColumn(this.keywords[1]);
        outIndex = table.column_append(columnName, DataType.Double);
      }
      for (int i = 0; i < table.row_count(); i++)
      {
        double sx = table.getDouble(i, xIndex);
        double sy = table.getDouble(i, yIndex);
        float value = this.calculator.interpolate(sx, sy);
        table.putDouble(i, outIndex, value);
        if (scratch != null)
        {
          return;
        }
      }
      this.refraction.getDatabase().updateTable(table, columnName);
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }
  @Override
  public void scanRow() throws Exception
  {
    try
    {
      // On the first row the guard is created and cleared so it starts without points, and the
      // value column index is resolved.
      if (this.calculator == null)
      {
        this.calculator = this.refraction.createGuard();
        this.calculator.clear();
        this.valueColumn = this.traceTable.column_indexOfColumn(this.keywords[5]);
      }
      float value = this.traceTable.getFloat(this.rowIndex, this.valueColumn);
      // Every row contributes its midpoint with the same weight of 1.0.
      this.calculator.addPoint(this.midX, this.midY, value, 1.0F);
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }
  /**
   * Six strings filled by the static block below. Entry 5 names the trace column sampled in
   * scanRow.
   */
  private static final String[] keywords;

  // decodes the string table, read from two blocks
  static
  {
    String[] keys = new String[6];
    int index = 0;
    String s = "";
    int keyLength = s.length();
    int keySize = 8;
    int keyIndex = -1;
    int key = 117;
    boolean secondBlock = false;
    // Same scheme as the other string tables: XOR with key and a seven-position mask, the next
    // length from the character after each entry, then a second block with its own key.
    for (; keyLength > 0;)
    {
      keyIndex++;
      char[] ch = s.substring(keyIndex, keyIndex + keySize).toCharArray();
      for (int pos = 0; pos < ch.length; pos++)
      {
        int mask;
        switch (pos % 7)
        {
          case 0:
            mask = 90;
            break;
          case 1:
            mask = 106;
            break;
          case 2:
            mask = 69;
            break;
          case 3:
            mask = 33;
            break;
          case 4:
            mask = 49;
            break;
          case 5:
            mask = 91;
            break;
          default:
            mask = 60;
        }
        ch[pos] = (char) (ch[pos] ^ (key ^ mask));
      }
      keys[(index++)] = new String(ch).intern();
      if ((keyIndex += keySize) < keyLength)
      {
        keySize = s.charAt(keyIndex);
        continue;
      }
      if (secondBlock)
      {
        break;
      }
      s = "";
      keyLength = s.length();
      keySize = 6;
      keyIndex = -1;
      key = 71;
      secondBlock = true;
    }
    keywords = keys;
  }
}
