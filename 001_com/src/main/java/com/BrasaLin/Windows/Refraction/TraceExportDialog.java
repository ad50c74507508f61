package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Shared.FileChooserWidget;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;

public class TraceExportDialog extends JDialog implements ActionListener, ItemListener, ITraceTableScannerMonitor, GenericObjectListener.Listener {

    protected JButton exportButton;
    protected JButton cancelButton;

    protected FileChooserWidget filePathWidget;

    protected JList shotColumnList;
    protected JList receiverColumnList;
    protected JList traceColumnList;

    protected JProgressBar progressBar;

    public boolean exportDone;

    protected ArrayList<String> shotColumnNames;
    protected ArrayList<String> receiverColumnNames;
    protected ArrayList<String> traceColumnNames;

    public TraceExportDialog() {

        exportButton = new JButton(labels[6]);
        cancelButton = new JButton(labels[2]);

        shotColumnList = new JList();
        receiverColumnList = new JList();
        traceColumnList = new JList();

        progressBar = new JProgressBar();

        exportDone = false;

        try {

            this.getContentPane().setLayout(new BorderLayout());

            LinearLayoutWidget mainLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

            this.filePathWidget = new FileChooserWidget(false, false, 0, labels[12], null);
            this.filePathWidget.fileMode = false;
            mainLayout.addComponent(this.filePathWidget, 0);

            GridLayoutWidget listsLayout = mainLayout.createGridLayoutWidget(3, null, 10);

            listsLayout.addComponent(new JLabel(labels[10]), 0, 0, 0.0, 5.0);
            listsLayout.addComponent(new JScrollPane(shotColumnList), 1, 0, 10.0, 5.0);

            listsLayout.addComponent(new JLabel(labels[0]), 0, 1, 0.0, 5.0);
            listsLayout.addComponent(new JScrollPane(receiverColumnList), 1, 1, 10.0, 5.0);

            listsLayout.addComponent(new JLabel(labels[15]), 0, 2, 0.0, 5.0);
            listsLayout.addComponent(new JScrollPane(traceColumnList), 1, 2, 10.0, 5.0);

            this.progressBar.setMaximum(1000);
            mainLayout.addComponent(this.progressBar, 0);

            LinearLayoutWidget buttonLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);

            buttonLayout.addComponent(exportButton, 0);
            buttonLayout.addComponent(cancelButton, 0);

            exportButton.addActionListener(this);
            cancelButton.addActionListener(this);

            buttonLayout.addStretch(10);

            this.getContentPane().add(mainLayout, labels[11]);
            this.getContentPane().add(buttonLayout, labels[3]);

            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            this.pack();
            this.setSize(this.getSize().width + 50, this.getSize().height + 400);
            this.setTitle(labels[5]);
            this.setLocationRelativeTo(null);

        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

    }

