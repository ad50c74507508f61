package com.BrasaLin.Ensemble.Worker.Import;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Stack.StackLibrary;
import com.BrasaLin.Stack.StackLine;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class GridImportWorker extends EnsembleWorker_Base implements ItemListener {
    protected int currentInline;
    protected int currentCrossline;
    protected int minCrossline = Integer.MAX_VALUE;
    protected int maxCrossline = Integer.MIN_VALUE;
    protected int minInlineGrid = Integer.MAX_VALUE;
    protected int maxInlineGrid = Integer.MIN_VALUE;
    protected JTextField sampleCountField;
    protected float sampleInterval = 4.0F;
    protected JTextField sampleIntervalField;
    protected LinearLayoutWidget editorPanel = null;
    protected int sampleCount = 500;
    protected long[] sampleBuffer = new long[1000];
    protected long ensemblesDone = 0L;
    protected long totalEnsembles = 0L;
    protected Ensemble outputEnsemble = null;
    protected Ensemble currentEnsemble = new Ensemble();
    protected int minInline = Integer.MAX_VALUE;
    protected int maxInline = Integer.MIN_VALUE;
    protected int currentIndex;
    protected RefractionSession refractionProcessor;
    protected StackLine stackLayer;
    private static final String[] stringTable;

    public GridImportWorker() {
        try {
            this.title = stringTable[11];
            this.title = stringTable[4];
            this.category = stringTable[14];
            this.acceptsInput = false;
            this.isSource = true;
            this.editable = true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

    }

    @Override
    public String uniqueID() {
        return stringTable[8];
    }

    protected boolean initInlineRange() {
        RefractionSession[] guard = ImportSupport.sessions();
        try {
            this.minInline = Integer.MAX_VALUE;
            this.maxInline = Integer.MIN_VALUE;
            ITraceTable TableRoot = this.refractionProcessor.getTraceData().traceTable();
            int inlineColumn = TableRoot.column_indexOfColumn(stringTable[3]);
            long row = 0L;

            while (true) {
                if (row >= TableRoot.rowCount()) {
                    this.currentIndex = this.minInline;
                    this.totalEnsembles = (long) (this.maxInline - this.minInline + 1);
                    break;
                }

                int inline = TableRoot.getInt(row, inlineColumn);
                this.maxInline = Math.max(this.maxInline, inline);
                this.minInline = Math.min(this.minInline, inline);
                ++row;
                if (guard != null) {
                    break;
                }
            }

            return this.minInline < this.maxInline;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
    }

    protected boolean initGridRange() {
        RefractionSession[] guard = ImportSupport.sessions();
        try {
            this.minInlineGrid = Integer.MAX_VALUE;
            this.maxInlineGrid = Integer.MIN_VALUE;
            this.minCrossline = Integer.MAX_VALUE;
            this.maxCrossline = Integer.MIN_VALUE;
            ITraceTable TableRoot = this.refractionProcessor.getTraceData().traceTable();
            int inlineColumn = TableRoot.column_indexOfColumn(stringTable[1]);
            int crosslineColumn = TableRoot.column_indexOfColumn(stringTable[16]);
            long row = 0L;

            while (true) {
                if (row >= TableRoot.rowCount()) {
                    this.currentInline = this.minInlineGrid - 1;
                    this.currentCrossline = this.minCrossline;
                    this.totalEnsembles = (long) (this.maxInlineGrid - this.minInlineGrid + 1) * (long) (this.maxCrossline - this.minCrossline + 1);
                    break;
                }

                int inline = TableRoot.getInt(row, inlineColumn);
                int crossline = TableRoot.getInt(row, crosslineColumn);
                this.maxInlineGrid = Math.max(this.maxInlineGrid, inline);
                this.minInlineGrid = Math.min(this.minInlineGrid, inline);
                this.maxCrossline = Math.max(this.maxCrossline, crossline);
                this.minCrossline = Math.min(this.minCrossline, crossline);
                ++row;
                if (guard != null) {
                    break;
                }
            }

            return this.minInlineGrid < this.maxInlineGrid;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
    }

    /** takes the open project and the inline (or, on an areal survey, inline/crossline) range of its traces */
    @Override
    public boolean prepareSource() {
        this.refractionProcessor = RefractionSession.getInstance();
        this.ensemblesDone = 0L;
        return this.refractionProcessor.is3D() ? this.initGridRange() : this.initInlineRange();
    }

    @Override
    public boolean hasMoreEnsembles() {
        RefractionSession[] guard = ImportSupport.sessions();
        try {
            boolean option = this.parameters.bool_get(stringTable[19], false);
            this.refractionProcessor.setRedrawEnabled(option);
            this.currentEnsemble.clearTraces(false);
            RefractionSession refractionSession = RefractionSession.getInstance();
            if (this.stackLayer == null) {
                this.sampleCount = this.parameters.int_get(stringTable[0], 500);
                this.sampleInterval = (float) this.parameters.double_get(stringTable[7], 4.0D);
                StackLibrary library = refractionSession.getStackLibrary();
                String layerName = (String) library.getStackNames().get(0);
                this.stackLayer = library.get(layerName);
                this.stackLayer.setSampling(0.0F, this.sampleInterval, this.sampleCount);
            }

            boolean traceAdded = false;
            if (this.refractionProcessor.is3D()) {
                if (this.currentInline >= this.maxInlineGrid) {
                    this.currentInline = this.minInlineGrid - 1;
                    ++this.currentCrossline;
                }

                if (this.currentCrossline > this.maxCrossline) {
                    return false;
                }

                ++this.currentInline;
                refractionSession.getGrid3D().setInlineCrossline(this.currentInline, this.currentCrossline);
                double x = refractionSession.getGrid3D().worldX;
                double y = refractionSession.getGrid3D().worldY;
                float[] outputData = this.stackLayer.traceAt(x, y);
                this.currentEnsemble.clearTraces(false);
                int inlineKey = this.currentEnsemble.dictionary().addEntry(stringTable[15], stringTable[2], DataType.Int);
                int crosslineKey = this.currentEnsemble.dictionary().addEntry(stringTable[17], stringTable[21], DataType.Int);
                int xKey = this.currentEnsemble.dictionary().addEntry(stringTable[17], stringTable[20], DataType.Double);
                int yKey = this.currentEnsemble.dictionary().addEntry(stringTable[17], stringTable[22], DataType.Double);
                EnsembleTrace ensTrace = this.currentEnsemble.addTrace();
                ensTrace.data().insertArray(outputData, this.sampleCount);
                ensTrace.data().setFirstSampleCoord(0.0F);
                ensTrace.data().setSampleInterval(this.sampleInterval);
                ensTrace.header().putInt(inlineKey, this.currentInline);
                ensTrace.header().putInt(crosslineKey, this.currentCrossline);
                ensTrace.header().putDouble(xKey, x);
                ensTrace.header().putDouble(yKey, y);
                traceAdded = guard == null;
            }

            if (!traceAdded) {
                if (this.currentIndex >= this.maxInline) {
                    return false;
                }

                ++this.currentIndex;
            }

            this.refractionProcessor.setRedrawEnabled(false);
            ++this.ensemblesDone;
            return true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
    }

    public long getTotalEnsembles() {
        return this.totalEnsembles;
    }

    public long getEnsemblesDone() {
        return this.ensemblesDone;
    }

    @Override
    public double percentDone() {
        return this.totalEnsembles > 0L ? 100.0D * (double) this.ensemblesDone / (double) this.totalEnsembles : 0.0D;
    }

    @Override
    public Ensemble nextEnsemble() {
        return this.currentEnsemble;
    }

    @Override
    public void getParametersFromWidget() {
        try {
            if (this.editorPanel == null) {
                return;
            }

            double sampleIntervalVal = Tools_Widget.extractDouble(this.sampleIntervalField, 4.0D, 1.0D, 0.0D);
            int sampleCountVal = Tools_Widget.extractInteger(this.sampleCountField, 500, 5, 5000);
            this.parameters.double_put(stringTable[5], sampleIntervalVal);
            this.parameters.int_put(stringTable[12], sampleCountVal);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

    }

    @Override
    public boolean hasEditorWidget() {
        return true;
    }

    @Override
    public JComponent editorWidget() throws Exception {
        try {
            if (this.editorPanel == null) {
                this.editorPanel = LinearLayoutWidget.vert(3, null);
                this.sampleCountField = new JTextField(this.parameters.string_get(stringTable[0], stringTable[6]));
                this.sampleIntervalField = new JTextField(this.parameters.string_get(stringTable[7], ""));
                GridLayoutWidget theoffsetGroup = this.editorPanel.createGridLayoutWidget(0, 0);
                theoffsetGroup.addSimple(0, new JLabel(stringTable[10]), this.sampleIntervalField);
                theoffsetGroup.addSimple(0, new JLabel(stringTable[13]), this.sampleCountField);
                this.editorPanel.addStretch(10);
                this.getParametersFromWidget();
            }

            return this.editorPanel;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        try {
            this.getParametersFromWidget();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

    }

    public void reloadEditorWidgetFromParams() {
    }

    protected void work(Ensemble ensemble) throws Exception {
        try {
            this.outputEnsemble = ensemble;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            this.workSucceeded = false;
            this.statusMessage = e.getMessage();
        }

    }

    public int outputCount() {
        return 1;
    }

    public boolean outputValid(int OutputIdx) throws Exception {
        try {
            if (OutputIdx != 0) {
                return false;
            } else {
                return this.outputEnsemble != null;
            }
        } catch (Exception e) {
            throw e;
        }
    }

    public String outputName(int OutputIdx) throws Exception {
        try {
            if (OutputIdx == 0) {
                return stringTable[18];
            }
        } catch (Exception e) {
            throw e;
        }

        return stringTable[9];
    }

    @Override
    public Ensemble output(int OutputIdx) throws Exception {
        try {
            return OutputIdx == 0 ? this.outputEnsemble : null;
        } catch (Exception e) {
            throw e;
        }
    }

    // Decodes the packed string table chunk by chunk.
    static {
        String[] table = new String[23];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0005';
        int pos = -1;
        int seed = 83;
        boolean lastPart = false;
        while (packedLength > 0) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                switch (k % 7) {
                    case 0:
                        mask = 4;
                        break;
                    case 1:
                        mask = 125;
                        break;
                    case 2:
                        mask = 12;
                        break;
                    case 3:
                        mask = 58;
                        break;
                    case 4:
                        mask = 109;
                        break;
                    case 5:
                        mask = 77;
                        break;
                    default:
                        mask = 68;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (seed ^ mask));
            }
            table[count++] = new String(chars).intern();
            if ((pos += chunkLength) < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            if (lastPart) {
                break;
            }
            packed = "";
            packedLength = "".length();
            chunkLength = '\t';
            pos = -1;
            seed = 46;
            lastPart = true;
        }
        stringTable = table;
    }
}
