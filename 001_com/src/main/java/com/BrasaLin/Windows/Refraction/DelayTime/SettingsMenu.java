/*
 * Builds a submenu of two radio groups, one for the analysis methods and one for the uphole
 * methods, in the order of their enums' values(). Picking an item writes the matching method into
 * the RefractionSession singleton. Opening the submenu calls showSettings, which reads the session
 * back and selects the matching items, so the marks follow changes made elsewhere.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.DelayTime.AnalysisIndexer;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModes;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * The delay-time settings submenu of the delay-time menu: how picks are indexed into refractors and how uphole
 * times are used, as radio items that set the open project's settings (the same settings as DelayValueDialog and
 * DelayModeDialog). The items show the project's current choice each time the submenu opens.
 */
public class SettingsMenu implements ActionListener, MenuListener
{
	protected final JMenu menu = new JMenu("Delay-time settings");
	protected final JRadioButtonMenuItem[] analysisItems;
	protected final JRadioButtonMenuItem[] upholeItems;

	public SettingsMenu(JMenu parent)
	{
		AnalysisIndexer.AnalysisMethod[] methods = AnalysisIndexer.AnalysisMethod.values();
		DelayTimeModes.UpholeMethod[] uphole = DelayTimeModes.UpholeMethod.values();
		analysisItems = new JRadioButtonMenuItem[methods.length];
		upholeItems = new JRadioButtonMenuItem[uphole.length];
		try
		{
			ButtonGroup analysisGroup = new ButtonGroup();
			// Item i of each array is made from values()[i], so the array index is what
			// actionPerformed passes to fromIndex.
			for (int i = 0; i < methods.length; i++)
				analysisItems[i] = addItem(methods[i].Description, analysisGroup);
			menu.addSeparator();
			ButtonGroup upholeGroup = new ButtonGroup();
			for (int i = 0; i < uphole.length; i++)
				upholeItems[i] = addItem(uphole[i].Description, upholeGroup);
			menu.addMenuListener(this);
			parent.add(menu);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	protected JRadioButtonMenuItem addItem(String label, ButtonGroup group)
	{
		JRadioButtonMenuItem item = new JRadioButtonMenuItem(label);
		group.add(item);
		menu.add(item);
		item.addActionListener(this);
		return item;
	}

	public JMenu getMenu()
	{
		return menu;
	}

	/** selects the items of the project's current settings */
	public void showSettings()
	{
		try
		{
			RefractionSession session = RefractionSession.getInstance();
			// toIndex and indexOf turn the session's methods into item indexes. An index outside
			// the arrays throws; the exception is caught and reported, and the previous marks
			// stay.
			analysisItems[AnalysisIndexer.toIndex(session.getAnalysisMethod())].setSelected(true);
			upholeItems[DelayTimeModes.indexOf(session.getUpholeMethod())].setSelected(true);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
		try
		{
			RefractionSession session = RefractionSession.getInstance();
			// The event's source is compared with every item of both groups; only the clicked item
			// matches, so one setting changes per event.
			for (int i = 0; i < analysisItems.length; i++)
				if (event.getSource() == analysisItems[i])
					session.setAnalysisMethod(AnalysisIndexer.fromIndex(i));
			for (int i = 0; i < upholeItems.length; i++)
				if (event.getSource() == upholeItems[i])
					session.setUpholeMethod(DelayTimeModes.fromIndex(i));
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void menuSelected(MenuEvent event)
	{
		showSettings();
	}

	@Override
	public void menuDeselected(MenuEvent event)
	{
		// Closing or cancelling only repaints the menu, because the settings are written as soon
		// as an item is clicked.
		menu.repaint();
	}

	@Override
	public void menuCanceled(MenuEvent event)
	{
		menu.repaint();
	}
}
