/*
 * Records, per table, the column the views should show and broadcasts ColumnsModified so the views
 * pick it up.
 */
package com.BrasaLin.Refraction;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.Messenger;

import java.util.HashMap;

/**
 * Which column of each project table the views show: a command that computed a column asks for it to be shown; the
 * choice is kept per table and the views are told (ColumnsModified) so that they offer and draw it.
 */
public class ViewManager {

    protected final HashMap<Table_Abstract, String> shownColumns = new HashMap<Table_Abstract, String>();

    /** shows the column of the table in the views; a column the table lacks is not taken */
    public synchronized void showColumn(Table_Abstract table, String column) throws Exception {
        // Checked before storing, so the map holds only columns the table had when asked; a later
        // call for the same table replaces the earlier choice.
        if (table == null || table.column_indexOfColumn(column) < 0)
            return;
        shownColumns.put(table, column);
        Messenger.broadcast(Messenger.Message.ColumnsModified, this, column);
    }
}
