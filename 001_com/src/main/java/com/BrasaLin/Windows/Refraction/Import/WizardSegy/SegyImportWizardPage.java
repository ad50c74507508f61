/*
 * Builds a wizard page for importing SEG-Y files, where the user edits a header dictionary, scans
 * the listed files and previews one of them. Loading checks every file named in the import
 * settings, then reads trace headers in batches and decodes them through the dictionary into
 * ensembles. Those ensembles go to two table parsers, whose tables are shown in grids and plotted
 * on a map. The settings' dictionary notifies this page on every change, and those notifications
 * and onShow rerun canAdvance to refresh the validation message. Button and combo box events drive
 * refreshFileList, loadSegyFiles and the preview.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Geometry.TableParser;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TableModelAdapter;
import com.BrasaLin.Windows.Java2D.MapPanel;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Java2D.Paintables.PointLayer;
import com.BrasaLin.Windows.Segy.EnsembleFilePanel;
import com.BrasaLin.Windows.Segy.SegyEnsembleSplitPane;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

/**
 * The page is its own listener for buttons, the combo box and dictionary changes, so each handler
 * checks the event source before acting.
 */
public class SegyImportWizardPage extends LinearLayoutWidget implements WizardPage, ActionListener, GenericObjectListener.Listener, ItemListener {
    /**
     * Shared import settings; its dictionary both decodes trace headers and decides whether the
     * page can advance.
     */
    protected SegyImportSettings importModel;
    protected GenericObjectListener changeListener = new GenericObjectListener();

    protected EnsembleFilePanel headerPanel;
    /**
     * Within this class this Segy is only handed to the header panel in the constructor.
     */
    protected Segy probeSegy = new Segy();

    protected JLabel messageLabel = new JLabel(" ", SwingConstants.CENTER);
    protected JLabel fileNameLabel = new JLabel(" ");
    protected JButton loadButton;
    protected JProgressBar progressBar = new JProgressBar();
    protected JLabel statusLabel = new JLabel("", SwingConstants.CENTER);
    protected JRadioButton unlimitedRadio;
    protected JRadioButton limitedRadio;
    protected ButtonGroup radioGroup;
    protected JTextField limitField;

    protected JTable fileTable;
    protected JTable dataTable;
    protected Table_Abstract traceData;
    protected TableParser traceParser;
    protected Table_Abstract headerData;
    protected TableParser headerParser;
    /**
     * tracesProcessed and totalTraceCount span all files of one load, so the progress bar measures
     * the whole set rather than a single file.
     */
    protected long tracesProcessed;
    protected long totalTraceCount;
    protected JTable traceParserTable;
    protected JTable headerParserTable;
    protected MapPanel mapWidget;
    protected SegyEnsembleSplitPane previewPanel;
    protected JButton refreshButton;
    protected JComboBox<String> fileComboBox;
    /**
     * Upper bound on traces read per file; loadSegyFiles resets it to 1000000000 and lowers it
     * from limitField only when the limited option is selected.
     */
    protected int traceLimit;

    public SegyImportWizardPage(SegyImportSettings _importModel) {
        super(LinearLayoutWidget.Direction.Vertical, 3, null);
        unlimitedRadio = new JRadioButton(strings[27]);
        limitedRadio = new JRadioButton(strings[22]);
        radioGroup = new ButtonGroup();
        limitField = new JTextField(strings[17]);
        fileTable = new JTable();
        dataTable = new JTable();
        tracesProcessed = 0;
        totalTraceCount = 0;
        traceParserTable = new JTable();
        headerParserTable = new JTable();
        fileComboBox = new JComboBox<>();
        traceLimit = 1000000000;
        try {
            importModel = _importModel;
            // Clears the dictionary's modified flag, then registers this page so later dictionary
            // changes reach handleGenericObjectListener.
            importModel.dictionary.modified = false;
            importModel.dictionary.getListenerController().addListener(this);

            headerPanel = new EnsembleFilePanel(probeSegy, importModel.dictionary, true);
            JTabbedPane tabs = new JTabbedPane();
            tabs.addTab(strings[31], headerPanel);
            tabs.addTab(strings[25], createDataPanel());
            LinearLayoutWidget pane = LinearLayoutWidget.vert(0, null);
            LinearLayoutWidget hor = pane.createHorizontal(3, null, 0);
            refreshButton = hor.createButton(strings[19], this, 0);
            hor.addComponent(fileComboBox, 10);
            fileComboBox.addItemListener(this);
            // The preview pane gets its own Segy rather than probeSegy; itemStateChanged later
            // swaps in a Segy for the chosen file.
            previewPanel = new SegyEnsembleSplitPane(new Segy(), importModel.dictionary);
            pane.addComponent(previewPanel, 10);
            tabs.addTab(strings[4], pane);
            addComponent(tabs, 10);

            LinearLayoutWidget statusRow = createHorizontal(0, null, 0);
            statusRow.addComponent(messageLabel, 10);
            Tools_FontChanger.changeSizeOfFont(messageLabel, 3);
            messageLabel.setForeground(Color.red);
            messageLabel.setText(strings[3]);
        } catch (Exception e) {
            // Any failure while building the page is reported here, and the page keeps whatever
            // parts were already added.
            ExceptionMonitor.add(e);
        }
    }

