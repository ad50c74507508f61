package com.SoldeBex.Data.TraceTable;

import com.SoldeBex.Data.Column_Long;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.List;

public class TraceTable_Wrapper implements ITraceTable_Wrapper {
    protected TraceTable_TwoColumnIndexer gridIndexer;
    protected TraceTable_SingleColumnIndexer receiverIndexer;
    protected TraceTable_SingleColumnIndexer shotIndexer;
    protected TraceTable table;
    protected Column_Long rowBuffer;
    protected int matchCount;

    public TraceTable_SingleColumnIndexer receiverIndexer() {
        return receiverIndexer;
    }

    public TraceTable_SingleColumnIndexer shotIndexer() {
        return shotIndexer;
    }

    public TraceTable_Wrapper(String path) {
        this.rowBuffer = new Column_Long();
        this.matchCount = 0;
        try {
            this.table = new TraceTable(path, TraceTable_Wrapper.lookupStrings[11]);
            this.receiverIndexer = new TraceTable_SingleColumnIndexer(path, TraceTable_Wrapper.lookupStrings[5]);
            if (!this.receiverIndexer.valid()) {
                try {
                    if (this.table.column_exists(TraceTable_Wrapper.lookupStrings[5])) {
                        this.createIndex(this.receiverIndexer, TraceTable_Wrapper.lookupStrings[5]);
                    }
                } catch (Exception e2) {
                    throw TraceTable_Wrapper.wrapException(e2);
                }
            }
            try {
                this.shotIndexer = new TraceTable_SingleColumnIndexer(path, TraceTable_Wrapper.lookupStrings[12]);
                if (!this.shotIndexer.valid()) {
                    try {
                        if (this.table.column_exists(TraceTable_Wrapper.lookupStrings[12])) {
                            this.createIndex(this.shotIndexer, TraceTable_Wrapper.lookupStrings[12]);
                        }
                    } catch (Exception e2) {
                        throw TraceTable_Wrapper.wrapException(e2);
                    }
                }
            } catch (Exception e2) {
                throw TraceTable_Wrapper.wrapException(e2);
            }
            this.gridIndexer = new TraceTable_TwoColumnIndexer(path, TraceTable_Wrapper.lookupStrings[10],
                    TraceTable_Wrapper.lookupStrings[8]);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void recreateIndexers() {
        try {
            this.createIndex(this.shotIndexer, TraceTable_Wrapper.lookupStrings[12]);
            this.createIndex(this.receiverIndexer, TraceTable_Wrapper.lookupStrings[5]);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void recreateReceiverIndex() {
        try {
            this.createIndex(this.receiverIndexer, TraceTable_Wrapper.lookupStrings[5]);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void exportColumn(final String name, final boolean roundValues) {
        final int[] saved = TraceTable_TwoColumnIndexer.getSavedArgs();
        try {
            if (!this.table.column_exists(name)) {
                return;
            }
            final int colID = this.table.column_indexOfColumn(name);
            final DataType type = this.table.column_type(colID);
            boolean isInt;
            try {
                isInt = (type == DataType.Int || type == DataType.Short);
            } catch (Exception e2) {
                throw TraceTable_Wrapper.wrapException(e2);
            }
            final boolean bInt = isInt;
            final String exportFile = this.table.path() + "" + name
                    + TraceTable_Wrapper.lookupStrings[0];
            final PrintWriter oPrintWriter = new PrintWriter(
                    new BufferedWriter(new FileWriter(exportFile)));
            for (int r = 0; r < this.table.rowCount(); ++r) {
                try {
                    if (saved != null) {
                        return;
                    }
                    if (bInt) {
                        oPrintWriter.println(Integer.toString(this.table
                                .getInt(r, colID)));
                    } else {
                        final float f = this.table.getFloat(r, colID);
                        if (roundValues) {
                            oPrintWriter.println(Integer.toString(Math.round(f)));
                        } else {
                            oPrintWriter.println(Float.toString(f));
                        }
                    }
                } catch (Exception e3) {
                    throw TraceTable_Wrapper.wrapException(e3);
                }
                try {
                    if (r % 100000 == 0) {
                        System.out.println(" " + r);
                    }
                } catch (Exception e2) {
                    throw TraceTable_Wrapper.wrapException(e2);
                }
                if (saved != null) {
                    break;
                }
            }
            oPrintWriter.close();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public void recomputeGridIndexer() {
        try {
            this.createDoubleIndex(this.gridIndexer, TraceTable_Wrapper.lookupStrings[10],
                    TraceTable_Wrapper.lookupStrings[8]);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public ITraceTable traceTable() {
        return this.table;
    }

    public void createIndex(final TraceTable_SingleColumnIndexer oIndexer,
            final String sColumnName) throws Exception {
        final int[] saved = TraceTable_TwoColumnIndexer.getSavedArgs();
        try {
            oIndexer.clear();
            if (!this.table.column_exists(sColumnName)) {
                return;
            }
            final int nRows = (int) this.table.rowCount();
            oIndexer.prepare_FirstPass(nRows);
            final int nColID = this.table.column_indexOfColumn(sColumnName);
            firstPass:
            {
                for (int r1 = 0; r1 < nRows; ++r1) {
                    final int nValue = this.table.getInt(r1, nColID);
                    try {
                        oIndexer.add_FirstPass(nValue);
                        if (saved == null) {
                            continue;
                        }
                        break firstPass;
                    } catch (Exception e2) {
                        throw TraceTable_Wrapper.wrapException(e2);
                    }
                }
                oIndexer.prepare_SecondPass();
            }
            for (int r = 0; r < nRows; ++r) {
                final int nValue = this.table.getInt(r, nColID);
                try {
                    oIndexer.add_SecondPass(nValue, r);
                    if (saved == null) {
                        continue;
                    }
                    return;
                } catch (Exception e3) {
                    throw TraceTable_Wrapper.wrapException(e3);
                }
            }
            oIndexer.finished_SecondPass();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    public void createDoubleIndex(final TraceTable_TwoColumnIndexer oIndexer,
            final String sColumnName1, final String sColumnName2) throws Exception {
        final int[] saved = TraceTable_TwoColumnIndexer.getSavedArgs();
        try {
            final Runtime oRuntime = Runtime.getRuntime();
            oIndexer.clear();
            if (!this.table.column_exists(sColumnName1)) {
                return;
            }
            if (!this.table.column_exists(sColumnName2)) {
                return;
            }
            final int nRows = (int) this.table.rowCount();
            final long nInitialMemory = oRuntime.freeMemory();
            System.out
                    .println(TraceTable_Wrapper.lookupStrings[2]
                            + Integer.toString((int) (nInitialMemory - oRuntime
                                    .freeMemory())));
            oIndexer.prepare_FirstPass(nRows);
            System.out
                    .println(TraceTable_Wrapper.lookupStrings[4]
                            + Integer.toString((int) (nInitialMemory - oRuntime
                                    .freeMemory())));
            final int nColID1 = this.table.column_indexOfColumn(sColumnName1);
            final int nColID2 = this.table.column_indexOfColumn(sColumnName2);
            firstPass:
            {
                for (int r1 = 0; r1 < nRows; ++r1) {
                    final int nValue1 = this.table.getInt(r1, nColID1);
                    final int nValue2 = this.table.getInt(r1, nColID2);
                    try {
                        oIndexer.add_FirstPass(nValue1, nValue2);
                        if (saved == null) {
                            continue;
                        }
                        break firstPass;
                    } catch (Exception e2) {
                        throw TraceTable_Wrapper.wrapException(e2);
                    }
                }
                System.out
                        .println(TraceTable_Wrapper.lookupStrings[1]
                                + Integer.toString((int) (nInitialMemory - oRuntime
                                        .freeMemory())));
                oIndexer.prepare_SecondPass();
                System.out
                        .println(TraceTable_Wrapper.lookupStrings[6]
                                + Integer.toString((int) (nInitialMemory - oRuntime
                                .freeMemory())));
            }
            for (int r = 0; r < nRows; ++r) {
                final int nValue1 = this.table.getInt(r, nColID1);
                final int nValue2 = this.table.getInt(r, nColID2);
                try {
                    oIndexer.add_SecondPass(nValue1, nValue2, r);
                    if (saved == null) {
                        continue;
                    }
                    return;
                } catch (Exception e3) {
                    throw TraceTable_Wrapper.wrapException(e3);
                }
            }
            System.out
                    .println(TraceTable_Wrapper.lookupStrings[3]
                            + Integer.toString((int) (nInitialMemory - oRuntime
                                    .freeMemory())));
            oIndexer.finished_SecondPass();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    @Override
    public void populateEnsemble(final Ensemble ens, final String sColumnName,
            final int lowVal, final int highVal, final String sGroupColumnName,
            final int lowVal2, final int highVal2) throws Exception {
        try {
            System.currentTimeMillis();
            this.table.populateEnsemble(ens, sColumnName, lowVal, highVal,
                    sGroupColumnName, lowVal2, highVal2);
            System.currentTimeMillis();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    @Override
    public void prepareIndexColumn(final String sColumnName, final int nLowKey,
            final int nHighKey) throws Exception {
        final int[] saved = TraceTable_TwoColumnIndexer.getSavedArgs();
        try {
            this.matchCount = 0;
            if (sColumnName.equalsIgnoreCase(TraceTable_Wrapper.lookupStrings[12])
                    && this.shotIndexer.valid()) {
                try {
                    for (int r = nLowKey; r <= nHighKey; ++r) {
                        this.matchCount = this.shotIndexer.get(r, this.matchCount,
                                this.rowBuffer);
                        if (saved != null) {
                            break;
                        }
                    }
                } catch (Exception e2) {
                    throw TraceTable_Wrapper.wrapException(e2);
                }
            } else if (sColumnName.equalsIgnoreCase(TraceTable_Wrapper.lookupStrings[5])
                    && this.receiverIndexer.valid()) {
                try {
                    for (int r = nLowKey; r <= nHighKey; ++r) {
                        this.matchCount = this.receiverIndexer.get(r,
                                this.matchCount, this.rowBuffer);
                        if (saved != null) {
                            break;
                        }
                    }
                } catch (Exception e2) {
                    throw TraceTable_Wrapper.wrapException(e2);
                }
            } else {
                final int colID = this.table.column_indexOfColumn(sColumnName);
                for (int r2 = 0; r2 < this.table.rowCount(); ++r2) {
                    final int nValue = this.table.getInt(r2, colID);
                    try {
                        if (saved != null) {
                            return;
                        }
                        if (nValue >= nLowKey && nValue <= nHighKey) {
                            try {
                                this.rowBuffer.putInt(this.matchCount, r2);
                                ++this.matchCount;
                            } catch (Exception e3) {
                                throw TraceTable_Wrapper.wrapException(e3);
                            }
                        }
                    } catch (Exception e3) {
                        try {
                            throw TraceTable_Wrapper.wrapException(e3);
                        } catch (Exception e2) {
                            throw TraceTable_Wrapper.wrapException(e2);
                        }
                    }
                    if (saved != null) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    @Override
    public void populateEnsemble(final Ensemble ens, final String sColumnName,
            final int nLowKey, final int nHighKey) throws Exception {
        final int[] saved = TraceTable_TwoColumnIndexer.getSavedArgs();
        try {
            if (sColumnName.equalsIgnoreCase(TraceTable_Wrapper.lookupStrings[9])
                    && this.shotIndexer.valid()) {
                try {
                    this.matchCount = 0;
                    for (int r = nLowKey; r <= nHighKey; ++r) {
                        this.matchCount = this.shotIndexer.get(r, this.matchCount,
                                this.rowBuffer);
                        if (saved != null) {
                            return;
                        }
                    }
                    this.table.populateEnsemble(ens, this.rowBuffer,
                            this.matchCount);
                } catch (Exception e2) {
                    throw TraceTable_Wrapper.wrapException(e2);
                }
            } else if (sColumnName.equalsIgnoreCase(TraceTable_Wrapper.lookupStrings[7])
                    && this.receiverIndexer.valid()) {
                try {
                    this.matchCount = 0;
                    for (int r = nLowKey; r <= nHighKey; ++r) {
                        this.matchCount = this.receiverIndexer.get(r,
                                this.matchCount, this.rowBuffer);
                        if (saved != null) {
                            return;
                        }
                    }
                    this.table.populateEnsemble(ens, this.rowBuffer,
                            this.matchCount);
                } catch (Exception e2) {
                    throw TraceTable_Wrapper.wrapException(e2);
                }
            } else {
                this.table.populateEnsemble(ens, sColumnName, nLowKey, nHighKey);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    public void populateEnsemble(final Ensemble ens, final String sColumnName,
            final List<Integer> nKeys) throws Exception {
        final int[] saved = TraceTable_TwoColumnIndexer.getSavedArgs();
        try {
            if (sColumnName.equalsIgnoreCase(TraceTable_Wrapper.lookupStrings[12])
                    && this.shotIndexer.valid()) {
                try {
                    this.matchCount = 0;
                    for (final Integer r : nKeys) {
                        this.matchCount = this.shotIndexer.get(r,
                                this.matchCount, this.rowBuffer);
                        if (saved != null) {
                            return;
                        }
                    }
                    this.table.populateEnsemble(ens, this.rowBuffer,
                            this.matchCount);
                } catch (Exception e2) {
                    throw TraceTable_Wrapper.wrapException(e2);
                }
            } else if (sColumnName.equalsIgnoreCase(TraceTable_Wrapper.lookupStrings[5])
                    && this.receiverIndexer.valid()) {
                try {
                    this.matchCount = 0;
                    for (final Integer r : nKeys) {
                        this.matchCount = this.receiverIndexer.get(r,
                                this.matchCount, this.rowBuffer);
                        if (saved != null) {
                            return;
                        }
                    }
                    this.table.populateEnsemble(ens, this.rowBuffer,
                            this.matchCount);
                } catch (Exception e2) {
                    throw TraceTable_Wrapper.wrapException(e2);
                }
            } else {
                this.table.populateEnsemble(ens, sColumnName, nKeys);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    @Override
    public void setIntValueUsingPreparedIndices(final String sColumnName,
            final int nValue) throws Exception {
        final int[] saved = TraceTable_TwoColumnIndexer.getSavedArgs();
        try {
            if (!this.table.column_exists(sColumnName)) {
                return;
            }
            final int nColID = this.table.column_indexOfColumn(sColumnName);
            for (int i = 0; i < this.matchCount; ++i) {
                final int nRow = this.rowBuffer.getInt(i);
                try {
                    this.table.putInt(nRow, nColID, nValue);
                    if (saved == null) {
                        continue;
                    }
                    break;
                } catch (Exception e2) {
                    throw TraceTable_Wrapper.wrapException(e2);
                }
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    private static Exception wrapException(final Exception e) {
        return e;
    }

    @Override
    public String path() {
        return this.table.path();
    }

    private static final String[] lookupStrings;

    // Decodes the XOR-encoded lookup string table at class load.
    static {
        final String[] decodeTable = new String[13];
        int lookupIndex = 0;
        String encodedData = "";
        int dataLength = ""
                .length();
        char segmentLength = '\u000b';
        int position = -1;
        outer:
        while (dataLength > 0) {
            int key = 95;
            position++;
            String segment = encodedData.substring(position, position + segmentLength);
            int mode = -1;
            while (true) {
                final int currentMode = mode;
                final char[] decryptedBuffer = segment.toCharArray();
                final int length = decryptedBuffer.length;
                final int currentKey = key;
                int pos = 0;
                while (true) {
                    if (length <= pos) {
                        final String decryptedSegment = new String(decryptedBuffer)
                                .intern();
                        switch (currentMode) {
                            case 0:
                                decodeTable[lookupIndex++] = decryptedSegment;
                                if ((position += segmentLength) < dataLength) {
                                    segmentLength = encodedData.charAt(position);
                                    break;
                                }
                                break outer;
                            default:
                                decodeTable[lookupIndex++] = decryptedSegment;
                                if ((position += segmentLength) < dataLength) {
                                    segmentLength = encodedData.charAt(position);
                                    continue outer;
                                }
                                encodedData = "";
                                dataLength = "".length();
                                segmentLength = '\u0005';
                                position = -1;
                                break;
                        }
                        key = 82;
                        position++;
                        segment = encodedData.substring(position, position + segmentLength);
                        mode = 0;
                        break;
                    }
                    final char cChar = decryptedBuffer[pos];
                    int xorKey;
                    switch (pos % 7) {
                        case 0:
                            xorKey = 109;
                            break;
                        case 1:
                            xorKey = 15;
                            break;
                        case 2:
                            xorKey = 120;
                            break;
                        case 3:
                            xorKey = 51;
                            break;
                        case 4:
                            xorKey = 126;
                            break;
                        case 5:
                            xorKey = 93;
                            break;
                        default:
                            xorKey = 91;
                            break;
                    }
                    decryptedBuffer[pos] = (char) (cChar ^ (currentKey ^ xorKey));
                    pos++;
                }
            }
        }
        lookupStrings = decodeTable;
    }

}
