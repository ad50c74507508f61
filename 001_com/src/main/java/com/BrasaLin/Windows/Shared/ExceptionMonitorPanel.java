/*
 * Shows the entries held by the ExceptionMonitor singleton in one table and the details of a
 * selected entry in a second table, with a save button and a status line. The monitor itself is
 * the entry table's model, and the panel registers both as that table's selection listener and as
 * a listener on the monitor. Selecting a row swaps the detail table's model to that entry; an
 * ExceptionAdded message from the monitor clears the details and refreshes the entry rows. The
 * save button asks the monitor to save its state and shows the returned text.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.ExceptionMonitorEntry;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

public class ExceptionMonitorPanel extends LinearLayoutWidget implements ActionListener, ListSelectionListener, GenericObjectListener.Listener{
	protected TableWidget entryTable;
	protected TableWidget detailTable;
	protected JButton saveButton;
	protected JLabel statusLabel;
	
	public ExceptionMonitorPanel() {
		super(Direction.Vertical, 0, null);
		
		entryTable = new TableWidget();
		detailTable = new TableWidget();
		
		try {
			// ------------------ Save Controls --------------------
			LinearLayoutWidget navigationPanel = createLinearLayoutWidget(Direction.Horizontal, 3, null, 0);
			// Passing this as listener routes clicks to actionPerformed, which compares the source
			// with saveButton.
			saveButton = navigationPanel.createButton(labels[2], this, 0);
			statusLabel = navigationPanel.createLabel("", 0, 10);
				
			// ------------------ Exceptions --------------------
			addComponent(entryTable, 10);
			addComponent(new JLabel(labels[1]), 0);
			addComponent(detailTable, 10);
			
			// Row indices in this table are the indices later passed to ExceptionMonitor.getEntry.
			entryTable.getTable().setModel(ExceptionMonitor.instance());
			entryTable.getTable().getSelectionModel().addListSelectionListener(this);
			
			// Widths are set after the model is installed; with JTable's default auto-created
			// columns, installing a model rebuilds the column set and drops earlier widths.
			entryTable.setColumnWidth(0, 410);
			entryTable.setColumnWidth(1, 310);
			
			// From here on, monitor broadcasts reach handleGenericObjectListener.
			ExceptionMonitor.instance().getListenerController().addListener(this);
			
			resetView();
			// resetView has just shown labels[0] in red; clearing it leaves a freshly built panel
			// with an empty status line.
			statusLabel.setText("");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}


	protected void resetView() {
		try {
			// The details are blanked before the entry rows are refreshed, so no stale detail
			// stays visible beside the new rows.
			detailTable.getTable().setModel(new DefaultTableModel());
			ExceptionMonitor.instance().fireTableDataChanged();
			statusLabel.setText(labels[0]);
			statusLabel.setForeground(Color.red);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void handleGenericObjectListener(Object source, Object data) {
		try {
			// Only messages sent by the monitor itself and carrying a Message value are handled;
			// every other broadcast is ignored.
			if(source == ExceptionMonitor.instance() && data != null && data instanceof ExceptionMonitor.Message) {
				ExceptionMonitor.Message message = (ExceptionMonitor.Message)data;
				if(message == ExceptionMonitor.Message.ExceptionAdded) {
					resetView();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// ListSelectionListener: entryTable
	@Override
	public void valueChanged(ListSelectionEvent e) {
		try {
			// Cleared first so an empty selection, or one with no matching entry, leaves the
			// details blank.
			detailTable.getTable().setModel(new DefaultTableModel());
			int[] result = entryTable.getTable().getSelectedRows();
			if(result == null)return;
			if(result.length < 1)return;
			// When several rows are selected, only the first is shown; its view row index goes
			// straight to getEntry.
			ExceptionMonitorEntry entry = ExceptionMonitor.instance().getEntry(result[0]);
			if(entry == null) return;
			detailTable.getTable().setModel(entry);
			// Widths are reapplied each time because a new model was just installed; column 2
			// keeps its default width.
			detailTable.setColumnWidth(0, 410);
			detailTable.setColumnWidth(1, 310);
			detailTable.setColumnWidth(3, 310);
		}
		catch (Exception e2) {
			e2.printStackTrace();
		}
	}

	// ActionListener
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if(e.getSource() == saveButton) {
				String saveResult = ExceptionMonitor.instance().saveCurrentState();
				statusLabel.setText(saveResult);
				// Blue marks a save result, as opposed to the red text set by resetView.
				statusLabel.setForeground(Color.blue);
			}
		}
		catch (Exception e2) {
			e2.printStackTrace();
		}
	}
	
	private static final String[] labels;
	static {
		// Strings are stored as XOR-encoded chunks; every chunk after the first is preceded by its length
		String[] array = new String[3];
		int s = 0;
		String str = "";
		
		int previous = 21;
		int len = str.length();
		int size = 32;
		
		int current = -1;
		// A single block: the loop stops after the last chunk instead of loading a second key.
		while (len > 0) {
			current++;
			String piece = str.substring(current, current + size);
			char[] chars;
			int c = (chars = piece.toCharArray()).length;
			int n = 0;
			while (n < c) {
				switch(n % 7) {
					case 0: chars[n] ^= previous ^ 0x4C; break;
					case 1: chars[n] ^= previous ^ 0x7C; break;
					case 2: chars[n] ^= previous ^ 0x5B; break;
					case 3: chars[n] ^= previous ^ 0x18; break;
					case 4: chars[n] ^= previous ^ 0x04; break;
					case 5: chars[n] ^= previous ^ 0x0F; break;
					default: chars[n] ^= previous ^ 0x28; break;
				}
				n++;
			}
			array[s++] = new String(chars).intern();
			if ((current += size) < len) {
				size = str.charAt(current);
				continue;
			}
			break;
		}
		labels = array;
	}

}
