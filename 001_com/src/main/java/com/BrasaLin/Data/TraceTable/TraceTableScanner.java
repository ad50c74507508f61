package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Windows.Java2D.Paintables.PolygonPaintable;

import java.util.Iterator;

public abstract class TraceTableScanner {

    protected com.BrasaLin.Refraction.RefractionSession refraction;
    protected HashMap_Integer shotIndexMap;
    protected Table_Abstract shotTable;
    protected HashMap_Integer receiverIndexMap;
    protected Table_Abstract receiverTable;
    protected com.BrasaLin.Refraction.DelayTime.DelayTimeList delayTime;
    protected int delayCount;
    protected ITraceTableScannerMonitor monitor;
    protected ITraceTable traceTable;
    protected long rowIndex;
    protected int amplitudeColumn;
    protected int timeColumn = -9999;
    protected int qualityColumn = -9999;
    protected int auxColumn = -9999;
    protected int shotColumn;
    protected int receiverColumn;
    protected int shotStatusColumn;
    protected int shotFoldColumn;
    protected int shotXColumn;
    protected int shotYColumn;
    protected int shotZColumn;
    protected int shotWeightColumn;
    protected int shotFlagColumn;
    protected int receiverIntColumn;
    protected int receiverStatusColumn;
    protected int receiverXColumn;
    protected int receiverYColumn;
    protected int receiverZColumn;
    protected int receiverFlagColumn;
    protected java.util.ArrayList<RangeFilter> ranges = new java.util.ArrayList<RangeFilter>();
    protected java.util.ArrayList<RangeFilter> activeRanges = new java.util.ArrayList<RangeFilter>();
    protected PolygonPaintable filter;
    protected boolean filterEnabled = false;
    public boolean filterOnA = false;
    public boolean filterOnB = false;
    public boolean checkA;
    public boolean checkB;
    public boolean checkC;
    public boolean checkD;
    protected boolean insideA;
    protected boolean insideB;
    protected boolean insideC;
    protected int qualityValue;
    protected long timeValue;
    protected int shotIndex;
    protected int shotRow;
    protected double shotX;
    protected double shotY;
    protected double shotZ;
    protected double weightValue;
    protected boolean shotFlag;
    protected int shotInt;
    protected int foldValue;
    protected int receiverIndex;
    protected int receiverRow;
    protected double receiverX;
    protected double receiverY;
    protected double receiverZ;
    protected boolean receiverFlag;
    protected int receiverInt;
    protected int receiverStatus;
    protected double midX;
    protected double midY;
    protected double offset;
    protected double angle;
    protected float amplitude;
    protected int delayBin;
    protected int auxValue;
    protected int auxIndex;
    protected int qIndex;
    protected int aIndex;
    protected int tIndex;
    private static int[] scratchArray;
    private static final String[] lookupStrings;

    public void addRange(String name, String column, double minValue, double maxValue) {
        try {
            if (name != null && column != null) {
                RangeFilter range = new RangeFilter();
                range.name = name;
                range.column = column;
                range.minValue = minValue;
                range.maxValue = maxValue;
                this.ranges.add(range);
            }
        } catch (Exception e_) {
            ExceptionMonitor.add(e_);
        }
    }

    public int rangeCount() {
        return this.activeRanges.size();
    }

    public RangeFilter getRange(int index) {
        try {
            return (RangeFilter)this.activeRanges.get(index);
        } catch (Exception e_) {
            ExceptionMonitor.add(e_);
            return null;
        }
    }

