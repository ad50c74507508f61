package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TableModelAdapter;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

public class DelayModelPanel extends LinearLayoutWidget implements ItemListener, ActionListener, WizardPage
{
	protected DelayTimeWizardData model;
	protected JComboBox<String> _typeCombo;
	protected JPanel _cards		= new JPanel();
	protected CardLayout _cardLayout;
	protected GridLayoutWidget _surfaceGrid;
	protected JTextField _surfaceValueField;
	protected JTextField _surfaceOffsetField;
	protected GridLayoutWidget _layerGrid;
	protected JComboBox<String> _layerCombo;
	protected JCheckBox _enableCheck;
	protected JTextField _durationField;
	protected JTextField _offsetField;
	protected boolean _customValues;
	protected LinearLayoutWidget _depthPanel;
	protected JTextField _depthField;
	protected LinearLayoutWidget _elevationPanel;
	protected JTextField _elevationField;
	protected JTable _dataTable;

	public DelayModelPanel(DelayTimeWizardData model)
	{
		super(Direction.Vertical, 3, null);

		String[] state		= ModelGrid.getState();
		_cardLayout			= new CardLayout();
		_surfaceValueField	= new JTextField(labels[16]);
		_surfaceOffsetField	= new JTextField(labels[0]);
		_layerCombo			= new JComboBox<String>();
		_enableCheck		= new JCheckBox(labels[6]);
		_durationField		= new JTextField(labels[15]);
		_offsetField		= new JTextField(labels[4]);
		_customValues		= false;
		_depthField			= new JTextField(labels[3]);
		_elevationField		= new JTextField(labels[11]);
		_dataTable			= new JTable();

		try
		{
			this.model = model;

			addComponent(new JLabel(labels[10]), 0);

			_dataTable.setShowGrid(true);
			_dataTable.setGridColor(Color.LIGHT_GRAY);
			_dataTable.setModel(new TableModelAdapter(this.model.tableData));
			addComponent(new JScrollPane(_dataTable), 11);

			_cards.setLayout(_cardLayout);

			int y;
			_surfaceGrid = new GridLayoutWidget(0, null);

			y = 0;
			_surfaceGrid.addSimple(y++, new JLabel(labels[8]), _surfaceValueField);
			_surfaceGrid.addSimple(y++, new JLabel(labels[13]), _surfaceOffsetField);

			_surfaceGrid.addComponent(new JLabel(""), y, 0, 5.0, 5.0);

			_layerGrid = new GridLayoutWidget(0, null);

			_depthPanel = new LinearLayoutWidget(Direction.Vertical, 0, null);
			_elevationPanel = new LinearLayoutWidget(Direction.Vertical, 0, null);

			_depthField = _depthPanel.createSubTextField(labels[5], labels[9], null);
			_depthPanel.addStretch(10);

			_elevationField = _elevationPanel.createSubTextField(labels[14], "", null);
			_elevationPanel.addStretch(10);

			y = 0;
			_layerGrid.addSimple(y++, new JLabel(labels[2]), _layerCombo);
			_layerGrid.addSimple(y++, new JLabel(" "), _enableCheck);
			_layerGrid.addSimple(y++, new JLabel(labels[12]), _durationField);
			_layerGrid.addSimple(y++, new JLabel(labels[1]), _offsetField);

			_layerGrid.addComponent(new JLabel(""), y, 0, 5.0, 5.0);

			_enableCheck.setSelected(false);
			_enableCheck.addActionListener(this);

			_durationField.setEnabled(_enableCheck.isSelected());
			_offsetField.setEnabled(_enableCheck.isSelected());

			createGapLabel(10);
			_typeCombo = createSubComboBox(labels[7], this);

			for (DelayTimeWizardData.ModelKind kind : DelayTimeWizardData.ModelKind.values()) 
			{
				_typeCombo.addItem(kind.Description);
				if (state != null) return;
			}
			_typeCombo.setSelectedIndex(0);

			_cards.add(_elevationPanel, DelayTimeWizardData.ModelKind.FixedElevation.Description);
			_cards.add(_depthPanel, DelayTimeWizardData.ModelKind.FixedDepth.Description);
			_cards.add(_layerGrid, DelayTimeWizardData.ModelKind.LayerSurface.Description);
			_cards.add(_surfaceGrid, DelayTimeWizardData.ModelKind.Surface.Description);
			addComponent(_cards, 10);

			_cardLayout.show(_cards, (String)_typeCombo.getSelectedItem());
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		String[] state = ModelGrid.getState();
		try
		{
			if (e.getSource() == _enableCheck)
			{
				try
				{
					if (_customValues) 
					{
						model.duration = Tools_Widget.extractDouble(_durationField, 100.0, 1.0, 999999.0);
						model.offset = Tools_Widget.extractDouble(_offsetField, 0.0, -9999.0, 999999.0);
					}
				}
				catch (Exception ex)	{throw passException(ex); }

				try
				{
					boolean selected = _enableCheck.isSelected();
					if (!selected)
					{
						_durationField.setText(labels[4]);
						_offsetField.setText(labels[4]);
						_customValues = false;
					}
					if (selected || state != null)
					{
						_durationField.setText(Double.toString(model.duration));
						_offsetField.setText(Double.toString(model.offset));
						_customValues = true;
					}
				}
				catch (Exception ex)	{throw passException(ex); }

				_durationField.setEnabled(_enableCheck.isSelected());
				_offsetField.setEnabled(_enableCheck.isSelected());
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void onShow()
	{
		String[] state = ModelGrid.getState();
		try
		{
			_dataTable.setModel(new TableModelAdapter(model.tableData));

			_layerCombo.removeAllItems();
			ModelGrid grid = model.getGrid();
			int count = grid.getAnchorCount();
			for (int i = 0; i < (count - 1); i++)
			{
				DelayAnchor mc = grid.getAnchor(i);
				String name = mc.getLabel();
				try
				{
					_layerCombo.addItem(name);
				}
				catch (Exception ex)	{throw passException(ex); }

				if (state != null) {
					return;
				}
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void itemStateChanged(ItemEvent e)
	{
		try
		{
			_cardLayout.show(_cards, (String)_typeCombo.getSelectedItem());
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
		int n = _typeCombo.getSelectedIndex();
		model.modelKind = DelayTimeWizardData.ModelKind.values()[n];
		model.fixedDepth = Tools_Widget.extractDouble(_depthField, 200.0, -999999.0, 999999.0);
		model.fixedElevation = Tools_Widget.extractDouble(_elevationField, 0.0, -999999.0, 999999.0);
		model.layerIndex = (1 + _layerCombo.getSelectedIndex());
		model.useCustomValues = _enableCheck.isSelected();
		model.duration = Tools_Widget.extractDouble(_durationField, 100.0, 1.0, 999999.0);
		model.offset = Tools_Widget.extractDouble(_offsetField, 0.0, -9999.0, 999999.0);
		model.surfaceValue = Tools_Widget.extractDouble(_surfaceValueField, 100.0, 1.0, 999999.0);
		model.surfaceOffset = Tools_Widget.extractDouble(_surfaceOffsetField, 0.0, 0.0, 999999.0);
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void reset()
	{
		try
		{
			_dataTable.setModel(new TableModelAdapter(model.tableData));
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	private static Exception passException(Exception exception) { return exception; }
	private static final String[] labels;

	static
	{
		String[] decoded = new String[17];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char chunkLength = '\u0003';
		int pos = -1;
		int key = 41;
		boolean lastPart = false;
		while (dataLength > 0)
		{
			pos++;
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			for (int n = 0; n < chars.length; n++)
			{
				int mask;
				switch (n % 7)
				{
				case 0:
					mask = 43;
					break;
				case 1:
					mask = 98;
					break;
				case 2:
					mask = 21;
					break;
				case 3:
					mask = 57;
					break;
				case 4:
					mask = 93;
					break;
				case 5:
					mask = 26;
					break;
				default:
					mask = 15;
					break;
				}
				chars[n] = (char)(chars[n] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			pos += chunkLength;
			if (pos < dataLength)
			{
				chunkLength = data.charAt(pos);
				continue;
			}
			if (lastPart)
			{
				break;
			}
			// the second encoded block uses its own key
			lastPart = true;
			data = "";
			dataLength = data.length();
			chunkLength = '\u0016';
			pos = -1;
			key = 56;
		}
		labels = decoded;
	}
}
