/*
 * Sets a trace row's target column to its threshold-column value when the row passes a chain of
 * tests. The tests, in order, are the delay-bin and region gates, a minimum on the threshold
 * value, a test on the current target value, and every configured range condition. Conditions are
 * added with addCondition before scanning. On the first scanRow each condition is resolved once to
 * a trace, receiver or shot column, or to the row offset. Column indices and types for the
 * threshold and target columns are fixed in the constructor. The value written is cast to the
 * target column's type.
 */
package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.ArrayList;

public class ConditionalFilter extends TraceTableScanner
{
  /**
   * When true, and once conditions are resolved, rows are gated by their delay bin before any
   * column value is read.
   */
  protected boolean enabled;
  /**
   * A rowLimit of 1 or more admits only rows whose delayBin equals it, and 0 admits any delayBin
   * of at least 1. The two column fields hold indices resolved in the constructor.
   */
  protected int rowLimit = 0, thresholdColumn, targetColumn;
  /**
   * When true the target-value test is skipped. When false, a row passes only if its current
   * target value is below minValue.
   */
  protected boolean useMinimum;
  protected float minValue;
  /**
   * Rows whose threshold-column value, after any offset2, is below this are left unchanged. The
   * constructor always replaces this initial value.
   */
  protected float threshold = -9.999999E06F;
  /**
   * When set, offset2 is added to the threshold-column value before the threshold test, so the
   * written value includes it too.
   */
  public boolean useOffset = false;
  public float offset2 = 0;
  /**
   * Range tests applied to every row in list order. The first resolved value outside its range
   * rejects the row.
   */
  protected ArrayList<Condition> conditions = new ArrayList<Condition>();
  /**
   * One range test. Kind and column name come from addCondition, while the flags and index are
   * filled on the first scanRow to tell which table, or the row offset, supplies the value.
   */
  protected class Condition
  {
    public String kind;
    public String column;
    public double minValue;
    public double maxValue;

    public boolean matched = false;
    public int index;
    public boolean isShot = false;
    public boolean isReceiver = false;
    public boolean isTrace = false;
    public boolean isOffset = false;
  }
  public void clearConditions()
  {
    conditions.clear();
  }

