package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TableModelAdapter;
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

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

public class ModelInputPanel extends LinearLayoutWidget implements ItemListener, ActionListener, WizardPage
{
	protected DelayTimeWizardData model;
	protected JComboBox<String> typeSelector;
	protected JPanel cardPanel = new JPanel();
	protected CardLayout cardLayout = new CardLayout();
	protected JTextField fixedValueField;

	protected LinearLayoutWidget depthPanel;
	protected JTextField offsetField = new JTextField(strings[6]);
	protected JTextField limitField = new JTextField("");

	protected LinearLayoutWidget elevationPanel;
	protected JTextField elevationField = new JTextField(strings[7]);

	protected JTable firstTable = new JTable();
	protected JTable secondTable = new JTable();

	public ModelInputPanel(DelayTimeWizardData model)
	{
		super(LinearLayoutWidget.Direction.Vertical, 0, null);


		String[] thisGrid = ModelGrid.getRows();

		try
		{
			this.model = model;

			addComponent(new JLabel(strings[3]),0);

			firstTable.setShowGrid(true);
			firstTable.setGridColor(Color.LIGHT_GRAY);
			firstTable.setModel(new TableModelAdapter(model.firstRows));

			addComponent(new JScrollPane(firstTable),11);

			addComponent(new JLabel(strings[1]),0);

			secondTable.setShowGrid(true);
			secondTable.setGridColor(Color.LIGHT_GRAY);
			secondTable.setModel(new TableModelAdapter(model.secondRows));

			addComponent(new JScrollPane(secondTable),11);

			cardPanel.setLayout(cardLayout);

			depthPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
			elevationPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

			offsetField = depthPanel.createSubTextField(strings[8],strings[0],null);
			limitField = depthPanel.createSubTextField(strings[11],"",null);
			depthPanel.addStretch(10);

			elevationField = elevationPanel.createSubTextField(strings[5],"",null);

			elevationPanel.addStretch(10);

			createGapLabel(14);
			typeSelector = createSubComboBox(strings[2],this);
			boolean filled = true;
			for(DelayTimeWizardData.ElevationMode mode : DelayTimeWizardData.ElevationMode.values())
			{
				typeSelector.addItem(mode.Description);
				if (thisGrid != null) {
					filled = false;
					break;
				}
			}
			if(filled)
			{
				typeSelector.setSelectedIndex(0);

				cardPanel.add(elevationPanel,DelayTimeWizardData.ElevationMode.FixedElevation.Description);
				cardPanel.add(depthPanel,DelayTimeWizardData.ElevationMode.FixedDepth.Description);

				addComponent(cardPanel,10);

				fixedValueField = createSubTextField(strings[4],strings[10],null);

				createGapLabel(14);
			}

			RefractionSession.reset();
			cardLayout.show(cardPanel,(String)typeSelector.getSelectedItem());
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void reset()
	{
		try
		{
			firstTable.setModel(new TableModelAdapter(model.firstRows));
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
	}

	protected void validateAndApply()
	{
		try
		{
			onLeave();
			RefractionUtils.configureRange(model.shotCount,-888.0,888.0);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}


	@Override
	public void itemStateChanged(ItemEvent e)
	{
		try
		{
			cardLayout.show(cardPanel,(String)typeSelector.getSelectedItem());
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public GenericObjectListener getObjectListener()
	{
		return null;
	}

	@Override
	public boolean canAdvance()
	{
		return true;
	}

	@Override
	public void onLeave()
	{
		try
		{
			int index = typeSelector.getSelectedIndex();
			model.elevationMode = DelayTimeWizardData.ElevationMode.values()[index];
			model.fixedValue = Tools_Widget.extractDouble(fixedValueField,200.0,10.0,999999.0);
			model.offset = Tools_Widget.extractDouble(offsetField,200.0,-999999.0,999999.0);
			model.limit = Tools_Widget.extractDouble(limitField,0.0,0.0,999999.0);
			model.elevation = Tools_Widget.extractDouble(elevationField,0.0,-999999.0,999999.0);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void onShow()
	{
		try
		{
			firstTable.setModel(new TableModelAdapter(model.firstRows));
			secondTable.setModel(new TableModelAdapter(model.secondRows));
			ArrayList<String> columnNames = RefractionUtils.getStringList(strings[9]);
			Collections.sort(columnNames);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	private static final String[] strings;

	// Decodes the packed string table
	static {
		String[] ss = new String[12];
		int n = 0;
		String packed = "";
		int length = packed.length();
		char chunkLength = '\u0003';
		int pos = -1;
		int key = 43;
		boolean lastBlock = false;
		while(length > 0)
		{
			pos++;
			char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
			for(int k = 0; k < chars.length; k++)
			{
				int mask;
				switch(k % 7)
				{
					case 0:
						mask = 10;
						break;
					case 1:
						mask = 8;
						break;
					case 2:
						mask = 37;
						break;
					case 3:
						mask = 6;
						break;
					case 4:
						mask = 64;
						break;
					case 5:
						mask = 78;
						break;
					default:
						mask = 104;
						break;
				}
				chars[k] = (char) (chars[k] ^ (key ^ mask));
			}
			ss[n++] = new String(chars).intern();
			pos += chunkLength;
			if(pos < length)
			{
				chunkLength = packed.charAt(pos);
				continue;
			}
			if(lastBlock)
			{
				break;
			}
			packed = "";
			length = packed.length();
			chunkLength = '\u0004';
			pos = -1;
			key = 44;
			lastBlock = true;
		}
		strings = ss;
	}




}
