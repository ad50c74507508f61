/*
 * Writes a text report that lists, for each row of a database query, the values of one
 * trace-header column over a range of trace numbers. The caller sets columnName and outputPath
 * before calling execute. execute checks the trace table and the range parameters, runs the query,
 * and gets an open writer from createWriter, which has already written the file's heading. For
 * each query row it then loads an ensemble and writes one line per trace number in the range.
 * Every label and format comes from the static strings table, which initialize fills through
 * decodeBlock.
 */
package com.BrasaLin.Action.Export;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionSession;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Date;

public class TraceExporter2 extends BaseAction
{
    /**
     * Name of the trace-header column to export; execute checks that the trace table has it and
     * looks it up in each ensemble's dictionary.
     */
    public String columnName = "";
    /**
     * Target file; FileWriter opens it without append, so any existing content is replaced.
     */
    public String outputPath = "";

    /**
     * Per-record heading format; it receives the shot value first and the alias value second.
     */
    protected String lineFormat = strings[27];
    /**
     * Receives each exported value already converted to decimal text by Integer.toString.
     */
    protected String valueFormat = strings[6];
    protected String headerLabel = strings[22];
    /**
     * Formatted with no arguments, so any specifier in it that needs an argument would throw.
     */
    protected String missingFormat = "";

    /**
     * Marks the action as reporting progress and as not cancellable.
     */
    public TraceExporter2()
    {
        this.showsProgress = true;
        this.actionName = strings[9];
        this.cancellable = false;
        this.actionFlags = 512;
    }

    /**
     * Returns the writer still open, with the fixed heading written: constant lines, the current
     * time from Date.toString, and one line built from columnName; execute appends to it and
     * closes it. If anything throws, the exception goes to ExceptionMonitor and null is returned.
     */
    protected BufferedWriter createWriter()
    {
        try
        {
            Date current = new Date();
            String timeMessage = current.toString();
            String message4 = String.format(strings[15], this.columnName);

            BufferedWriter writer = new BufferedWriter(new FileWriter(this.outputPath));
            writer.write(strings[29]);
            writer.newLine();
            writer.write(strings[30]);
            writer.newLine();
            writer.write(strings[14] + timeMessage);
            writer.newLine();
            writer.write("");
            writer.newLine();
            writer.write(strings[23]);
            writer.newLine();
            writer.write(strings[4]);
            writer.newLine();
            writer.write("");
            writer.newLine();
            writer.write("");
            writer.newLine();
            writer.write(strings[26]);
            writer.newLine();
            writer.write(strings[16]);
            writer.newLine();
            writer.write(strings[2]);
            writer.newLine();
            writer.write("");
            writer.newLine();
            writer.write(strings[24]);
            writer.newLine();
            writer.write(message4);
            writer.newLine();
            writer.write("");
            writer.newLine();
            writer.write(strings[5]);
            writer.newLine();

            return writer;
        }
        catch (Exception exception)
        {
            ExceptionMonitor.add(exception);
        }

        return null;
    }