  /**
   * Bounds are inclusive, so a value equal to minValue or maxValue passes. Add conditions before
   * the first scanRow, since resolution happens only once.
   */
  public void addCondition(String kind, String column, double minValue, double maxValue)
  {
    try
    {
      Condition newItem = new Condition();
      newItem.column = column;
      newItem.kind = kind;
      newItem.minValue = minValue;
      newItem.maxValue = maxValue;
      conditions.add(newItem);
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

  protected DataType thresholdType, targetType;

  public boolean initialized = false;


  /**
   * The column names are looked up in input to get indices and data types. If a lookup throws, the
   * exception is recorded and the filter keeps only the fields set before it.
   */
  public ConditionalFilter(ITraceTable input, String thresholdColumn, String targetColumn, boolean enabled, int rowLimit, boolean useMinimum, float minValue, float threshold)
  {
    try
    {
      this.threshold = threshold;
      this.enabled = enabled;
      this.rowLimit = rowLimit;
      this.useMinimum = useMinimum;

      this.targetColumn = input.column_indexOfColumn(targetColumn);
      this.thresholdColumn = input.column_indexOfColumn(thresholdColumn);
      this.minValue = minValue;
      targetType = input.column_type(this.targetColumn);
      thresholdType = input.column_type(this.thresholdColumn);
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

  @Override
  public void finish() throws Exception
  {
  }

  @Override
  public void scanRow() throws Exception
  {
    int[] scratch = TraceTableScanner.getScratch();
    try
    {
      boolean checkDelay;
      resolve:
      {
        if (!initialized)
        {
          // a failing lookup ends the resolution; later conditions stay inactive
          try
          {
            // Kinds are compared case-insensitively. A trace-kind condition whose column equals
            // keywords[0] reads the row offset rather than a trace column, and its index is a
            // placeholder that is never read.
            for (Condition f : conditions)
            {
              f.matched = false;
              boolean traceKind = keywords[2].equalsIgnoreCase(f.kind);
              if (scratch != null)
              {
                checkDelay = traceKind;
                break resolve;
              }
              if (traceKind)
              {
                if (keywords[0].equalsIgnoreCase(f.column))
                {
                  f.matched = true;
                  f.isOffset = true;
                  f.index = -9999;
                }
                else
                {
                  f.matched = true;
                  f.isTrace = true;
                  f.index = this.traceTable.column_indexOfColumn(f.column);
                }
              }
              if (keywords[1].equalsIgnoreCase(f.kind))
              {
                f.matched = true;
                f.isReceiver = true;
                f.index = this.receiverTable.column_indexOfColumn(f.column);
              }
              if (keywords[3].equalsIgnoreCase(f.kind))
              {
                f.matched = true;
                f.isShot = true;
                f.index = this.shotTable.column_indexOfColumn(f.column);
              }
            }
          }
          catch (Exception ignored)
          {
          }
        }
        // Set even when resolution stopped on an exception, so later rows do not retry it.
        initialized = true;
        checkDelay = enabled;
      }
      // For example, with rowLimit 3 only delayBin 3 passes, and with rowLimit 0 any delayBin of 1
      // or more passes. While checking is on, delayBin 0 is always skipped.
      if ((checkDelay) && ((delayBin < 1) || ((rowLimit >= 1) && (delayBin != rowLimit))))
      {
        return;
      }
      boolean isOk = true;
      // Each enabled region gate requires its matching inside flag, and any one failure skips the
      // row.
      if ((checkC) && (!insideC))
      {
        isOk = false;
      }
      if ((checkA) && (!insideB))
      {
        isOk = false;
      }
      if ((filterOnA) && (!insideA))
      {
        isOk = false;
      }
      if (!isOk)
      {
        return;
      }

      // Only Float, Long and Int columns are read. Any other type leaves -9999, which is then
      // tested against threshold like a real value.
      double thresholdValue = -9999;
      if (thresholdType == DataType.Float)
      {
        thresholdValue = this.traceTable.getFloat(this.rowIndex, this.thresholdColumn);
      }
      else
      {
        if (thresholdType == DataType.Long)
        {
          thresholdValue = this.traceTable.getLong(this.rowIndex, this.thresholdColumn);
        }
        else
        {
          if (thresholdType == DataType.Int)
          {
            thresholdValue = this.traceTable.getInt(this.rowIndex, this.thresholdColumn);
          }
        }
      }
      if (useOffset)
      {
        thresholdValue += this.offset2;
      }
      float targetValue = -9999;
      if (targetType == DataType.Float)
      {
        targetValue = this.traceTable.getFloat(this.rowIndex, this.targetColumn);
      }
      else
      {
        if (targetType == DataType.Long)
        {
          targetValue = this.traceTable.getLong(this.rowIndex, this.targetColumn);
        }
        else
        {
          if (targetType == DataType.Int)
          {
            targetValue = this.traceTable.getInt(this.rowIndex, this.targetColumn);
          }
        }
      }
      if (thresholdValue < threshold)
      {
        return;
      }
      boolean criteriaMet = false;
      if (useMinimum)
      {
        criteriaMet = true;
      }
      else
      {
        if (targetValue < minValue)
        {
          criteriaMet = true;
        }
      }
      if (!criteriaMet)
      {
        return;
      }
      boolean checkedAll = true;
      for (Condition condition : conditions)
      {
        if (scratch != null)
        {
          checkedAll = false;
          break;
        }
        if (condition.matched)
        {
          // A matched condition always has one source flag set, so this default is replaced before
          // the range test. Unmatched conditions are skipped entirely.
          double conditionValue = -99999;
          if (condition.isOffset)
          {
            conditionValue = offset;
          }
          if (condition.isTrace)
          {
            conditionValue = this.traceTable.getFloat(this.rowIndex, condition.index);
          }
          if (condition.isReceiver)
          {
            conditionValue = this.receiverTable.getDouble(receiverRow, condition.index);
          }
          if (condition.isShot)
          {
            conditionValue = this.shotTable.getDouble(shotRow, condition.index);
          }
          if (conditionValue < condition.minValue)
          {
            return;
          }
          if (conditionValue > condition.maxValue)
          {
            return;
          }
        }
      }
      // The threshold value, not the target value, is written, cast to the target type. For
      // example, 12.7 becomes 12 in a Long or Int column, because the cast truncates toward zero.
      if (checkedAll && targetType == DataType.Float)
      {
        this.traceTable.putFloat(this.rowIndex, this.targetColumn, (float) thresholdValue);
        if (scratch == null)
        {
          return;
        }
      }
      if (targetType == DataType.Long)
      {
        this.traceTable.putLong(this.rowIndex, this.targetColumn, (long) thresholdValue);
        if (scratch == null)
        {
          return;
        }
      }
      if (targetType == DataType.Int)
      {
        this.traceTable.putInt(this.rowIndex, this.targetColumn, (int) thresholdValue);
      }
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }

  /**
   * Four strings filled by the static block below. Entry 0 is compared with condition column
   * names, and entries 1 to 3 with condition kinds for receiver, trace and shot.
   */
  private static final String[] keywords;

  // decodes the string table, read from two blocks
  static
  {
    String[] keys = new String[4];
    int index = 0;
    String s = "";
    int keyLength = s.length();
    int keySize = 6;
    int keyIndex = -1;
    int key = 47;
    boolean secondBlock = false;
    // Each pass takes one entry of keySize characters that starts after its length character.
    // Every character is XORed with key combined with a mask that repeats every seven positions,
    // and the result is interned.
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
            mask = 73;
            break;
          case 1:
            mask = 3;
            break;
          case 2:
            mask = 68;
            break;
          case 3:
            mask = 121;
            break;
          case 4:
            mask = 85;
            break;
          case 5:
            mask = 79;
            break;
          default:
            mask = 118;
        }
        ch[pos] = (char) (ch[pos] ^ (key ^ mask));
      }
      keys[(index++)] = new String(ch).intern();
      // The character right after an entry gives the next entry's length. When a block runs out,
      // the second block is loaded with its own key and first length, and the loop ends after it.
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
      keySize = 5;
      keyIndex = -1;
      key = 94;
      secondBlock = true;
    }
    keywords = keys;
  }
}
