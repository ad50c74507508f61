/*
 * Sets one trace-table column, named by the second decoded string, to zero in every row of the
 * session's trace table, then saves the table's current section. The first decoded string becomes
 * the action name; both come from the static initializer, which runs before any constructor reads
 * them.
 */
package com.BrasaLin.Action.QC;

import com.SoldeBex.Data.TraceTable.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Refraction.RefractionSession;

public class ZeroColumnAction extends BaseAction
{
    @Override
    protected void afterLoad()
    {
    }

    @Override
    public boolean execute(IProgressMonitor progressMonitor)
    {
        try
        {
            RefractionSession session = RefractionSession.getInstance();
            ITraceTable table = session.getTraceData().traceTable();
            long rows = table.rowCount();
            int columnIndex = table.column_indexOfColumn(strings[1]);
            for (long row=0;row<rows;row++)
            {
                table.putInt(row, columnIndex, 0);
                // Progress is reported only every 100000 rows: with 250000 rows the monitor sees
                // 0, 40 and 80 percent.
                if (row%100000==0)
                {
                    double percentDone = 100.0 * row / rows;
                    progressMonitor.setPercentDone(percentDone);
                }
            }
            // Saving happens once, after every row is written; an exception while writing skips it
            // and returns false.
            table.saveCurrentSection();
            return true;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            failureReason = ex.getMessage();
            failed = true;
            return false;
        }
    }

    public ZeroColumnAction()
    {
        modified = true;
        actionName = strings[0];
        complete = false;
        bufferSize = 512;
    }

    private static final String[] strings;

    // decodes the length-prefixed segments of the packed string
    static
    {
        String[] decoded = new String[2];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // The first segment's length is this constant; every later length is the char stored right
        // after the previous segment.
        char segmentLength = '\r';
        int position = -1;
        while (packedLength > 0)
        {
            // Steps over the length char (or from -1 to 0 on the first pass) so the substring
            // starts on segment data.
            position++;
            char[] chars = packed.substring(position, position + segmentLength).toCharArray();
            for (int index=0;index<chars.length;index++)
            {
                int key;
                switch (index % 7)
                {
                    case 0: key = 121; break;
                    case 1: key = 34; break;
                    case 2: key = 71; break;
                    case 3: key = 50; break;
                    case 4: key = 68; break;
                    case 5: key = 17; break;
                    default: key = 117; break;
                }
                chars[index] = (char)(chars[index] ^ (84 ^ key));
            }
            decoded[count++] = new String(chars).intern();
            // After a 13-char first segment starting at 0, position becomes 13; if that is inside
            // the string, the char at 13 gives the next length and the next pass begins at 14.
            if ((position += segmentLength) < packedLength)
            {
                segmentLength = packed.charAt(position);
                continue;
            }
            break;
        }
        strings = decoded;
    }
}
