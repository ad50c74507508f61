/*
 * Supplies the frame texts for a delay window and copies delay values from trace headers into the
 * refraction session's tables. Each apply method reads one header entry from every trace of the
 * inherited ensemble. It finds the target row through the session's index map, keyed by trace
 * number. Values inside the accepted range are written and reported to the recorder, and the
 * solver is then asked to commit. Shots and receivers follow the same steps but use different
 * headers, maps, tables and commit calls.
 */
package com.BrasaLin.Windows.Refraction.Tomography;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.Tomography.TomographySolver;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;
import com.BrasaLin.Windows.Refraction.DelayTime.DelayTimeBase;

public class TraceDelayUpdater extends DelayTimeBase implements ApplicationFrame
{
    /**
     * Slots 6, 7 and 3 give the frame texts, and pairs 0/8 and 2/9 name the header entries. Slots
     * 10 and 4 name the table columns, and slots 1, 5 and 4 are passed to the recorder.
     */
    private static final String[] LABELS;

    // Labels are kept encoded and unpacked once when the class loads.
    static {
        String[] labels = new String[11];
        int count = unpackLabels(labels, 0, "", 5, 27);
        unpackLabels(labels, count, "", 8, 45);
        LABELS = labels;
    }

    /**
     * Fills consecutive slots from count and returns the next free slot. The first chunk is
     * firstLength chars long, and each later chunk's length is the char just after the previous
     * chunk. Empty input returns count unchanged.
     */
    private static int unpackLabels(String[] labels, int count, String packed, int firstLength, int key)
    {
        int length = packed.length();
        int position = 0;
        int chunkLength = firstLength;
        if (length == 0) return count;
        while (true) {
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                chars[index] = (char) (chars[index] ^ (key ^ labelMask(index)));
            }
            labels[count++] = new String(chars).intern();
            position += chunkLength;
            if (position >= length) {
                return count;
            }
            chunkLength = packed.charAt(position);
            position++;
        }
    }

    /**
     * The mask cycles with period seven, so index 7 gets the same value as index 0.
     */
    private static int labelMask(int index)
    {
        switch (index % 7) {
            case 0:
                return 78;
            case 1:
                return 115;
            case 2:
                return 79;
            case 3:
                return 91;
            case 4:
                return 50;
            case 5:
                return 43;
            default:
                return 2;
        }
    }

    /**
     * Title, description and subtitle all come from fixed LABELS slots rather than instance state.
     */
    @Override
//=====================================================================================================================
    public String getTitle() {
        return LABELS[6];
    }
    @Override
//=====================================================================================================================
    public String getDescription() {
        return LABELS[7];
    }
    @Override
//=====================================================================================================================
    public String getSubtitle() {
        return LABELS[3];
    }
    @Override
//=====================================================================================================================
    public boolean isClosable() {
        return true;
    }

    public TraceDelayUpdater() {
        super(2000);
    }

    @Override
//=====================================================================================================================
    public void applyShotDelays() {
        String[] strings = ModelListener.getLabels();

        try {
            // With no traces or no solver, the method returns before touching any table, so
            // commitShots is not reached.
            if (ensemble.traceCount() < 1) return;
            RefractionSession refractionSession = RefractionSession.getInstance();
            TomographySolver solver = refractionSession.getSolver();
            if (solver == null) return;
            HashMap_Integers<TomographySolver.Entry> data = solver.shotDelays;

            EnsembleHeaderDictionary dictionary = ensemble.dictionary();
            // The header and column indexes are looked up once before the loop and reused for
            // every trace.
            int headerIndex = dictionary.getEntryIndex(LABELS[0], LABELS[8]);
            HashMap_Integer map = refractionSession.getShotIndexMap();
            Table_Abstract table = refractionSession.shotTable();
            int dataIndex = table.column_indexOfColumn(LABELS[10]);
            for (int traceG = 0; traceG < ensemble.traceCount(); traceG++) {
                EnsembleTrace trace = ensemble.trace(traceG);
                // Each trace writes to the shot-table row mapped from its trace number. Two traces
                // with the same number hit the same row, and the later one wins.
                int row = map.get(trace.traceNumber);
                double header = trace.header().getDouble(headerIndex);
                if (strings == null) {
                    return;
                }
                // Only values strictly between -3000 and 3000 are stored and recorded. For
                // example, 2999.5 is written, while 3000 or -3000 leaves the existing cell
                // unchanged.
                if (header > -3000 && header < 3000) {
                    table.putDouble(row, dataIndex, header);
                    getRecorder().record(LABELS[1], LABELS[4], trace.traceNumber, header);
                }
                if (strings == null) {
                    break;
                }
            }
            // Runs once after the loop even if no value passed the range check. An exception
            // inside the loop goes to ExceptionMonitor and skips this commit.
            solver.commitShots();
        } catch (Exception x) {
            ExceptionMonitor.add(x);
        }
    }

    @Override
//=====================================================================================================================
    public void applyReceiverDelays() {
        // Mirrors applyShotDelays but reads the header named by slots 2 and 9. It writes through
        // the receiver index map into the receiver table and ends with commitReceivers.
        String[] strings = ModelListener.getLabels();

        try {
            if (ensemble.traceCount() < 1) return;
            RefractionSession refractionSession = RefractionSession.getInstance();
            TomographySolver solver = refractionSession.getSolver();
            if (solver == null) return;
            HashMap_Integers<TomographySolver.Entry> data = solver.receiverDelays;

            EnsembleHeaderDictionary dictionary = ensemble.dictionary();
            int headerIndex = dictionary.getEntryIndex(LABELS[2], LABELS[9]);
            HashMap_Integer map = refractionSession.getReceiverIndexMap();
            Table_Abstract table = refractionSession.receiverTable();
            // Slot 4 names this column and is also the recorder's second argument in both apply
            // methods, so changing it affects both.
            int dataIndex = table.column_indexOfColumn(LABELS[4]);
            for (int traceG = 0; traceG < ensemble.traceCount(); traceG++) {
                EnsembleTrace trace = ensemble.trace(traceG);
                int row = map.get(trace.traceNumber);
                double header = trace.header().getDouble(headerIndex);
                if (strings == null) {
                    return;
                }
                // Uses the same strict range as the shot pass; values at or beyond ±3000 are
                // neither written nor recorded.
                if (header > -3000 && header < 3000) {
                    table.putDouble(row, dataIndex, header);
                    getRecorder().record(LABELS[5], LABELS[4], trace.traceNumber, header);
                }
                if (strings == null) {
                    break;
                }
            }
            // Commits once after all traces are processed, and only if no exception was raised
            // inside the try.
            solver.commitReceivers();
        } catch (Exception x) {
            ExceptionMonitor.add(x);
        }
    }
}
