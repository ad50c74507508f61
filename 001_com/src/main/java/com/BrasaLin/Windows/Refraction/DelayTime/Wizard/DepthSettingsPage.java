/*
 * Builds a vertical wizard page where the user picks how delay-time depth is set. A combo of
 * DepthMode descriptions drives a CardLayout that swaps between an elevation offset panel, a
 * fixed-depth panel and a database-column panel, whose combo lists the columns of the session's
 * originating table. Two tables show the shared settings' depth and intermediate table data
 * through TableModelAdapter. onLeave writes the combo choice and parsed field values back into the
 * shared DelayTimeSettings2 object, reset and onShow rebuild the table models from it, and commit
 * runs onLeave before passing the records to RefractionUtils.limitValues. Exceptions are handed to
 * ExceptionMonitor rather than thrown.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.Wizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TableModelAdapter;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings2;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings2.DepthMode;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.RefractionUtils;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

public class DepthSettingsPage extends LinearLayoutWidget implements ItemListener, ActionListener, WizardPage
{
	// fields
	protected DelayTimeSettings2 settings;

	/**
	 * Items are added in DepthMode.values() order, so the selected index maps straight back to an
	 * enum constant in onLeave, and each item's text doubles as a card name.
	 */
	protected JComboBox<String> depthModeCombo;
	protected JPanel cardPanel;
	protected CardLayout cardLayout;

	protected JTextField valueField;

	protected GridLayoutWidget databasePanel;
	protected JComboBox<String> datumCombo;
	protected JButton refreshButton;

	protected LinearLayoutWidget depthPanel;
	protected JTextField elevationField;
	protected JTextField depthField;

	protected LinearLayoutWidget elevationPanel;
	protected JTextField offsetField;

	protected JTable depthTable;
	protected JTable intermediateTable;

	// constructors
	public DepthSettingsPage(DelayTimeSettings2 settings)
	{
		super(LinearLayoutWidget.Direction.Vertical, 0, null);

		// get saved indices
		int[] savedIndices = DelayTimeWizardPanel.getSavedIndices();

		// member
		this.cardPanel = new JPanel();
		this.cardLayout = new CardLayout();

		this.datumCombo = new JComboBox<String>();

		this.refreshButton = new JButton(labels[3]);

		// elevationField and offsetField are reassigned inside the try to the fields that
		// createSubTextField builds in the depth and elevation panels, so onLeave reads those.
		this.elevationField = new JTextField(labels[4]);
		this.depthField = new JTextField("");

		this.offsetField = new JTextField(labels[11]);

		this.depthTable = new JTable();
		this.intermediateTable = new JTable();

		try
		{
			// initialize
			String[] labels = DepthSettingsPage.labels;

			this.settings = settings;

			// depth table
			this.addComponent(new JLabel(labels[9]), 0);

			depthTable.setShowGrid(true);
			depthTable.setGridColor(Color.LIGHT_GRAY);
			// Wrapping settings.depthTableData lets the table display the rows held in the shared
			// settings.
			depthTable.setModel(new TableModelAdapter(this.settings.depthTableData));

			JScrollPane sp = new JScrollPane(depthTable);
			this.addComponent(sp, 11);

			// intermediate table
			this.addComponent(new JLabel(labels[10]), 0);

			intermediateTable.setShowGrid(true);
			intermediateTable.setGridColor(Color.LIGHT_GRAY);
			intermediateTable.setModel(new TableModelAdapter(this.settings.intermediateTableData));

			sp = new JScrollPane(intermediateTable);
			this.addComponent(sp, 11);

			// card panel
			cardPanel.setLayout(cardLayout);

			// database panel
			databasePanel = new GridLayoutWidget(0, null);

			// i counts grid rows: row 0 holds the datum label and combo, row 1 the refresh button,
			// row 2 an empty label with weights 5.0.
			int i = 0;
			databasePanel.addSimple(i++, new JLabel(labels[6]), datumCombo);
			this.refreshButton.addActionListener(this);
			databasePanel.addComponent(this.refreshButton, i++, 1);
			databasePanel.addComponent(new JLabel(""), i, 0, 5.0, 5.0);

			RefractionSession session = RefractionSession.getInstance();

			ArrayList<String> columnNames = session.getColumnNames(session.getOriginatingTableName(), true);

			panels:
			{
				for (String s : columnNames)
				{
					datumCombo.addItem(s);
					if (savedIndices == null) break panels;
				}

				// depth panel
				depthPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				elevationPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

				this.elevationField = depthPanel.createSubTextField(labels[1], labels[13], null);
				depthField = depthPanel.createSubTextField(labels[7], "", null);
				this.depthPanel.addStretch(10);

				this.offsetField = elevationPanel.createSubTextField(labels[2], "", null);
				elevationPanel.addStretch(10);

				this.createGapLabel(14);

				depthModeCombo = this.createSubComboBox(labels[5], this);
			}

			// Adding descriptions in values() order keeps combo index equal to ordinal, which
			// onLeave depends on.
			for (DepthMode mode : DepthMode.values())
			{
				depthModeCombo.addItem(mode.Description);
				if (savedIndices == null) return;
			}

			depthModeCombo.setSelectedIndex(0);

			// Card names must equal the combo item text, because itemStateChanged and the call
			// below look up the card by the selected item string.
			cardPanel.add(elevationPanel, DepthMode.FixedElevation.Description);
			cardPanel.add(depthPanel, DepthMode.FixedDepth.Description);
			cardPanel.add(databasePanel, DepthMode.DatabaseColumn.Description);

			this.addComponent(cardPanel, 10);

			valueField = this.createSubTextField(labels[0], labels[12], null);

			this.createGapLabel(14);

			// Shows the card for the initial selection; without this CardLayout would show the
			// first card added, the elevation panel.
			cardLayout.show(cardPanel, (String)depthModeCombo.getSelectedItem());
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	// methods
	@Override
	public void onShow()
	{
		try
		{
			// Re-wraps depthTableData each time the page appears, so the table reflects the
			// settings' current data; the intermediate table is rebuilt only in reset.
			this.depthTable.setModel(new TableModelAdapter(settings.depthTableData));
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	/**
	 * action.
	 * @param e event data
	 */
	public void actionPerformed(ActionEvent e)
	{
		int[] savedIndices = DelayTimeWizardPanel.getSavedIndices();

		try
		{
			Object obj = e.getSource();

			// Refresh clears the datum combo and refills it from the current session's columns, so
			// any earlier selection is dropped.
			if (obj == refreshButton)
			{
				datumCombo.removeAllItems();

				RefractionSession ds = RefractionSession.getInstance();

				ArrayList<String> columnNames = ds.getColumnNames(ds.getOriginatingTableName(), true);

				for (String s : columnNames)
				{
					datumCombo.addItem(s);

					if (savedIndices == null) return;
				}
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	/**
	 * save.
	 */
	public void onLeave()
    {
        try
        {
            int index = depthModeCombo.getSelectedIndex();
            // If nothing is selected the index is -1 and the array access throws; the exception is
            // logged and the fields below are not saved.
            settings.depthMode = DepthMode.values()[index];
            // databaseColumn keeps its previous value when no column is selected.
            if (datumCombo.getSelectedItem() != null) settings.databaseColumn = datumCombo.getSelectedItem().toString();

            // value, elevation, depth and offset are all read whatever mode is chosen, so every
            // leave overwrites all four settings.
            settings.value = Tools_Widget.extractDouble(valueField, 200.0, 10.0, 999999.0);
            settings.elevation = Tools_Widget.extractDouble(elevationField, 200.0, -999999.0, 999999.0);
            settings.depth = Tools_Widget.extractDouble(depthField, 0.0, 0.0, 999999.0);

            settings.offset = Tools_Widget.extractDouble(offsetField, 0.0, -999999.0, 999999.0);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

	@Override
	// load
	public void reset()
	{
		try
		{
			// Rebuilds both table models from the shared settings.
			depthTable.setModel(new TableModelAdapter(settings.depthTableData));

			intermediateTable.setModel(new TableModelAdapter(this.settings.intermediateTableData));

			ArrayList<String> columns = RefractionUtils.getStringList(labels[8]);

			Collections.sort(columns);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public boolean canAdvance()
	{
		// No validation: the wizard may always move past this page.
		return true;
	}

	@Override
	/**
	 * handle item event.
	 * @param e event data
	 */
	public void itemStateChanged(ItemEvent e)
	{
		try
		{
			cardLayout.show(cardPanel, (String)depthModeCombo.getSelectedItem());
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	protected void commit()
	{
        try
        {
            // onLeave runs first so settings hold the current field values before
            // RefractionUtils.limitValues receives settings.records with the bounds -888.0 and
            // 888.0.
            this.onLeave();

            RefractionUtils.limitValues(settings.records, -888.0, 888.0);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
	}

	@Override
	public GenericObjectListener getObjectListener()
	{
		return null;
	}

	// statics
	private static final String[] labels;

	// decodes the label table
	static
	{
		// Builds the 14-entry label table once at class load. Each segment of the packed text is
		// XORed character by character with mask ^ key, where key cycles with the character's
		// index modulo 7. After a segment, the character that follows gives the next segment's
		// length. When the first packed string is used up, a second string is processed with its
		// own mask and starting length, and lastPart ends the loop after it.
		String[] decoded = new String[14];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int segmentLength = 20;
		int position = -1;
		int mask = 17;
		boolean lastPart = false;

		while (packedLength > 0)
		{
			// position stays on the length character after a segment, so this step moves past it
			// before the substring is cut.
			position++;
			char[] chars = packed.substring(position, position + segmentLength).toCharArray();

			for (int index = 0; index < chars.length; index++)
			{
				int key;
				switch (index % 7)
				{
				case 0:
					key = 95;
					break;
				case 1:
					key = 54;
					break;
				case 2:
					key = 85;
					break;
				case 3:
					key = 34;
					break;
				case 4:
					key = 4;
					break;
				case 5:
					key = 118;
					break;
				default:
					key = 54;
					break;
				}

				chars[index] = (char) (chars[index] ^ (mask ^ key));
			}

			// Decoded strings are interned and stored in segment order.
			decoded[count++] = new String(chars).intern();

			if ((position += segmentLength) < packedLength)
			{
				segmentLength = packed.charAt(position);
				continue;
			}

			if (lastPart)
			{
				break;
			}

			packed = "";
			packedLength = packed.length();
			segmentLength = 4;
			position = -1;
			mask = 53;
			lastPart = true;
		}

		labels = decoded;
	}
}
