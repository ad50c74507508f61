package com.BrasaLin.Windows.Refraction.DelayTime.Wizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TableModelAdapter;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings2;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

public class DelayTimeParamsPage extends LinearLayoutWidget implements ItemListener, ActionListener,WizardPage
	{
    
	protected DelayTimeSettings2 model;
		
	// data specification components
	protected JComboBox<String> typeCombo;
	protected JPanel cardPanel;
	protected CardLayout cardLayout;
	
	// db column specification components
	protected GridLayoutWidget databaseColumnGrid;
	protected JComboBox<String> databaseCombo;
	protected JButton refreshButton;
	
	protected GridLayoutWidget surfaceGrid;
	protected JTextField spacingField;
	protected JTextField offsetField;
	
	// refractor panel components
	protected GridLayoutWidget refractorGrid;
	protected JComboBox<String> layerCombo;
	protected JCheckBox overrideCheckBox;
	protected JTextField upperField;
	protected JTextField lowerField;
	protected boolean overrideActive = false;
	
	protected LinearLayoutWidget depthPanel;
	protected JTextField depthField;
	protected LinearLayoutWidget elevationPanel;
	protected JTextField elevationField;
	
	// result table components
	protected JTable dataTable;
	
	
	// local static text constants
	private static final String[] labels;
	
	static
		{
		String[] decoded = new String[19];
		int count = 0;
		String source = "";
		int sourceLength = "".length();
		char chunkLength = '\u0016';
		int position = -1;
		int key = 99;
		boolean lastPart = false;
		
		// each chunk follows its length character and is masked with the key and a rotating table
		while (sourceLength > 0)
			{
			position++;
			char[] chars = source.substring(position, position + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++)
				{
				int mask;
				switch (index % 7)
					{
					case 0: mask = 22; break;
					case 1: mask = 112; break;
					case 2: mask = 61; break;
					case 3: mask = 9; break;
					case 4: mask = 11; break;
					case 5: mask = 63; break;
					default: mask = 77; break;
					}
				chars[index] = (char)(chars[index] ^ (key ^ mask));
				}
			decoded[count++] = new String(chars).intern();
			
			position += chunkLength;
			if (position < sourceLength)
				{
				chunkLength = source.charAt(position);
				}
			else if (lastPart)
				{
				break;
				}
			else
				{
				source = "";
				sourceLength = "".length();
				chunkLength = '\u0003';
				position = -1;
				key = 4;
				lastPart = true;
				}
			}
		labels = decoded;
		}
	
	/*-----------------------------------------------------------------*/
	public DelayTimeParamsPage(DelayTimeSettings2 model)
		{
		super(LinearLayoutWidget.Direction.Vertical, 3, null);
		int saved[] = DelayTimeWizardPanel.getSavedIndices();
		int row;
		
		cardPanel = new JPanel();
		cardLayout = new CardLayout();
		databaseCombo = new JComboBox<>();
		refreshButton = new JButton(labels[16]);
		spacingField = new JTextField(labels[14]);
		offsetField = new JTextField(labels[9]);
		layerCombo = new JComboBox<>();
		overrideCheckBox = new JCheckBox(labels[11]);
		upperField = new JTextField(labels[0]);
		lowerField = new JTextField(labels[0]);
		depthField = new JTextField(labels[17]);
		elevationField = new JTextField(labels[15]);
		dataTable = new JTable();
		
		try
			{
			this.model = model;
			
			// add the data table before
			// the card panel
			addComponent(new JLabel(labels[4]),0);
			dataTable.setShowGrid(true);
			dataTable.setGridColor(Color.LIGHT_GRAY);
			dataTable.setModel(new TableModelAdapter(model.dataRows));
			addComponent(new JScrollPane(dataTable),11);
			
			cardPanel.setLayout(cardLayout);
			
			/*---------------------------------------*/
			// create surface panel
			/*---------------------------------------*/
			surfaceGrid = new GridLayoutWidget(0, null);
			
			row = 0;
			surfaceGrid.addSimple(row++,new JLabel(labels[18]),spacingField);
			surfaceGrid.addSimple(row++,new JLabel(labels[1]),offsetField);
			surfaceGrid.addComponent(new JLabel(""),row,0,5.0,5.0);		
			
			/*---------------------------------------*/
			// create refractor panel
			/*---------------------------------------*/
			refractorGrid = new GridLayoutWidget(0, null);
			
			depthPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
			elevationPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
			
			depthField = depthPanel.createSubTextField(labels[5],labels[3],null);
			depthPanel.addStretch(10);
				
			elevationField = elevationPanel.createSubTextField(labels[10],"",null);
			elevationPanel.addStretch(10);
			
			row = 0;
			refractorGrid.addSimple(row++,new JLabel(" "),layerCombo);
			refractorGrid.addSimple(row++,new JLabel(" "),overrideCheckBox);
			refractorGrid.addSimple(row++,new JLabel(labels[8]),upperField);
			refractorGrid.addSimple(row++,new JLabel(labels[7]),lowerField);
			refractorGrid.addComponent(new JLabel(""),row,0,5.0,5.0);
			
			overrideCheckBox.setSelected(false);
			overrideCheckBox.addActionListener(this);
			upperField.setEnabled(overrideCheckBox.isSelected());
			lowerField.setEnabled(overrideCheckBox.isSelected());
			
			
			/*---------------------------------------*/
			// create the database column panel
			/*---------------------------------------*/
			databaseColumnGrid = new GridLayoutWidget(0, null);
			
			row = 0;
			databaseColumnGrid.addSimple(row++,new JLabel(labels[13]),databaseCombo);
			refreshButton.addActionListener(this);
			databaseColumnGrid.addComponent(refreshButton,row++,1);
			databaseColumnGrid.addComponent(new JLabel(""),row,0,5.0,5.0);
			
			// search database for models
			RefractionSession session = RefractionSession.getInstance();
			
			ArrayList<String> list = session.getColumnNames(session.getOriginatingTableName(),true);
			fill:
				{
				for (String item : list)
					{
					databaseCombo.addItem(item);
					if (saved == null) break fill;
					}
				
				createGapLabel(10);
				
				/*------------------------------*/
				// add data mode combo box
				/*------------------------------*/
				typeCombo = createSubComboBox(labels[12],this);
				}
			
			for (DelayTimeSettings2.DepthMode mode : DelayTimeSettings2.DepthMode.values())
				{
				typeCombo.addItem(mode.Description);
				if (saved == null) return;
				}
			typeCombo.setSelectedIndex(0);
			
			/*------------------------------*/
			// arrange cards in the specified
			// order
			/*------------------------------*/
			cardPanel.add(elevationPanel, DelayTimeSettings2.DepthMode.FixedElevation.Description);
			cardPanel.add(depthPanel, DelayTimeSettings2.DepthMode.FixedDepth.Description);
			cardPanel.add(refractorGrid, DelayTimeSettings2.DepthMode.RefractorSurface.Description);
			cardPanel.add(surfaceGrid, DelayTimeSettings2.DepthMode.Surface.Description);
			cardPanel.add(databaseColumnGrid, DelayTimeSettings2.DepthMode.DatabaseColumn.Description);
			
			addComponent(cardPanel,10);
			cardLayout.show(cardPanel, (String)typeCombo.getSelectedItem());
			}
		catch (Exception err) {ExceptionMonitor.add(err);}
		}
	
	/*-----------------------------------------------------------------*/
	@Override
	public void actionPerformed(ActionEvent evt)
		{
		int saved[] = DelayTimeWizardPanel.getSavedIndices();
		
		try
			{
			/*------------------------*/
			// refresh database list
			/*------------------------*/
			if (evt.getSource() == refreshButton)
				{
				databaseCombo.removeAllItems();
				RefractionSession session = RefractionSession.getInstance();
				
				ArrayList<String> list = session.getColumnNames(session.getOriginatingTableName(),true);
				for (String item : list)
					{
					databaseCombo.addItem(item);
					if (saved == null) break;
					}
				}
			/*------------------------*/
			// process override changes
			/*------------------------*/
			else if (evt.getSource() == overrideCheckBox)
				{
				/*----------------------------------------------*/
				// save upper/lower delay time values if enabled
				/*----------------------------------------------*/
				if (overrideActive == true)
					{
					model.upperValue = Tools_Widget.extractDouble(upperField, 100.0, 1.0, 999999.0);
					model.lowerValue = Tools_Widget.extractDouble(lowerField, 0.0, -9999.0, 999999.0);
					}
				
				/*------------------------*/
				// enable/disable boxes
				/*------------------------*/
				boolean restoreValues = true;
				if (overrideCheckBox.isSelected() == false)
					{
					upperField.setText(labels[2]);
					lowerField.setText(labels[0]);
					overrideActive = false;
					restoreValues = (saved == null);
					}
				if (restoreValues)
					{
					upperField.setText(Double.toString(model.upperValue));
					lowerField.setText(Double.toString(model.lowerValue));
					overrideActive = true;
					}
				
				upperField.setEnabled(overrideCheckBox.isSelected());
				lowerField.setEnabled(overrideCheckBox.isSelected());
				}
			}
		catch (Exception err) {ExceptionMonitor.add(err);}
		}

	/*-----------------------------------------------------------------*/
	@Override public void onShow()
		{
		int saved[] = DelayTimeWizardPanel.getSavedIndices();
		int row;
		
		try
			{		
			/*------------------------*/
			// refresh result table
			/*------------------------*/
			dataTable.setModel(new TableModelAdapter(model.dataRows));
			
			// reset layer combo box
			layerCombo.removeAllItems();
			for (row=1;row <= model.layerCount;row++)
				{
				layerCombo.addItem(String.format(labels[6],row));
				if (saved == null) break;
				}
			}
		catch (Exception err) {ExceptionMonitor.add(err);}
		}

	/*-----------------------------------------------------------------*/
	@Override public void itemStateChanged(ItemEvent evt)
		{
		try
			{
			cardLayout.show(cardPanel, (String)typeCombo.getSelectedItem());
			}
		catch (Exception err) {ExceptionMonitor.add(err);}
		}
	
	/*-----------------------------------------------------------------*/
	@Override public GenericObjectListener getObjectListener() {return null;}
	@Override public boolean canAdvance() {return true;}
	
	/*-----------------------------------------------------------------*/
	@Override public void onLeave()
		{
		try
			{
			int index = typeCombo.getSelectedIndex();
			
			// save main settings
			model.databaseName = databaseCombo.getSelectedItem().toString();
			model.depthMode = DelayTimeSettings2.DepthMode.values()[index];
			
			// save refractor settings
			model.depth = Tools_Widget.extractDouble(depthField, 200.0, -999999, 999999);
			model.elevation = Tools_Widget.extractDouble(elevationField, 0.0, -999999, 999999);
			model.layer	= 1 + layerCombo.getSelectedIndex();
			model.overrideEnabled = overrideCheckBox.isSelected();
			model.upperValue = Tools_Widget.extractDouble(upperField, 100.0, 1, 999999);
			model.lowerValue = Tools_Widget.extractDouble(lowerField, 0.0, 0, 999999);
			
			// save surface settings
			model.spacing = Tools_Widget.extractDouble(spacingField, 100.0, 1.0, 999999.0);
			model.offset = Tools_Widget.extractDouble(offsetField, 0.0, 0.0, 999999.0);
			}
		catch (Exception err) {ExceptionMonitor.add(err);}
		}

	/*-----------------------------------------------------------------*/
	@Override public void reset()
		{
		try
			{
			dataTable.setModel(new TableModelAdapter(model.dataRows));
			}
		catch (Exception err) {ExceptionMonitor.add(err);}
		}
    }
