/*
 * Finds the span of two per-row grid indices and the range of cell numbers they produce. The
 * constructor scans the input twice. The first pass records the minimum and maximum of aIndex and
 * tIndex. The second pass, run after an Int column is appended, numbers each row's cell row-major
 * within that bounding grid and tracks the smallest and largest number. finish prints both, each
 * after a label string.
 */
package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;

public class RangeTracker extends TraceTableScanner
{
  /**
   * Start at the int extremes so the first row's index replaces both ends.
   */
  protected int minX = 2147483647, maxX = -2147483648;
  protected int minY = 2147483647, maxY = -2147483648;

  protected boolean firstPass = true;
  protected int countColumn;
  /**
   * If the second pass sees no rows, these keep their extremes and finish prints them unchanged.
   */
  protected int minCount = 2147483647, maxCount = -2147483648;

  public RangeTracker(ITraceTable input)
  {
    try
    {
      // The first scan must complete before the second, because the second pass needs the final
      // bounds. Exceptions from either scan are recorded and construction ends quietly.
      this.scan(input, null);

      firstPass = false;
      countColumn = input.column_append(keywords[2], DataType.Int);

      this.scan(input, null);
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

  @Override
  public void finish() throws Exception
  {
  
    try
    {
      System.out.println(keywords[0] + minCount);
      System.out.println(keywords[1] + maxCount);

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


      // the first pass only collects the index bounds
      if (firstPass)
      {
        minX = Math.min(minX, this.aIndex);
        maxX = Math.max(maxX, this.aIndex);
        minY = Math.min(minY, this.tIndex);
        maxY = Math.max(maxY, this.tIndex);
        return;
      }

      // Cells are numbered from 1 in row-major order. For example, minX 10 and maxX 14 give width
      // 5, and aIndex 12 with tIndex two above minY gives 2*5+2 = 12, so the count is 13.
      int width = maxX - minX + 1;
      int height = maxY - minY + 1;
      int x2 = this.aIndex - minX;
      int y2 = this.tIndex - minY;
      int countIndex = y2 * width + x2;
      int count = countIndex + 1;
      if (count > maxCount)
      {
        maxCount = count;
      }
      if (count < minCount)
      {
        minCount = count;
      }
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
      throw ex;
    }
    
  }
  private static final String[] keywords;

  // decodes the string table
  static
  {
    // Three strings. Unlike the other tables, this is a single block whose key is reset for each
    // entry, and the loop ends once the next length position passes the end of the string.
    String[] keys = new String[3];
    int index = 0;
    String s = "";
    int keyLength = s.length();
    int keySize = 9;
    int keyIndex = -1;
    for (; keyLength > 0;)
    {
      keyIndex++;
      char[] ch = s.substring(keyIndex, keyIndex + keySize).toCharArray();
      int key = 94;
      for (int pos = 0; pos < ch.length; pos++)
      {
        int mask;
        switch (pos % 7)
        {
          case 0:
            mask = 15;
            break;
          case 1:
            mask = 78;
            break;
          case 2:
            mask = 48;
            break;
          case 3:
            mask = 23;
            break;
          case 4:
            mask = 1;
            break;
          case 5:
            mask = 64;
            break;
          default:
            mask = 75;
        }
        ch[pos] = (char) (ch[pos] ^ (key ^ mask));
      }
      keys[(index++)] = new String(ch).intern();
      if ((keyIndex += keySize) >= keyLength)
      {
        break;
      }
      keySize = s.charAt(keyIndex);
    }
    keywords = keys;
  }
}