    @Override
    public void setPercentDone(double percentDone) {

        try {

            percentDone = Math.max(percentDone, 0.0);
            percentDone = Math.min(percentDone, 99.99);

            this.progressBar.setValue((int) (10.0 * percentDone));
            this.progressBar.paintImmediately(0, 0, 500, 30);

        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

    }

    public void setMessage(String text) {

    }

    protected DatabaseConnection openDatabase() {

        try {

            return RefractionSession.getInstance().getDatabase();

        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }

    }

    @Override
    public void itemStateChanged(ItemEvent e) {

    }

    protected void loadListData() {

        try {

            ITraceTable traceTable = RefractionSession.getInstance().getTraceData().traceTable();

            traceColumnNames = traceTable.columns();
            traceColumnList.setListData(traceColumnNames.toArray());

            shotColumnNames = openDatabase().getColumnNames(labels[13]);

            shotColumnList.setListData(shotColumnNames.toArray());

            receiverColumnNames = openDatabase().getColumnNames(labels[17]);

            receiverColumnList.setListData(receiverColumnNames.toArray());

        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

    }

    public void open() {

        try {

            exportDone = false;

            loadListData();

            this.progressBar.setValue(0);
            this.setVisible(true);
            this.requestFocus();

        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

    }

    protected class SelectedColumn {

        public String columnName;
        public int columnIndex;
        public DataType columnType;

    }

    public void handleGenericObjectListener(Object sender, Object obj) {

    }

    public ArrayList<SelectedColumn> collectSelectedTrace(ArrayList<String> columnNames, JList<String> columnList, ITraceTable traceTable) {

        try {

            ArrayList<SelectedColumn> array = new ArrayList<SelectedColumn>();

            int[] selectedIndices = columnList.getSelectedIndices();
            if (selectedIndices == null) return array;

            for (int q = 0; q < selectedIndices.length; q++) {

                SelectedColumn selectedColumn = new SelectedColumn();

                selectedColumn.columnName = columnNames.get(selectedIndices[q]);
                selectedColumn.columnIndex = traceTable.column_indexOfColumn(selectedColumn.columnName);
                selectedColumn.columnType = traceTable.column_type(selectedColumn.columnIndex);

                array.add(selectedColumn);
            }

            return array;

        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }

    }

    public ArrayList<SelectedColumn> collectSelectedTable(ArrayList<String> columnNames, JList<String> columnList, Table_Abstract table) {

        try {

            ArrayList<SelectedColumn> array = new ArrayList<SelectedColumn>();

            int[] selectedIndices = columnList.getSelectedIndices();
            if (selectedIndices == null) return array;

            for (int q = 0; q < selectedIndices.length; q++) {

                SelectedColumn selectedColumn = new SelectedColumn();

                selectedColumn.columnName = columnNames.get(selectedIndices[q]);
                selectedColumn.columnIndex = table.column_indexOfColumn(selectedColumn.columnName);
                selectedColumn.columnType = table.column_type(selectedColumn.columnIndex);

                array.add(selectedColumn);
            }

            return array;

        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }

    }

    protected void exportTable() {

        try {

            RefractionSession session = RefractionSession.getInstance();

            ITraceTable traceTable = session.getTraceData().traceTable();

            int shotIndexIndex = traceTable.column_indexOfColumn(labels[16]);
            int receiverIndexIndex = traceTable.column_indexOfColumn(labels[8]);

            Table_Abstract shotTable = session.shotTable();
            Table_Abstract receiverTable = session.receiverTable();

            HashMap_Integer shotIdToIndexMap = session.getShotIndexMap();
            HashMap_Integer receiverIdToIndexMap = session.getReceiverIndexMap();

            ArrayList<SelectedColumn> selectedShots = collectSelectedTable(shotColumnNames, shotColumnList, shotTable);

            ArrayList<SelectedColumn> selectedReceivers = collectSelectedTable(receiverColumnNames, receiverColumnList, receiverTable);

            ArrayList<SelectedColumn> selectedTraces = collectSelectedTrace(traceColumnNames, traceColumnList, traceTable);

            String filePath = this.filePathWidget.getPath();

            BufferedWriter writer = new BufferedWriter(new FileWriter(filePath));

            boolean written = false;
            for (SelectedColumn selectedColumn : selectedShots) {

                if (written) writer.write(labels[7]);
                String t = selectedColumn.columnName;
                writer.write(labels[1] + t);
                written = true;
            }

            for (SelectedColumn selectedColumn : selectedReceivers) {

                if (written) writer.write(labels[14]);
                String t = selectedColumn.columnName;
                writer.write(labels[9] + t);

                written = true;
            }

            for (SelectedColumn selectedColumn : selectedTraces) {

                if (written) writer.write(labels[14]);
                String t = selectedColumn.columnName;
                writer.write(labels[4] + t);

                written = true;
            }

            writer.newLine();

            for (int row = 0; row < traceTable.rowCount(); row++) {

                int shotId = traceTable.getInt(row, shotIndexIndex);
                int shotIndex = shotIdToIndexMap.get(shotId);

                int receiverId = traceTable.getInt(row, receiverIndexIndex);
                int receiverIndex = receiverIdToIndexMap.get(receiverId);

                written = false;

                for (SelectedColumn selectedColumn : selectedShots) {

                    if (written) writer.write(labels[14]);
                    writer.write(shotTable.getString(shotIndex, selectedColumn.columnIndex));

                    written = true;
                }

                for (SelectedColumn selectedColumn : selectedReceivers) {

                    if (written) writer.write(labels[14]);
                    writer.write(receiverTable.getString(receiverIndex, selectedColumn.columnIndex));

                    written = true;
                }

                for (SelectedColumn selectedColumn : selectedTraces) {

                    if (written) writer.write(labels[14]);
                    writer.write(traceTable.getString(row, selectedColumn.columnIndex));
                    written = true;

                }

                if (row % 10000 == 0) setPercentDone(100.0 * row / traceTable.rowCount());

                writer.newLine();
            }

            writer.close();

            this.exportDone = true;

            this.dispose();

        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

    }

    @Override
    public void actionPerformed(ActionEvent e) {

        try {

            if (e.getSource() == exportButton) {
                this.exportTable();
            } else if (e.getSource() == cancelButton) {
                this.dispose();
            }

        } catch (Exception ex) {
            this.setCursor(Cursor.getDefaultCursor());
            ExceptionMonitor.add(ex);
        }

    }
    private static final String[] labels;

    // Decodes the dialog's text table from two encoded blocks of length-prefixed chunks.
    static {

        String[] decoded = new String[18];
        int count = 0;

        String data = "";
        int length = "".length();
        char chunkLength = '\u0017';
        int codeKey = 27;
        boolean lastBlock = false;

        int pos = -1;
        while (length > 0) {

            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();

            for (int m = 0; m < chars.length; m++) {
                int mask;
                switch (m % 7) {
                    case 0:
                        mask = 78;
                        break;
                    case 1:
                        mask = 38;
                        break;
                    case 2:
                        mask = 107;
                        break;
                    case 3:
                        mask = 127;
                        break;
                    case 4:
                        mask = 83;
                        break;
                    case 5:
                        mask = 80;
                        break;
                    default:
                        mask = 4;
                        break;
                }
                chars[m] = (char) (chars[m] ^ (codeKey ^ mask));
            }

            decoded[count++] = new String(chars).intern();

            if ((pos += chunkLength) < length) {
                chunkLength = data.charAt(pos);
                continue;
            }

            if (lastBlock) break;

            data = "";
            length = "".length();
            chunkLength = '\u0006';
            codeKey = 68;
            pos = -1;
            lastBlock = true;
        }

        labels = decoded;

    }

}
