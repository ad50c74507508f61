/*
 * Presents the pick plot entries of one ensemble as a Swing table, one row per entry, with a
 * read-only name column and editable colour, size and symbol columns. Until setEnsemble supplies
 * an ensemble, the table has no rows. An accepted edit writes into the entry object itself,
 * repaints that cell and then broadcasts the entry with this model as the source.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleFirstBreakPickPlotData;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;

import java.awt.Color;

import javax.swing.table.AbstractTableModel;

/**
 * The picks that a picking window draws on its ensemble, one row each: pick name, colour, symbol size and symbol.
 * Colour, size and symbol can be edited; every edit changes the ensemble's pick plot entry and is told to the
 * listeners (the model is the source).
 */
public class TraceTableModel extends AbstractTableModel {

    /**
     * This order fixes the column indexes 0 to 3 that every method below uses.
     */
    protected static final String[] COLUMNS = { "Pick", "Color", "Size", "Symbol" };

    protected Ensemble ensemble;
    protected final GenericObjectListener listener = new GenericObjectListener();

    public static TraceTableModel create() {
        return new TraceTableModel();
    }

    public GenericObjectListener getListener() {
        return listener;
    }

    public void setEnsemble(Ensemble ensemble) {
        this.ensemble = ensemble;
        fireTableDataChanged();
    }

    protected EnsembleFirstBreakPickPlotData picks() {
        return ensemble == null ? null : ensemble.pickPlotData();
    }

    @Override
    public int getRowCount() {
        EnsembleFirstBreakPickPlotData picks = picks();
        return picks == null ? 0 : picks.size();
    }

    @Override
    public int getColumnCount() {
        return COLUMNS.length;
    }

    @Override
    public String getColumnName(int column) {
        return COLUMNS[column];
    }

    @Override
    public Class<?> getColumnClass(int column) {
        switch (column) {
        case 1:
            return Color.class;
        case 2:
            return Integer.class;
        default:
            return String.class;
        }
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return column > 0;
    }

    @Override
    public Object getValueAt(int row, int column) {
        EnsembleFirstBreakPickPlotData.Entry entry = picks().getEntry(row);
        switch (column) {
        case 0:
            return entry.name;
        case 1:
            return entry.color;
        case 2:
            return entry.size;
        default:
            // The symbol is shown as its toString text and parsed back through valueOf, so only
            // text that valueOf accepts can be stored.
            return entry.pointSymbol.toString();
        }
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        try {
            EnsembleFirstBreakPickPlotData.Entry entry = picks().getEntry(row);
            // A null or mismatched value returns with no events. Size text is trimmed and clamped
            // to at least 1, so "0" or "-4" stores 1. Text such as "big" throws and lands in the
            // catch, so nothing is fired or broadcast.
            if (column == 1 && value instanceof Color)
                entry.color = (Color) value;
            else if (column == 2 && value != null)
                entry.size = Math.max(1, Integer.parseInt(value.toString().trim()));
            else if (column == 3 && value != null)
                entry.pointSymbol = Java2D_PointSymbol.valueOf(value.toString());
            else
                return;
            fireTableCellUpdated(row, column);
            listener.broadcast(this, entry);
        } catch (Exception e) {
            // Failures are reported to ExceptionMonitor instead of reaching the table's editor.
            ExceptionMonitor.add(e);
        }
    }
}
