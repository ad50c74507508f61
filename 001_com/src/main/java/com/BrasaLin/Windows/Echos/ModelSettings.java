/*
 * Reads an ECHOS survey's file record list into a private row list and shows it in a multi-select
 * table through an inner model that reads that list directly. setSurvey replaces the rows and
 * refreshes the table. The selection is given as model indices, both on request and through a
 * "selection" property change, and the per-row getters take those indices to give a record's name,
 * id or fold. Indices must come from the current selection, since a new survey replaces the rows.
 */
package com.BrasaLin.Windows.Echos;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Echos.XtParadigmFileRec;
import com.BrasaLin.Echos.XtParadigmFileRecList;
import com.BrasaLin.Echos.XtParadigmSurvey;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

/**
 * Table of the data file records of an ECHOS survey (name, record id, fold), from which the trace files to import
 * are selected. Fires a "selection" property change whenever the selection changes.
 */
public class ModelSettings extends JPanel {

    /** One file record as shown in the table. */
    private static final class Row {
        final String name;
        final long id;
        final int fold;

        Row(String name, long id, int fold) {
            this.name = name;
            this.id = id;
            this.fold = fold;
        }
    }

    /**
     * Backing list of the table model; setSurvey is its only writer, and each entry holds the
     * values read from one record.
     */
    private final List<Row> rows = new ArrayList<>();
    private final RecordModel model = new RecordModel();
    private final JTable table = new JTable(model);

    public ModelSettings() {
        super(new BorderLayout());
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Waits for the end of an adjusting selection, so a mouse drag over several rows fires one
        // change.
        table.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting())
                firePropertyChange("selection", null, selectedRows());
        });
        add(new JScrollPane(table), BorderLayout.CENTER);
    }

    /** Lists the file records of the survey; null, or a survey whose records can't be read, empties the table. */
    public void setSurvey(XtParadigmSurvey survey) {
        rows.clear();
        try {
            if (survey != null) {
                XtParadigmFileRecList records = survey.getFileRecList();
                // The size is read once, and the loop then reads the records by index.
                int count = records.size();
                for (int i = 0; i < count; i++) {
                    XtParadigmFileRec record = records.get(i);
                    rows.add(new Row(record.getName(), record.getId(), record.getFold()));
                }
            }
        }
        catch (Exception e) {
            // A failure part way through clears the rows read so far, so the table never shows a
            // partial list.
            rows.clear();
            ExceptionMonitor.add(e);
        }
        // Runs in every case, including a null survey, so the table always redraws from the
        // current rows.
        model.fireTableDataChanged();
    }

    /** The selected rows as indices of the record list (never null). */
    public int[] selectedRows() {
        // Selected rows come in view order; converting each one to its model index keeps it valid
        // for the row list if the view is sorted or filtered.
        int[] view = table.getSelectedRows();
        int[] result = new int[view.length];
        for (int i = 0; i < view.length; i++)
            result[i] = table.convertRowIndexToModel(view[i]);
        return result;
    }

    /** File name of the record in the given row. */
    public String traceName(int row) {
        // rows.get throws for a row outside the current list; the same holds for the two getters
        // below.
        return rows.get(row).name;
    }

    /** Record id of the given row: the index that finds the trace file again in the survey. */
    public long traceOffset(int row) {
        return rows.get(row).id;
    }

    /** Fold of the record in the given row. */
    public int traceLength(int row) {
        return rows.get(row).fold;
    }

    private final class RecordModel extends AbstractTableModel {
        private final String[] columns = {"File", "Record", "Fold"};

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return columns.length;
        }

        @Override
        public String getColumnName(int column) {
            return columns[column];
        }

        @Override
        public Object getValueAt(int row, int column) {
            // Column 0 is the name, column 1 the id, and any other column the fold.
            Row r = rows.get(row);
            if (column == 0)
                return r.name;
            if (column == 1)
                return r.id;
            return r.fold;
        }
    }
}