    protected JComponent createDataPanel() {
        try {
            LinearLayoutWidget stack = LinearLayoutWidget.vert(0, null);
            LinearLayoutWidget hor0 = stack.createHorizontal(3, null, 0);
            // Grouping makes the two radios exclusive; limited starts selected, so a load uses
            // limitField unless the user picks unlimited.
            radioGroup.add(unlimitedRadio);
            radioGroup.add(limitedRadio);
            hor0.addComponent(unlimitedRadio, 0);
            hor0.addComponent(limitedRadio, 0);
            hor0.addComponent(limitField, 2);
            limitedRadio.setSelected(true);
            loadButton = hor0.createButton(strings[29], this, 0);
            hor0.addComponent(progressBar, 4);
            hor0.addComponent(statusLabel, 12);
            // The bar runs from 0 to 1000 so readTraces can report progress in thousandths of the
            // total trace count.
            progressBar.setMaximum(1000);
            progressBar.setMinimum(0);
            JTabbedPane tabsPane = new JTabbedPane();
            tabsPane.addTab(strings[7], new JScrollPane(fileTable));
            fileTable.setGridColor(Color.black);
            fileTable.setShowGrid(true);
            tabsPane.addTab(strings[20], new JScrollPane(dataTable));
            dataTable.setGridColor(Color.black);
            dataTable.setShowGrid(true);
            tabsPane.addTab(strings[32], new JScrollPane(traceParserTable));
            traceParserTable.setGridColor(Color.black);
            traceParserTable.setShowGrid(true);
            tabsPane.addTab(strings[2], new JScrollPane(headerParserTable));
            headerParserTable.setGridColor(Color.black);
            headerParserTable.setShowGrid(true);
            mapWidget = new MapPanel(false);
            mapWidget.setZoomable(true, true);
            tabsPane.addTab(strings[1], mapWidget);
            stack.addComponent(tabsPane, 10);
            return stack;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    /**
     * Rebuilds the preview file list from the settings' header names; with no names the preview is
     * reset to an empty Segy, otherwise the first name is selected, and selection changes reach
     * itemStateChanged, which loads that file into the preview.
     */
    protected void refreshFileList() {
        int code = SegyImportSettings.computeCode();
        try {
            fileComboBox.removeAllItems();
            if (importModel.headerNames.size() < 1) {
                previewPanel.setSegy(new Segy());
                return;
            }
            for (String name : importModel.headerNames) {
                fileComboBox.addItem(name);
                if (code == 0) {
                    return;
                }
            }
            fileComboBox.setSelectedIndex(0);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Scans and parses all listed files: it blanks the four grids and starts fresh tables and
     * parsers so an earlier load does not mix in, checks every file and sums trace counts before
     * reading any, reads each file's headers while combined conflicts stay under 100000, then
     * shows the tables and redraws the map.
     */
    protected void loadSegyFiles() {
        int code = SegyImportSettings.computeCode();
        try {
            fileTable.setModel(new DefaultTableModel());
            dataTable.setModel(new DefaultTableModel());
            traceParserTable.setModel(new DefaultTableModel());
            headerParserTable.setModel(new DefaultTableModel());
            progressBar.setValue(0);
            traceData = new Table_Memory();
            traceData.setName(strings[14]);
            traceParser = new TableParser(traceData);
            headerData = new Table_Memory();
            headerData.setName(strings[16]);
            headerParser = new TableParser(headerData);

            // Holds only files that passed isFileOK, in listed order, so the read loop opens only
            // checked files.
            ArrayList<Segy> containers = new ArrayList<Segy>();
            totalTraceCount = 0;
            tracesProcessed = 0;
            statusLabel.setForeground(Color.red);
            boolean fileOK;
            scan: {
                for (String name : importModel.headerNames) {
                    Segy segy = new Segy();

                    try {
                        segy.setFileName(name);
                        fileOK = segy.isFileOK();
                        if (code == 0) {
                            break scan;
                        }
                        if (!fileOK) {
                            statusLabel.setText(name + strings[15]);
                            // Returning here leaves the grids on the empty models set above, so a
                            // failed check shows no partial results.
                            return;
                        }
                        containers.add(segy);
                        totalTraceCount += segy.traceCount();
                    } catch (Exception e) {
                        throw passThrough(e);
                    }
                }
                traceLimit = 1000000000;
                fileOK = limitedRadio.isSelected();
            }
            if (fileOK) {
                // The limit is read from limitField through Tools_Widget.extractInteger only when
                // the limited option is selected; otherwise it stays at 1000000000.
                traceLimit = Tools_Widget.extractInteger(limitField, 100000, 1000, 1000000000);
            }

            boolean clean;
            read: {
                for (Segy segy : containers) {
                    long errCount = traceParser.totalConflicts() + headerParser.totalConflicts();
                    if (code == 0) {
                        clean = errCount < 100000;
                        break read;
                    }
                    // Once conflicts from both parsers total 100000 or more, remaining files are
                    // skipped instead of read, but the method still goes on to show what was
                    // parsed.
                    if (errCount < 100000) {
                        readTraces(segy);
                    }
                }
                progressBar.setValue(0);
                long errCount = traceParser.totalConflicts() + headerParser.totalConflicts();
                // The status turns blue only with zero conflicts across both parsers; any conflict
                // gives the red warning text instead.
                clean = errCount < 1;
            }
            if (clean) {
                statusLabel.setForeground(Color.blue);
                // Shows the trace-table row count, the header-table row count and the total trace
                // count summed over all files, cast to int.
                statusLabel.setText(String.format(strings[13], traceData.row_count(), headerData.row_count(), (int) totalTraceCount));
            } else {
                statusLabel.setForeground(Color.red);
                statusLabel.setText(strings[26]);
            }
            // Each grid gets a new adapter over the tables filled above; the two parser grids show
            // tables built by createSimpleTable after all reading has ended.
            fileTable.setModel(new TableModelAdapter(traceData));
            dataTable.setModel(new TableModelAdapter(headerData));
            traceParserTable.setModel(new TableModelAdapter(traceParser.createSimpleTable()));
            headerParserTable.setModel(new TableModelAdapter(headerParser.createSimpleTable()));

            updateMap();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Plots the last load's header and trace tables as two point layers, both added with order
     * value -9999. The basemap mode and redraw sit in a separate try, so the map is still redrawn
     * when adding a layer throws.
     */
    protected void updateMap() {
        try {
            mapWidget.getCanvas().clearLayers();
            mapWidget.setTitle(strings[18]);

            {
                PointLayer plotter = new PointLayer();
                // Header rows are drawn as plus signs and trace rows as X marks, both at size 3
                // and labeled from the same column name.
                plotter.setTable(headerData);
                plotter.setLabelColumn(strings[11]);
                plotter.visible = true;
                plotter.symbolSize = 3;
                plotter.symbol = Java2D_PointSymbol.Plus;
                plotter.setXColumn(strings[28]);
                plotter.setYColumn(strings[21]);
                mapWidget.getCanvas().addLayer(plotter, -9999);
            }
            {
                PointLayer plotter = new PointLayer();
                plotter.setTable(traceData);
                plotter.setLabelColumn(strings[11]);
                plotter.visible = true;
                plotter.symbolSize = 3;
                plotter.symbol = Java2D_PointSymbol.X;
                plotter.setXColumn(strings[8]);
                plotter.setYColumn(strings[9]);
                mapWidget.getCanvas().addLayer(plotter, -9999);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        try {
            mapWidget.getCanvas().getViewTransform().setMode(ViewTransform.Mode.Basemap);
            mapWidget.getCanvas().redraw();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Reads one file's trace headers in batches of 2000 traces. Each batch seeks past the
     * 3600-byte SEG-Y textual and binary headers to its first trace and reads the batch into one
     * buffer. It then decodes each trace header through the dictionary into a reused ensemble,
     * sets two header values, and passes the ensemble to both parsers.
     */
    protected void readTraces(Segy segy) {
        int code = SegyImportSettings.computeCode();
        try {
            Ensemble ensemble = new Ensemble();
            importModel.dictionary.prepareSeismicHeaderDictionary(ensemble.dictionary());

            int traceStart = 0;
            int batch = 2000;
            int bpt = segy.bytesPerTrace();
            int bufferSize = batch * bpt;
            // The buffer fits a full batch; with 1240 bytes per trace it holds 2000 × 1240 =
            // 2,480,000 bytes, and a shorter last batch fills only its front.
            ByteBuffer buffer = ByteBuffer_Shared.buffer(0, bufferSize);
            // Byte order comes from the file's binary header, so multi-byte header fields decode
            // with the file's own endianness.
            buffer.order(segy.binaryHeader().byteOrder);
            RandomAccessFile rafile = new RandomAccessFile(segy.fileName(), "");
            long errCount = traceParser.totalConflicts() + headerParser.totalConflicts();
            // The loop tests each batch start against the smaller of the file's trace count and
            // traceLimit, and a batch that starts below it is read in full up to the file's end.
            int numTraces = Math.min((int) segy.traceCount(), traceLimit);
            // The conflict total is rechecked after every batch, so reading stops once both
            // parsers together reach 100000 conflicts.
            while (traceStart < numTraces && errCount < 100000) {
                int traceEnd = traceStart + batch - 1;
                // Clamps the batch to the file's last trace; with 4500 traces and traceStart 4000,
                // traceEnd is min(5999, 4499) = 4499, giving 500 traces.
                traceEnd = Math.min(traceEnd, (int) segy.traceCount() - 1);

                int traceCount = traceEnd - traceStart + 1;
                // Clearing the reused ensemble keeps earlier batches' traces away from the
                // parsers.
                ensemble.clearTraces(false);
                if (traceCount >= 1) {
                    // With 1240 bytes per trace, the batch starting at trace 2000 begins at 3600 +
                    // 2000 × 1240 = 2,483,600.
                    long byteStart = 3600L + (long) traceStart * bpt;
                    rafile.seek(byteStart);
                    int bufferLimit = traceCount * segy.bytesPerTrace();
                    rafile.read(buffer.array(), 0, bufferLimit);
                    fill: {
                        for (int traceNumber = 0; traceNumber < traceCount; traceNumber++) {
                            EnsembleTrace trace = ensemble.addTrace();
                            // Trace headers sit one trace length apart in the buffer; trace 3 of
                            // the batch starts at 3 × 1240 = 3720.
                            int bufferPos = traceNumber * segy.bytesPerTrace();
                            try {
                                importModel.dictionary.fillTraceHeader(buffer, bufferPos, trace.header());
                            } catch (Exception e) {
                                throw passThrough(e);
                            }
                            if (code == 0) {
                                break fill;
                            }
                        }
                        // Both header values are written into the ensemble before either parser
                        // sees the batch.
                        Tools_Ensemble.setHeaderValue(ensemble, strings[23], strings[5], 0, 1, 0);
                        Tools_Ensemble.setHeaderLong(ensemble, strings[0], strings[6], 0, 1L, 1L);
                        traceParser.handleEnsemble(ensemble);
                        headerParser.handleEnsemble(ensemble);
                    }
                    errCount = traceParser.totalConflicts() + headerParser.totalConflicts();
                }
                // With 3000 of 12000 traces done, the bar shows 1000.0 × 3000 / 12000 = 250 of
                // 1000.
                tracesProcessed += ensemble.traceCount();
                double prog = 1000.0 * tracesProcessed / totalTraceCount;
                progressBar.setValue((int) prog);
                // Reading runs on the calling thread, the Swing event thread when started from the
                // load button, so the bar is repainted at once instead of waiting for the loop to
                // end.
                progressBar.paintImmediately(0, 0, 1000, 40);
                traceStart = traceStart + batch;
                if (code != 0) {
                    continue;
                }
                break;
            }
            rafile.close();
            System.gc();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        try {
            if (e.getSource() != fileComboBox) {
                return;
            }
            if (fileComboBox.getItemCount() < 1) {
                return;
            }
            String name = (String) fileComboBox.getSelectedItem();
            Segy segy = new Segy();
            segy.setFileName(name);
            previewPanel.setSegy(segy);
        } catch (Exception e2) {
            ExceptionMonitor.add(e2);
        }
    }

    @Override
    public void handleGenericObjectListener(Object sender, Object changedObject) {
        try {
            canAdvance();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void reset() {
    }

    @Override
    public GenericObjectListener getObjectListener() {
        return changeListener;
    }

    @Override
    public boolean canAdvance() {
        int code = SegyImportSettings.computeCode();
        try {
            messageLabel.setText("");
            if (!importModel.dictionary.isFileNameValid()) {
                fileNameLabel.setForeground(Color.red);
                fileNameLabel.setText(strings[24]);
                messageLabel.setForeground(Color.red);
                messageLabel.setText(strings[10]);
                return false;
            }
            try {
                fileNameLabel.setText(" ");
                if (importModel.dictionary.isValidPreStack()) {
                    messageLabel.setForeground(Color.blue);
                    messageLabel.setText(strings[30]);
                    if (code != 0) {
                        return true;
                    }
                }
            } catch (Exception e) {
                throw passThrough(e);
            }
            messageLabel.setForeground(Color.red);
            messageLabel.setText(strings[12]);
        } catch (Exception e2) {
            ExceptionMonitor.add(e2);
            return false;
        }
        return false;
    }

    @Override
    public void onLeave() {
    }

    @Override
    public void onShow() {
        try {
            canAdvance();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == refreshButton) {
                refreshFileList();
                return;
            }
        } catch (Exception e2) {
            ExceptionMonitor.add(e2);
            return;
        }
        if (e.getSource() != loadButton) {
            return;
        }
        loadSegyFiles();
    }

    /**
     * Returns the exception unchanged so callers can write throw passThrough(e) and let their
     * enclosing catch report it to ExceptionMonitor.
     */
    private static Exception passThrough(Exception e) {
        return e;
    }

    /**
     * Text table indexed by position for labels, tab titles, column names and messages, filled
     * once by the static initializer below.
     */
    private static final String[] strings;

    // Decodes the class's string table from two length-prefixed blocks.
    static {
        String[] s = new String[33];
        int strIdx = 0;
        String data = "";
        int dataLen = data.length();
        int chunkLength = 5;
        int dataPos = -1;
        int xorStep = 55;
        boolean secondBlock = false;
        while (dataLen > 0) {
            dataPos++;
            String chunk = data.substring(dataPos, dataPos + chunkLength);
            char[] chars = chunk.toCharArray();
            int charsLen = chars.length;
            // Each character is XORed with xorStep combined with a key that cycles every seven
            // positions of the chunk.
            for (int i = 0; charsLen > i; i++) {
                char c = chars[i];
                int xKey;
                switch (i % 7) {
                    case 0:
                        xKey = 5;
                        break;
                    case 1:
                        xKey = 107;
                        break;
                    case 2:
                        xKey = 33;
                        break;
                    case 3:
                        xKey = 116;
                        break;
                    case 4:
                        xKey = 59;
                        break;
                    case 5:
                        xKey = 123;
                        break;
                    default:
                        xKey = 59;
                        break;
                }
                chars[i] = (char) (c ^ (xorStep ^ xKey));
            }
            String result = new String(chars).intern();
            // Strings are stored in the order their chunks appear, so each index in strings
            // matches a chunk's position across both blocks.
            s[strIdx++] = result;
            dataPos = dataPos + chunkLength;
            if (dataPos < dataLen) {
                // The character after a chunk gives the next chunk's length; at a block's end the
                // second block starts with its own length and xorStep.
                chunkLength = data.charAt(dataPos);
            } else if (!secondBlock) {
                data = "";
                dataLen = data.length();
                chunkLength = 20;
                dataPos = -1;
                xorStep = 22;
                secondBlock = true;
            } else {
                break;
            }
        }
        strings = s;
    }
}
