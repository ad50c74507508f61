/*
 * Builds a submenu of delay-time tools under a given parent menu and dispatches each item. Simple
 * items open a dialog, recompute the station columns, show the map context through the
 * application's component manager, or run the export action. Three items build wizards from
 * WizardStep lists. In changeModel and modelPages, all pages share one DelayTimeModel tied to the
 * session, and DelayTimeConfig applies that model only when the wizard ends with finished set. In
 * staticsModel, one DelayTimeSettings2 is shared across all its pages.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.BrasaLin.Action.Refraction.DelayTime.DelayTimeExporter;
import com.BrasaLin.Refraction.DelayTime.DelayTimeColumns;
import com.BrasaLin.Refraction.DelayTime.DelayTimeConfig;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModel;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings2;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayModel;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayTimeModelPage;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayTimeSelectorPanel;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelTablePanel;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.NameInputPanel;
import com.BrasaLin.Windows.Refraction.DelayTime.Wizard.DelayTimeChoicePage;
import com.BrasaLin.Windows.Refraction.DelayTime.Wizard.DelayTimeColumnPanel;
import com.BrasaLin.Windows.Refraction.DelayTime.Wizard.DelayTimeOptionsPage;
import com.BrasaLin.Windows.Refraction.DelayTime.Wizard.DelayTimeParamsPage;
import com.BrasaLin.Windows.Refraction.DelayTime.Wizard.DelayTimeWizardPanel;
import com.BrasaLin.Windows.Refraction.DelayTime.Wizard.DepthSettingsPage;
import com.BrasaLin.Windows.Refraction.DelayTime.Wizard.ModelNamePage;
import com.BrasaLin.Windows.Refraction.DelayTime.Wizard.RefractorModePage;
import com.BrasaLin.Windows.Wizard.WizardDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * The delay-time tools submenu of the delay-time menu: the wizards of the Wizard and ModelWizard pages, the
 * delay-time dialogs, the delay-time map context and the velocity-model export, each on the open project.
 */
public class DelayTimeToolsMenu implements ActionListener
{
	protected final JMenu menu = new JMenu("Delay-time tools");
	protected final JMenuItem changeModelItem = new JMenuItem("Change the delay-time model...");
	protected final JMenuItem modelPagesItem = new JMenuItem("Delay-time model: layer choice and table...");
	protected final JMenuItem staticsModelItem = new JMenuItem("New statics model...");
	protected final JMenuItem parametersItem = new JMenuItem("Delay-time parameters...");
	protected final JMenuItem optionsItem = new JMenuItem("Delay-time options...");
	protected final JMenuItem channelItem = new JMenuItem("Layer velocities...");
	protected final JMenuItem traceParamItem = new JMenuItem("Smooth a trace-table column over the midpoints...");
	protected final JMenuItem applyItem = new JMenuItem("Grid a trace-table column as delay times...");
	protected final JMenuItem columnsItem = new JMenuItem("Compute the incidence columns of the stations");
	protected final JMenuItem contextItem = new JMenuItem("Delay-time map context");
	protected final JMenuItem exportItem = new JMenuItem("Export the velocity model as SEG-Y");

	public DelayTimeToolsMenu(JMenu parent)
	{
		// Items are registered and added in this array's order, which is the order they appear in
		// the menu. The submenu is attached to the parent only after all items are in it.
		for (JMenuItem item : new JMenuItem[] { changeModelItem, modelPagesItem, staticsModelItem, parametersItem,
				optionsItem, channelItem, traceParamItem, applyItem, columnsItem, contextItem, exportItem })
		{
			item.addActionListener(this);
			menu.add(item);
		}
		parent.add(menu);
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
		try
		{
			// Sources are compared by identity, so only the items built here are handled; any
			// other source does nothing.
			Object source = event.getSource();
			// The parameters dialog receives, as its first argument, whether the session has
			// uphole data. The channel, trace-parameter and apply dialogs are only constructed
			// here, with no show call.
			if (source == changeModelItem)
				changeModel();
			else if (source == modelPagesItem)
				modelPages();
			else if (source == staticsModelItem)
				staticsModel();
			else if (source == parametersItem)
				new DelayTimeDialog(RefractionSession.getInstance().getUphole() != null, true, true).showDialog();
			else if (source == optionsItem)
				new DelayTimeOptionsDialog().showDialog();
			else if (source == channelItem)
				new ChannelVelocityDialog();
			else if (source == traceParamItem)
				new TraceParamDialog();
			else if (source == applyItem)
				new ApplyDelayTimeDialog();
			else if (source == columnsItem)
				DelayTimeColumns.updateTables();
			else if (source == contextItem)
			{
				// When no component manager is registered, the context item does nothing.
				IComponentManager manager = SharedApplicationData.singleton().getComponentManager();
				if (manager != null)
					manager.showComponent(RefractionContext.class.getName(), "Delay-time context",
							"Delay times along a line drawn on the map", true);
			}
			else if (source == exportItem)
				RefractionSession.getInstance().runAction(new DelayTimeExporter());
		}
		catch (Exception e)
		{
			// A failure in any tool is passed to ExceptionMonitor and the method returns normally.
			ExceptionMonitor.add(e);
		}
	}

