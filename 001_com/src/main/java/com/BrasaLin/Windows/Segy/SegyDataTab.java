/*
 * Builds a new read-only table model from the Segy each time the Segy broadcasts, and sets it on
 * the table inside this scroll pane. createModel decides the rows. With no file there are none,
 * and an unreadable file gives two. Otherwise summary rows come first, then one row per binary
 * header entry with its byte range. refresh then sets the column widths again, because the new
 * model replaces the columns.
 */
package com.BrasaLin.Windows.Segy;

import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_FileHeader;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * The SEG-Y window's file tab: what the open file is (name, size, traces, samples, format, byte order) and the words
 * of its binary file header. Follows the file that the Segy opens.
 */
public class SegyDataTab extends JScrollPane implements GenericObjectListener.Listener {

    protected final Segy segy;
    protected final JTable table = new JTable();

    public SegyDataTab(Segy segy) {
        this.segy = segy;
        try {
            setViewportView(this.table);
            this.segy.getListenerController().addListener(this);
            refresh();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void handleGenericObjectListener(Object source, Object data) {
        if (source == this.segy)
            refresh();
    }

    /** the rows of the table: description, file bytes, value */
    protected DefaultTableModel createModel() {
        // The anonymous subclass makes every cell read-only.
        DefaultTableModel model = new DefaultTableModel(new Object[]{"Item", "Bytes", "Value"}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        // With no file open the table shows only its headers.
        if (this.segy.fileName() == null)
            return model;
        model.addRow(new Object[]{"File", "", this.segy.fileName()});
        if (!this.segy.isFileOK()) {
            model.addRow(new Object[]{"Status", "", "not a readable SEG-Y file"});
            return model;
        }
        Segy_FileHeader header = this.segy.binaryHeader();
        model.addRow(new Object[]{"File size (bytes)", "", this.segy.fileByteCount()});
        model.addRow(new Object[]{"Traces", "", this.segy.traceCount()});
        model.addRow(new Object[]{"Samples per trace", "", this.segy.samplesPerTrace()});
        model.addRow(new Object[]{"Sample interval (ms)", "", this.segy.sampleInterval()});
        model.addRow(new Object[]{"Sample format", "", this.segy.formatCode()});
        model.addRow(new Object[]{"Byte order", "", header.byteOrder.toString()});
        model.addRow(new Object[]{"Bytes per trace", "", header.bytesPerTrace});
        for (Segy_FileHeader.Entry entry : Segy_FileHeader.Entry.values()) {
            // Byte ranges are one-based and counted from the start of the file, after the text
            // header. An entry at offset 12 with size 4 shows as textHeaderBytes+13 to
            // textHeaderBytes+16.
            int first = Segy.textHeaderBytes + entry.ByteOffset + 1;
            model.addRow(new Object[]{entry.Description, first + "-" + (first + entry.Size - 1), header.value(entry)});
        }
        return model;
    }

    protected void refresh() {
        try {
            this.table.setModel(createModel());
            // setModel rebuilds the columns, so the widths are set again after each refresh; the
            // check guards the three column lookups.
            if (this.table.getColumnCount() == 3) {
                this.table.getColumnModel().getColumn(0).setPreferredWidth(260);
                this.table.getColumnModel().getColumn(1).setPreferredWidth(70);
                this.table.getColumnModel().getColumn(2).setPreferredWidth(200);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
}