    public RangeFilter findRange(String name, String column) {
        int[] scratch = getScratch();

        try {
            try {
                if (name == null || column == null) {
                    return null;
                }
            } catch (Exception e) {
                throw wrapException(e);
            }

            Iterator iterator = this.activeRanges.iterator();

            do {
                if (!iterator.hasNext()) {
                    return null;
                }

                RangeFilter item = (RangeFilter)iterator.next();

                try {
                    if (name.equalsIgnoreCase(item.name) && column.equalsIgnoreCase(item.column)) {
                        return item;
                    }
                } catch (Exception e) {
                    throw wrapException(e);
                }
            } while(scratch == null);

            return null;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    public TraceTableScanner() {
        this.checkA = this.checkB = this.checkC = this.checkD = false;
        this.insideA = this.insideB = this.insideC = false;
        this.qualityValue = -99999;
        this.timeValue = -99999L;
        this.delayBin = 0;
        this.auxValue = 0;
        this.auxIndex = this.qIndex = -9999;
        this.aIndex = this.tIndex = -9999999;
        if (com.BrasaLin.Refraction.RefractionSession.getScratch() != null) {
            setScratch(new int[4]);
        }
    }

    public abstract void scanRow() throws Exception;

    public abstract void finish() throws Exception;

    public void scan(ITraceTable traceTable, ITraceTableScannerMonitor monitor) throws Exception {
        try {
            this.scanTable(traceTable, monitor, false);
        } catch (Exception e_) {
            ExceptionMonitor.add(e_);
            throw e_;
        }
    }

    public void scanTable(ITraceTable traceTable, ITraceTableScannerMonitor monitor, boolean getTraceCount) throws Exception {
        int[] scratch = getScratch();

        try {
            try {
                this.traceTable = traceTable;
                this.refraction = com.BrasaLin.Refraction.RefractionSession.getInstance();
                this.filter = this.refraction.getPolygonPaintable();
                this.filterEnabled = this.filter.isValid();
                if (!this.filterEnabled) {
                    this.filterOnA = this.filterOnB = false;
                    this.checkA = this.checkB = this.checkC = this.checkD = false;
                }
            } catch (Exception e) {
                throw wrapException(e);
            }

            try {
                this.delayTime = this.refraction.getDelayTimeSettings().getDelayTimeList();
                this.delayCount = this.delayTime.getLayerCount();
                this.shotIndexMap = this.refraction.getShotIndexMap();
                this.shotTable = this.refraction.shotTable();
                this.shotXColumn = this.shotTable.column_indexOfColumn(lookupStrings[5]);
                this.shotYColumn = this.shotTable.column_indexOfColumn(lookupStrings[12]);
                this.shotZColumn = this.shotTable.column_indexOfColumn(lookupStrings[25]);
                this.shotWeightColumn = this.shotTable.column_indexOfColumn(lookupStrings[24]);
                this.shotStatusColumn = this.shotTable.column_indexOfColumn(lookupStrings[23]);
                this.shotFoldColumn = this.shotTable.column_indexOfColumn(lookupStrings[30]);
                this.shotFlagColumn = -9999;
                if (this.shotTable.column_exists(lookupStrings[31])) {
                    this.shotFlagColumn = this.shotTable.column_indexOfColumn(lookupStrings[15]);
                }
            } catch (Exception e) {
                throw wrapException(e);
            }

            try {
                this.receiverIndexMap = this.refraction.getReceiverIndexMap();
                this.receiverTable = this.refraction.receiverTable();
                this.receiverXColumn = this.receiverTable.column_indexOfColumn(lookupStrings[18]);
                this.receiverYColumn = this.receiverTable.column_indexOfColumn(lookupStrings[2]);
                this.receiverZColumn = this.receiverTable.column_indexOfColumn(lookupStrings[20]);
                this.receiverFlagColumn = this.receiverTable.column_indexOfColumn(lookupStrings[26]);
                this.receiverIntColumn = this.receiverTable.column_indexOfColumn(lookupStrings[4]);
                this.receiverStatusColumn = this.receiverTable.column_indexOfColumn(lookupStrings[29]);
                if (this.traceTable.column_exists(lookupStrings[3])) {
                    this.auxIndex = this.traceTable.column_indexOfColumn(lookupStrings[8]);
                }
            } catch (Exception e) {
                throw wrapException(e);
            }

            try {
                if (this.traceTable.column_exists(lookupStrings[13])) {
                    this.qIndex = this.traceTable.column_indexOfColumn(lookupStrings[22]);
                }
            } catch (Exception e) {
                throw wrapException(e);
            }

            try {
                this.shotColumn = this.traceTable.column_indexOfColumn(lookupStrings[0]);
                this.receiverColumn = this.traceTable.column_indexOfColumn(lookupStrings[1]);
                this.amplitudeColumn = this.traceTable.column_indexOfColumn(lookupStrings[11]);
                if (this.traceTable.column_exists(lookupStrings[19])) {
                    this.auxColumn = this.traceTable.column_indexOfColumn(lookupStrings[16]);
                }
            } catch (Exception e) {
                throw wrapException(e);
            }

            try {
                if (this.traceTable.column_exists(lookupStrings[7])) {
                    this.qualityColumn = this.traceTable.column_indexOfColumn(lookupStrings[6]);
                }
            } catch (Exception e) {
                throw wrapException(e);
            }

            try {
                if (this.traceTable.column_exists(lookupStrings[17])) {
                    this.timeColumn = this.traceTable.column_indexOfColumn(lookupStrings[28]);
                }
            } catch (Exception e) {
                throw wrapException(e);
            }

            // Bind each range to the table that holds its column
            int counter;
            Iterator iterator = this.ranges.iterator();

            while (true) {
                if (!iterator.hasNext()) {
                    counter = 0;
                    break;
                }

                RangeFilter rr = (RangeFilter)iterator.next();

                try {
                    rr.table = null;
                    rr.hasColumn = false;
                    rr.isTimeRange = false;
                    counter = rr.name.equalsIgnoreCase(lookupStrings[10]) ? 1 : 0;
                    if (scratch != null) {
                        break;
                    }

                    if (counter != 0) {
                        if (traceTable.column_exists(rr.column)) {
                            rr.columnIndex = traceTable.column_indexOfColumn(rr.column);
                            rr.hasColumn = true;
                            this.activeRanges.add(rr);
                        }

                        if (rr.column.equalsIgnoreCase(lookupStrings[21])) {
                            rr.isTimeRange = true;
                            this.activeRanges.add(rr);
                        }
                    }
                } catch (Exception e) {
                    throw wrapException(e);
                }

                try {
                    if (rr.name.equalsIgnoreCase(lookupStrings[9]) && this.shotTable.column_exists(rr.column)) {
                        rr.table = this.shotTable;
                        rr.columnIndex = this.shotTable.column_indexOfColumn(rr.column);
                        this.activeRanges.add(rr);
                    }
                } catch (Exception e) {
                    throw wrapException(e);
                }

                try {
                    if (rr.name.equalsIgnoreCase(lookupStrings[27]) && this.receiverTable.column_exists(rr.column)) {
                        rr.table = this.receiverTable;
                        rr.columnIndex = this.receiverTable.column_indexOfColumn(rr.column);
                        this.activeRanges.add(rr);
                    }
                } catch (Exception e) {
                    throw wrapException(e);
                }
            }

            try {
                if (getTraceCount && this.timeColumn >= 0) {
                    // Counts rows whose stored index differs from their position
                    try {
                        int check;
                        this.rowIndex = 0L;
                        while (true) {
                            if (this.rowIndex >= traceTable.rowCount()) {
                                check = counter;
                                break;
                            }

                            long rowIndex = traceTable.getLong(this.rowIndex, this.timeColumn);
                            check = Long.compare(rowIndex, this.rowIndex);
                            if (scratch != null) {
                                break;
                            }

                            if (check != 0) {
                                ++counter;
                            }

                            ++this.rowIndex;
                        }

                        if (check >= 1) {
                            System.out.println(lookupStrings[14] + counter);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                throw wrapException(e);
            }

            this.rowIndex = 0L;

            while (true) {
                if (this.rowIndex >= traceTable.rowCount()) {
                    traceTable.saveCurrentSection();
                    break;
                }

                this.auxValue = -9999;
                if (scratch != null) {
                    break;
                }

                try {
                    if (this.auxColumn >= 0) {
                        this.auxValue = traceTable.getInt(this.rowIndex, this.auxColumn);
                    }
                } catch (Exception e) {
                    throw wrapException(e);
                }

                try {
                    this.qualityValue = -99999;
                    if (this.qualityColumn >= 0) {
                        this.qualityValue = traceTable.getInt(this.rowIndex, this.qualityColumn);
                    }
                } catch (Exception e) {
                    throw wrapException(e);
                }

                try {
                    this.timeValue = -9999L;
                    if (this.timeColumn >= 0) {
                        this.timeValue = traceTable.getLong(this.rowIndex, this.timeColumn);
                    }
                } catch (Exception e) {
                    throw wrapException(e);
                }

                try {
                    if (this.qIndex >= 0) {
                        this.tIndex = traceTable.getInt(this.rowIndex, this.qIndex);
                    }
                } catch (Exception e) {
                    throw wrapException(e);
                }

                try {
                    if (this.auxIndex >= 0) {
                        this.aIndex = traceTable.getInt(this.rowIndex, this.auxIndex);
                    }
                } catch (Exception e) {
                    throw wrapException(e);
                }

                this.amplitude = (float)traceTable.getInt(this.rowIndex, this.amplitudeColumn);
                this.shotIndex = traceTable.getInt(this.rowIndex, this.shotColumn);
                this.receiverIndex = traceTable.getInt(this.rowIndex, this.receiverColumn);

                // Rows with an unknown receiver or shot are skipped
                if (this.receiverIndexMap.containsKey(this.receiverIndex) && this.shotIndexMap.containsKey(this.shotIndex)) {
                    this.receiverRow = this.receiverIndexMap.get(this.receiverIndex);
                    this.shotRow = this.shotIndexMap.get(this.shotIndex);
                    this.receiverInt = this.receiverTable.getInt(this.receiverRow, this.receiverIntColumn);
                    this.receiverStatus = this.receiverTable.getInt(this.receiverRow, this.receiverStatusColumn);
                    this.receiverX = this.receiverTable.getDouble(this.receiverRow, this.receiverXColumn);
                    this.receiverY = this.receiverTable.getDouble(this.receiverRow, this.receiverYColumn);
                    this.receiverZ = this.receiverTable.getDouble(this.receiverRow, this.receiverZColumn);
                    this.receiverFlag = this.receiverTable.getBool(this.receiverRow, this.receiverFlagColumn);
                    this.shotInt = this.shotTable.getInt(this.shotRow, this.shotStatusColumn);
                    this.foldValue = this.shotTable.getInt(this.shotRow, this.shotFoldColumn);
                    this.shotX = this.shotTable.getDouble(this.shotRow, this.shotXColumn);
                    this.shotY = this.shotTable.getDouble(this.shotRow, this.shotYColumn);
                    this.shotZ = this.shotTable.getDouble(this.shotRow, this.shotZColumn);
                    this.shotFlag = this.shotTable.getBool(this.shotRow, this.shotWeightColumn);
                    if (this.shotFlagColumn >= 0) {
                        this.weightValue = this.shotTable.getDouble(this.shotRow, this.shotFlagColumn);
                    } else {
                        this.weightValue = 0.0D;
                    }

                    this.midX = 0.5D * (this.receiverX + this.shotX);
                    this.midY = 0.5D * (this.receiverY + this.shotY);
                    double dX = this.receiverX - this.shotX;
                    double dY = this.receiverY - this.shotY;

                    try {
                        this.offset = Math.sqrt(dX * dX + dY * dY);
                        this.angle = 0.0D;
                        if (this.offset > 0.1D) {
                            this.angle = Math.atan2(dY, dX);
                        }
                    } catch (Exception e) {
                        throw wrapException(e);
                    }

                    try {
                        if (this.delayCount >= 1) {
                            this.delayBin = this.delayTime.indexOf(this.midX, this.midY, this.offset);
                        }
                    } catch (Exception e) {
                        throw wrapException(e);
                    }

                    iterator = this.activeRanges.iterator();

                    while (iterator.hasNext()) {
                        RangeFilter rr = (RangeFilter)iterator.next();

                        try {
                            if (rr.table == this.shotTable) {
                                rr.value = this.shotTable.getDouble(this.shotRow, rr.columnIndex);
                            }
                        } catch (Exception e) {
                            throw wrapException(e);
                        }

                        try {
                            if (rr.table == this.receiverTable) {
                                rr.value = this.receiverTable.getDouble(this.receiverRow, rr.columnIndex);
                            }
                        } catch (Exception e) {
                            throw wrapException(e);
                        }

                        try {
                            if (rr.hasColumn) {
                                rr.value = traceTable.getFloat(this.rowIndex, rr.columnIndex);
                            }
                        } catch (Exception e) {
                            throw wrapException(e);
                        }

                        try {
                            if (rr.isTimeRange) {
                                rr.value = this.offset;
                            }
                        } catch (Exception e) {
                            throw wrapException(e);
                        }

                        double SMALLVAL = 1.0E-10D;
                        double minValue = rr.minValue - SMALLVAL;
                        double maxValue = rr.maxValue + SMALLVAL;

                        try {
                            if (rr.value >= minValue && rr.value <= maxValue) {
                                rr.inRange = true;
                            } else {
                                rr.inRange = false;
                            }
                        } catch (Exception e) {
                            throw wrapException(e);
                        }
                    }

                    try {
                        if (this.filterEnabled) {
                            if (this.filterOnA) {
                                this.insideA = this.filter.containsPoint(this.shotX, this.shotY);
                            }

                            if (this.checkA) {
                                this.insideB = this.filter.containsPoint(this.receiverX, this.receiverY);
                            }

                            if (this.checkC) {
                                this.insideC = this.filter.containsPoint(this.midX, this.midY);
                            }
                        }
                    } catch (Exception e) {
                        throw wrapException(e);
                    }

                    this.scanRow();

                    if (this.rowIndex % 50000L == 0L) {
                        long numRows = traceTable.rowCount();
                        double percent = 100.0D * (double)this.rowIndex / (double)numRows;
                        try {
                            if (monitor != null) {
                                monitor.setPercentDone(percent);
                            }
                        } catch (Exception e) {
                            throw wrapException(e);
                        }
                    }
                }

                ++this.rowIndex;
            }

            this.finish();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    public static void setScratch(int[] scratch) {
        scratchArray = scratch;
    }

    public static int[] getScratch() {
        return scratchArray;
    }

    private static Exception wrapException(Exception e) {
        return e;
    }

    static {
        // Decodes two blocks of length-prefixed chunks, each XORed with its own key
        String[] decodedStrings = new String[32];
        int numStrings = 0;
        setScratch(null);
        String encoded = "";
        int numEntries = "".length();
        char currentChar = '\u0006';
        int operationStatus = -1;
        int key = 19;
        boolean lastBlock = false;

        while (numEntries > 0) {
            ++operationStatus;
            char[] cArr = encoded.substring(operationStatus, operationStatus + currentChar).toCharArray();

            for (int i = 0; i < cArr.length; ++i) {
                int maskValue;
                switch (i % 7) {
                    case 0 -> maskValue = 73;
                    case 1 -> maskValue = 9;
                    case 2 -> maskValue = 2;
                    case 3 -> maskValue = 40;
                    case 4 -> maskValue = 79;
                    case 5 -> maskValue = 56;
                    default -> maskValue = 116;
                }

                cArr[i] = (char)(cArr[i] ^ (key ^ maskValue));
            }

            String dStr = new String(cArr).intern();
            decodedStrings[numStrings++] = dStr;
            operationStatus += currentChar;
            if (operationStatus < numEntries) {
                currentChar = encoded.charAt(operationStatus);
            } else if (lastBlock) {
                break;
            } else {
                encoded = "";
                numEntries = "".length();
                currentChar = '\u000b';
                operationStatus = -1;
                key = 46;
                lastBlock = true;
            }
        }

        lookupStrings = decodedStrings;
    }

    public static class RangeFilter {
        public String name;
        public String column;
        public double minValue;
        public double maxValue;
        public int columnIndex;
        public Table_Abstract table;
        public boolean hasColumn = false;
        public boolean isTimeRange = false;
        public double value;
        public boolean inRange;
    }


    /**
     * Predicate of the scanners that write SEG-Y traces and travel times (SegyTraceBuffer, MinimumTravelTimeTrace):
     * null, the value with which each row is handled in full.
     */
    public static int[] modeFlags() {
        return null;
    }
}