	/** the wizard that changes the model (action, values, column group); the change is checked and applied */
	protected void changeModel() throws Exception
	{
		DelayTimeModel model = new DelayTimeModel();
		// The session becomes the model's settings before the pages are built, so every page works
		// on the open project.
		model.settings = RefractionSession.getInstance();
		ArrayList<WizardDialog.WizardStep> steps = new ArrayList<WizardDialog.WizardStep>();
		// Every page gets the same model object, so values chosen on one page are there for the
		// next page and for DelayTimeConfig.
		steps.add(new WizardDialog.WizardStep(new DelayTimeChoicePage(model), "What is changed", "action"));
		steps.add(new WizardDialog.WizardStep(new DelayTimeWizardPanel(model), "The new values", "values"));
		steps.add(new WizardDialog.WizardStep(new DelayTimeColumnPanel(model), "The columns written", "columns"));
		WizardDialog wizard = new WizardDialog(steps, "Change the delay-time model", 600, 550);
		wizard.showDialog();
		// Cancelling leaves the model unapplied; only a finished wizard passes it to
		// DelayTimeConfig.
		if (wizard.finished)
			new DelayTimeConfig(model);
	}

	/** the model wizard's own pages: the name, the layer choice, the column group and the model's table */
	protected void modelPages() throws Exception
	{
		DelayTimeModel model = new DelayTimeModel();
		model.settings = RefractionSession.getInstance();
		ArrayList<WizardDialog.WizardStep> steps = new ArrayList<WizardDialog.WizardStep>();
		// The name page is built without the model, and the table page shows the current
		// DelayModel rather than the new model.
		steps.add(new WizardDialog.WizardStep(new NameInputPanel(), "Name", "name"));
		steps.add(new WizardDialog.WizardStep(new DelayTimeModelPage(model), "What is changed", "action"));
		steps.add(new WizardDialog.WizardStep(new DelayTimeSelectorPanel(model), "The columns written", "columns"));
		steps.add(new WizardDialog.WizardStep(new ModelTablePanel(DelayModel.getCurrent()), "The model's layers", "table"));
		WizardDialog wizard = new WizardDialog(steps, "Delay-time model", 600, 550);
		wizard.showDialog();
		if (wizard.finished)
			new DelayTimeConfig(model);
	}

	/** the wizard of a statics model: name, datum, refractor, parameters and how the delay times are levelled */
	protected void staticsModel() throws Exception
	{
		// One new settings object is shared by all five pages, which edit it in step order.
		DelayTimeSettings2 settings = new DelayTimeSettings2();
		ArrayList<WizardDialog.WizardStep> steps = new ArrayList<WizardDialog.WizardStep>();
		steps.add(new WizardDialog.WizardStep(new ModelNamePage(settings), "Name", "name"));
		steps.add(new WizardDialog.WizardStep(new DepthSettingsPage(settings), "Datum", "datum"));
		steps.add(new WizardDialog.WizardStep(new RefractorModePage(settings), "Refractor", "refractor"));
		steps.add(new WizardDialog.WizardStep(new DelayTimeParamsPage(settings), "Parameters", "parameters"));
		steps.add(new WizardDialog.WizardStep(new DelayTimeOptionsPage(settings), "Levelling", "levelling"));
		WizardDialog wizard = new WizardDialog(steps, "New statics model", 600, 550);
		wizard.showDialog();
	}
}
