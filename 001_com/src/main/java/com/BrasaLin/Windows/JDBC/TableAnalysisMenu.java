/*
 * Adds a "Tables" menu of four items to the given menu bar, all handled by one listener. A click
 * picks a panel class from the item that was clicked and asks the shared component manager to show
 * it by class name, using the item text for its labels. Any failure goes to the exception monitor
 * instead of the event thread.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.IComponentManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * The table analysis panels of the open project, opened by class name through the
 * component manager: the regression (surface fits of a table's columns), the spreadsheet and the
 * cache viewer; and the trace scan (fold of the trace table's traces on the bin grid).
 */
public class TableAnalysisMenu extends JMenu implements ActionListener
{
	protected final JMenuItem regressionItem = new JMenuItem("Regression of table columns");
	protected final JMenuItem spreadsheetItem = new JMenuItem("Spreadsheet");
	protected final JMenuItem cacheItem = new JMenuItem("Cache viewer");
	protected final JMenuItem traceScanItem = new JMenuItem("Trace scan");

	public TableAnalysisMenu(JMenuBar menuBar)
	{
		super("Tables");
		// The array order is the order of the items in the menu, and every item shares this menu
		// as its listener.
		for (JMenuItem item : new JMenuItem[] {regressionItem, spreadsheetItem, cacheItem, traceScanItem})
		{
			item.addActionListener(this);
			add(item);
		}
		menuBar.add(this);
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
		try
		{
			IComponentManager manager = SharedApplicationData.singleton().getComponentManager();
			// When no component manager is available, a click does nothing.
			if (manager == null) return;
			JMenuItem item = (JMenuItem) event.getSource();
			// Items are compared by identity. Any source other than the first three falls through
			// to the cache viewer class.
			Class<?> panel = item == regressionItem ? RegressionSplitPane.class
				: item == spreadsheetItem ? com.BrasaLin.Windows.Spreadsheet.SpreadsheetPane.class
				: item == traceScanItem ? TraceScanPanel.class : CacheViewerPane.class;
			// The panel is named by its fully qualified class name, and the item's text is passed
			// for both of the next two arguments.
			manager.showComponent(panel.getName(), item.getText(), item.getText(), true);
		}
		catch (Exception e)
		{
			// Errors are recorded, not thrown, so a failing panel does not break the menu.
			ExceptionMonitor.add(e);
		}
	}
}