    @Override
    public boolean execute(IProgressMonitor monitor)
    {
        try
        {
            String tableAlias = strings[0];

            RefractionSession session = RefractionSession.getInstance();
            // Both column checks run before the query and before createWriter, so a failure here
            // sets failureReason and leaves outputPath untouched.
            if (!session.getTraceData().traceTable().column_exists(strings[3]))
            {
                this.failed = true;
                this.failureReason = strings[21];
                return false;
            }

            if (!session.getTraceData().traceTable().column_exists(this.columnName))
            {
                this.failed = true;
                this.failureReason = strings[1];
                return false;
            }

            int nColumnIndex = session.getTraceData().traceTable().column_indexOfColumn(this.columnName);

            DataType colType = session.getTraceData().traceTable().column_type(nColumnIndex);
            boolean isNumeric = (colType == DataType.Int || colType == DataType.Short);

            ParameterTree parameters = session.getParameters();
            // Both bounds default to -99999, so if neither is set the check below fails. Equal
            // bounds also fail (10 and 10), so a valid range has at least two trace numbers.
            int nStartTrace = parameters.int_get(strings[12], -99999);
            int nEndTrace = session.getParameters().int_get(strings[7], -99999);
            if (nStartTrace >= nEndTrace)
            {
                this.failed = true;
                this.failureReason = strings[10];
                return false;
            }

            DatabaseConnection database = session.getDatabase();
            // Reads at most 2000000 rows from the query.
            Table_Abstract tableRecords = database.queryTable(strings[11], tableAlias, 2000000);

            // Column positions are looked up once, before the row loop, and reused for every row.
            int nOCXIndex = tableRecords.column_indexOfColumn(strings[17]);
            int nShotIndex = tableRecords.column_indexOfColumn(strings[13]);
            int nStartIndex = tableRecords.column_indexOfColumn(strings[31]);
            int nEndIndex = tableRecords.column_indexOfColumn(strings[28]);

            Ensemble ensemble = new Ensemble();

            BufferedWriter writer = this.createWriter();

            for (int nRecordIndex = 0; nRecordIndex < tableRecords.row_count(); nRecordIndex++)
            {
                int nRecordAlias = tableRecords.getInt(nRecordIndex, nOCXIndex);
                int nRecordShot = tableRecords.getInt(nRecordIndex, nShotIndex);
                int nStartTime = tableRecords.getInt(nRecordIndex, nStartIndex);
                int nShotkey = tableRecords.getInt(nRecordIndex, nEndIndex);

                // One Ensemble is reused across rows, so it is emptied before each row's traces
                // are loaded.
                ensemble.clearTraces(false);
                // The row's key is passed as both the lower and upper bound, which loads the
                // traces for that single key.
                session.getTraceData().populateEnsemble(ensemble, strings[20], nShotkey, nShotkey);

                // A new map for each row keeps trace numbers from the previous row from matching.
                HashMap_Integer traceShotkeyToEnsembleIndex = new HashMap_Integer();

                int traceRecordIndex = ensemble.dictionary().getEntryIndex(strings[32], strings[18]);
                int traceOffsetIndex = ensemble.dictionary().getEntryIndex(strings[25], this.columnName);

                // -9999 means no skip flag; the test below accepts only indexes of 0 or more.
                int columnToSkipIndex = -9999;
                if (ensemble.dictionary().containsEntry(strings[25], strings[19]))
                {
                    columnToSkipIndex = ensemble.dictionary().getEntryIndex(strings[25], strings[8]);
                }

                // One heading line per row, written before that row's trace lines.
                writer.write(String.format(this.lineFormat, nRecordShot, nRecordAlias));
                writer.newLine();

                // Maps each trace's record header value to its row in the ensemble, so the range
                // loop can find a trace by number without searching.
                for (int ensembleRowIndex = 0; ensembleRowIndex < ensemble.traceCount(); ensembleRowIndex++)
                {
                    int traceRecord = ensemble.trace(ensembleRowIndex).header().getInt(traceRecordIndex);
                    traceShotkeyToEnsembleIndex.put(traceRecord, ensembleRowIndex);
                }

                // Inclusive range, with exactly one line per trace number, so every row's block
                // has nEndTrace - nStartTrace + 1 lines (1..100 gives 100).
                for (int traceIndex = nStartTrace; traceIndex <= nEndTrace; traceIndex++)
                {
                    boolean offsetWritten = false;
                    if (traceShotkeyToEnsembleIndex.containsKey(traceIndex))
                    {
                        int ensembleRowIndex = traceShotkeyToEnsembleIndex.get(traceIndex);
                        EnsembleTrace trace = ensemble.trace(ensembleRowIndex);

                        boolean canUse = true;

                        if (columnToSkipIndex >= 0)
                        {
                            // A true flag in the trace header excludes that trace, and it is
                            // written as missing.
                            canUse = !trace.header().getBool(columnToSkipIndex);
                        }

                        if (canUse)
                        {
                            int offsetValue = ensemble.trace(ensembleRowIndex).header().getInt(traceOffsetIndex);
                            // values at or below -9998 are treated as missing
                            if (offsetValue > -9998)
                            {
                                String valueToWrite = Integer.toString(offsetValue);
                                String formatted = String.format(this.valueFormat, valueToWrite);

                                writer.write(formatted);
                                writer.newLine();
                                offsetWritten = true;
                            }
                        }
                    }

                    // Absent, excluded or sentinel traces still produce a line, which keeps each
                    // block aligned with the trace range.
                    if (!offsetWritten)
                    {
                        writer.write(String.format(this.missingFormat));
                        writer.newLine();
                    }

                }

                // Uses the row index before it is incremented, so 4 rows report 0, 25, 50 and 75
                // percent.
                monitor.setPercentDone(100.0 * nRecordIndex / tableRecords.row_count());
            }

            // Closing flushes the buffered lines to the file; this is reached only when every row
            // was written.
            writer.close();

            return true;
        }
        catch (Exception exception)
        {
            // Any failure, including one from the writer, is recorded and ends the action with the
            // exception's message as the reason.
            ExceptionMonitor.add(exception);

            this.failureReason = exception.getMessage();
            this.failed = true;
            return false;
        }
    }

    /**
     * Nothing to restore after loading.
     */
    @Override
    protected void afterLoad()
    {

    }

    /**
     * Built once when the class loads, before any instance field initializer that reads it.
     */
    private final static String[] strings = initialize();

    /**
     * Allocates 33 slots and chains the decodeBlock calls through the returned index, so the
     * second block fills the slots after the first.
     */
    private static String[] initialize()
    {
        final String[] values = new String[33];
        int valueIndex = 0;
        valueIndex = decodeBlock("", ' ', 93, values, valueIndex);
        decodeBlock("", (char) 11, 22, values, valueIndex);
        return values;
    }

    // Each chunk is preceded by a length character; the first chunk's length is given by the caller.
    private static int decodeBlock(String data, char firstLength, int key, String[] values, int valueIndex)
    {
        int thisLength = data.length();
        char chunkLength = firstLength;
        int position = -1;
        if (thisLength == 0) return valueIndex;
        while (true)
        {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int charIndex = 0; charIndex < chars.length; charIndex++)
            {
                int mask;
                // The mask cycles over seven constants by position within the chunk, restarting at
                // each chunk.
                switch (charIndex % 7)
                {
                    case 0:
                        mask = 115;
                        break;
                    case 1:
                        mask = 24;
                        break;
                    case 2:
                        mask = 59;
                        break;
                    case 3:
                        mask = 6;
                        break;
                    case 4:
                        mask = 52;
                        break;
                    case 5:
                        mask = 72;
                        break;
                    default:
                        mask = 94;
                        break;
                }
                // XORs each character with key combined with the mask; XOR is its own inverse, so
                // the same step both encodes and decodes.
                chars[charIndex] = (char) (chars[charIndex] ^ (key ^ mask));
            }

            // Interning makes every slot share the JVM's canonical instance of that string.
            values[valueIndex++] = new String(chars).intern();

            position += chunkLength;
            if (position >= thisLength)
            {
                return valueIndex;
            }
            chunkLength = data.charAt(position);
        }
    }
}
