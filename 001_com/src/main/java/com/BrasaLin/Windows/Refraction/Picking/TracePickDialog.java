package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TraceTable.ConditionalFilter;
import com.BrasaLin.Data.TraceTable.LogRatioColumn;
import com.BrasaLin.Refraction.RefractionManager;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Shared.CheckBoxGroupWidget;
import com.BrasaLin.Windows.Shared.InputFormDialog;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class TracePickDialog extends JDialog implements ActionListener, ITraceTableScannerMonitor
{
	protected JButton addButton = new JButton(strings[11]);		// add a pick column
	protected JButton rangeButton;
	protected JButton runButton = new JButton(strings[10]);
	protected JButton cancelButton = new JButton(strings[46]);
	protected JRadioButton fullTableRadio = new JRadioButton(strings[42]);
	protected JRadioButton filteredRadio = new JRadioButton(strings[37]);
	protected ButtonGroup radioGroup = new ButtonGroup();
	protected JCheckBox zeroBaseCheck = new JCheckBox(strings[32]);
	protected JCheckBox sortCheck = new JCheckBox(strings[49]);
	protected CheckBoxGroupWidget thresholdWidget = new CheckBoxGroupWidget();

	protected JCheckBox extraCheck = new JCheckBox(strings[56]);
	protected JTextField offsetField = new JTextField("");
	protected JCheckBox limitCheck = new JCheckBox(strings[21]);
	protected JComboBox<String> countCombo = new JComboBox<String>();
	protected ComboStringListWrapper xColumnList = new ComboStringListWrapper();
	protected ComboStringListWrapper yColumnList = new ComboStringListWrapper();
	protected JProgressBar progressBar = new JProgressBar();
	public boolean finished = false;
	protected ArrayList<FilterRow> filters = new ArrayList<FilterRow>();
	protected static TracePickDialog instance = null;
	protected ArrayList<String> textColumnNames;
	protected ArrayList<String> dateColumnNames;
	protected ArrayList<String> allColumnNames;
	protected ArrayList<String> emptyColumnNames = new ArrayList<String>();
	InputFormDialog rangeDialog;
	protected ColumnNameDialog picker = new ColumnNameDialog();
	protected boolean needsCleanup = false;

	public static TracePickDialog getInstance()
	{
		try
		{
			if (instance == null)
			{
				instance = new TracePickDialog();
			}
			return instance;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return null;
		}

	}

	protected TracePickDialog()
	{
		try
		{
			this.getContentPane().setLayout(new BorderLayout());
			LinearLayoutWidget panel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			GridLayoutWidget group1 = panel.createGridLayoutWidget(3, strings[0], 0);
			group1.addSimple(0, new JLabel(strings[25]), this.xColumnList);
			group1.addSimple(1, new JLabel(strings[52]), this.yColumnList);
			this.xColumnList.setPreferredSelected(strings[50]);
			this.yColumnList.setPreferredSelected(strings[45]);
			LinearLayoutWidget group2 = panel.createVertical(3, strings[7], 0);
			this.radioGroup.add(this.filteredRadio);
			this.radioGroup.add(this.fullTableRadio);
			this.filteredRadio.addActionListener(this);
			this.fullTableRadio.addActionListener(this);
			group2.addComponent(this.filteredRadio, 0);
			group2.addComponent(this.fullTableRadio, 0);
			this.filteredRadio.setSelected(true);

			group2 = panel.createVertical(3, strings[29], 0);
			group2.addComponent(this.extraCheck, 0);
			group2.addHorzPair(new JLabel(strings[43]), 0, this.offsetField, 9);

			group2 = panel.createVertical(3, strings[33], 0);
			group2.addComponent(this.zeroBaseCheck, 0);
			this.sortCheck.setSelected(true);
			group2.addComponent(this.sortCheck, 0);

			this.countCombo.addItem(strings[13]);
			for (int i = 1; i < 10; i++)
			{
				this.countCombo.addItem(String.format(strings[41], i));
			}
			this.countCombo.setSelectedIndex(0);
			this.countCombo.setEnabled(this.limitCheck.isSelected());
			group2.addHorzPair(this.limitCheck, 0, this.countCombo, 10);
			this.limitCheck.addActionListener(this);

			panel.addComponent(buildFilterPanel(), 0);

			panel.addComponent(this.thresholdWidget, 0);
			this.progressBar.setMaximum(1000);
			panel.addComponent(this.progressBar, 0);
			panel.addStretch(10);
			LinearLayoutWidget buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			buttonPanel.addComponent(this.runButton, 0);
			buttonPanel.addComponent(this.cancelButton, 0);
			this.runButton.addActionListener(this);
			this.cancelButton.addActionListener(this);
			buttonPanel.addStretch(10);

			buttonPanel.addComponent(this.addButton, 0);
			this.addButton.addActionListener(this);

			this.getContentPane().add(panel, strings[5]);
			this.getContentPane().add(buttonPanel, strings[30]);

			this.setModalityType(ModalityType.APPLICATION_MODAL);
			this.setDefaultCloseOperation(HIDE_ON_CLOSE);
			this.pack();
			this.setSize(this.getSize().width + 100, this.getSize().height);
			this.setTitle(strings[26]);

			this.setLocationRelativeTo(null);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	public JComponent buildFilterPanel()
	{
		try
		{
			GridLayoutWidget panel = new GridLayoutWidget(0, strings[38]);

			panel.addSimple(0, new JLabel(strings[44]), new JLabel(strings[4]), new JLabel(strings[17]),
					new JLabel(strings[16]));

			for (int i = 0; i < 4; i++)
			{
				FilterRow row = new FilterRow();
				this.filters.add(row);
				panel.addSimple(i + 1, row.modeCombo, row.valueList, row.minField, row.maxField);
			}

			return panel;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	@Override
	public void setPercentDone(double percent)
	{
		try
		{
			if (percent < 0.0)
			{
				percent = 0.0;
			}
			if (percent > 99.99)
			{
				percent = 99.99;
			}
			int p = (int) (10.0 * percent);
			this.progressBar.setValue(p);
			this.progressBar.paintImmediately(0, 0, 500, 30);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	public void setMessage(String msg)
	{

	}

	protected void refreshColumns()
	{
		try
		{
			ITraceTable trace = RefractionSession.getInstance().getTraceData().traceTable();
			ArrayList<String> columns = null;
			if (this.filteredRadio.isSelected())
			{
				columns = trace.columns(strings[3]);
			}
			else
			{
				columns = trace.columns();
			}
			this.xColumnList.setStringArray(columns);
			this.yColumnList.setStringArray(columns);

			this.textColumnNames = RefractionSession.getInstance().getDatabase()
					.getColumnNames(strings[18]);
			this.dateColumnNames = RefractionSession.getInstance().getDatabase()
					.getColumnNames(strings[9]);
			this.allColumnNames = trace.columns();
			this.allColumnNames.add(0, strings[14]);

			for (FilterRow r : this.filters)
			{
				r.updateValues();
			}

		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	public void showDialog(String firstColumn)
	{
		try
		{
			this.needsCleanup = false;
			this.finished = false;
			refreshColumns();
			try
			{
				if (firstColumn != null && firstColumn.length() >= 1)
				{
					this.xColumnList.setPreferredSelected(firstColumn);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			this.progressBar.setValue(0);
			this.thresholdWidget.updateEnabled();
			this.setVisible(true);
			this.requestFocus();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	protected boolean isAvailable()
	{
		return true;
	}

	protected void runRangeScan()
	{
		try
		{
			if (JOptionPane.showConfirmDialog(this, strings[53],
					strings[34], JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.WARNING_MESSAGE, null) != 0)
			{
				return;
			}

			if (this.rangeDialog == null)
			{
				this.rangeDialog = new InputFormDialog(null, strings[51],
						strings[27], strings[57], strings[48]);
			}
			this.rangeDialog.display();
			if (!this.rangeDialog.confirmed)
			{
				return;
			}

			double vel1 = this.rangeDialog.getFieldDouble(0, 3000.0, 500.0, 10000.0);
			double vel2 = this.rangeDialog.getFieldDouble(1, 500.0, 100.0, 2000.0);
			double vel3 = this.rangeDialog.getFieldDouble(2, vel1 + 100.0, vel1 + 50.0, 30000.0);

			double deltaVel = vel3 - vel1;
			double exponent = deltaVel / vel2;

			LogRatioColumn col = new LogRatioColumn();
			col.exponent = exponent;
			col.velocity = vel1;

			ITraceTable trace = RefractionSession.getInstance().getTraceData().traceTable();
			col.scan(trace, this);

			setCursor(Cursor.getDefaultCursor());
			this.progressBar.setValue(0);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
		try
		{
			RefractionSession session = RefractionSession.getInstance();
			if (event.getSource() == this.fullTableRadio || event.getSource() == this.filteredRadio)
			{
				refreshColumns();
				return;
			}

			if (event.getSource() == this.rangeButton)
			{
				runRangeScan();
				return;
			}

			if (event.getSource() == this.addButton)
			{
				if (session.getTraceData().traceTable().needToExpandTableMemory(DataType.Float))
				{
					JOptionPane.showMessageDialog(null, strings[20],
							strings[54], JOptionPane.ERROR_MESSAGE);
					return;
				}

				this.picker.showDialog();
				if (this.picker.accepted)
				{
					refreshColumns();
					Messenger.broadcast(Messenger.Message.PickColumnAdded, null, null);
				}
				return;
			}
			if (event.getSource() == this.limitCheck)
			{
				this.countCombo.setEnabled(this.limitCheck.isSelected());
				return;
			}

			if (event.getSource() == this.runButton)
			{
				ITraceTable trace = RefractionSession.getInstance().getTraceData().traceTable();
				String XColumn = this.xColumnList.getSelectedString();
				String YColumn = this.yColumnList.getSelectedString();

				boolean isBuiltIn = YColumn.equalsIgnoreCase(strings[8]) || YColumn.equalsIgnoreCase(strings[39]) ||
						YColumn.equalsIgnoreCase(strings[6]) || YColumn.equalsIgnoreCase(strings[55]) ||
						YColumn.equalsIgnoreCase(strings[24]) || YColumn.equalsIgnoreCase(strings[12]);

				if (isBuiltIn)
				{
					JOptionPane.showMessageDialog(null, strings[47], strings[22], JOptionPane.ERROR_MESSAGE);
					return;
				}

				if (JOptionPane
						.showConfirmDialog(this, strings[23] +
								YColumn + "", strings[40],
								JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null) != 0)
				{
					return;
				}

				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				int numToKeep = this.countCombo.getSelectedIndex();
				float low = -1.0E30F;
				if (this.zeroBaseCheck.isSelected())
				{
					low = 0.0F;
				}
				float high = -1.0F;

				ConditionalFilter filter = new ConditionalFilter(trace, XColumn, YColumn, this.limitCheck.isSelected(), numToKeep, this.sortCheck.isSelected(), high, low);
				filter.useOffset = this.extraCheck.isSelected();
				filter.offset2 = (float) Tools_Widget.extractDouble(this.offsetField, 0.0, -20000.0, 20000.0);

				filter.checkC = this.thresholdWidget.isThirdSelected();
				filter.checkA = this.thresholdWidget.isSecondSelected();
				filter.filterOnA = this.thresholdWidget.isFirstSelected();

				for (FilterRow row : this.filters)
				{
					double min = Tools_Widget.extractDouble(row.minField, 0.0, -1.0E20, 1.0E20);
					double max = Tools_Widget.extractDouble(row.maxField, 0.0, -1.0E20, 1.0E20);

					double tolerance = 1.0E-8;
					if (row.modeCombo.getSelectedIndex() == 1)
					{
						filter.addCondition(strings[28], row.valueList
								.getSelectedString(), min - tolerance, max + tolerance);
					}
					if (row.modeCombo.getSelectedIndex() == 2)
					{
						filter.addCondition(strings[1], row.valueList
								.getSelectedString(), min - tolerance, max + tolerance);
					}
					if (row.modeCombo.getSelectedIndex() == 3)
					{
						filter.addCondition(strings[19], row.valueList
								.getSelectedString(), min - tolerance, max + tolerance);
					}
				}

				long start = System.currentTimeMillis();
				filter.scan(trace, this);

				long end = System.currentTimeMillis();
				double sec = 0.001 * (end - start);
				double min = sec / 60.0;
				double rate = trace.rowCount() / (min + 1.0E-5);
				rate *= 1.0E-6;
				System.out.println(strings[15] + Double.toString(rate)
						+ strings[2]);

				this.needsCleanup = YColumn.equalsIgnoreCase(strings[45]);

				setCursor(Cursor.getDefaultCursor());
				this.progressBar.setValue(0);
				JOptionPane.showMessageDialog(null, strings[36] + XColumn + strings[31] + YColumn, strings[35], JOptionPane.ERROR_MESSAGE);
				this.finished = true;
				return;
			}
			if (event.getSource() == this.cancelButton)
			{
				if (this.needsCleanup)
				{
					RefractionManager.getInstance().refreshDelayTime();
				}
				this.needsCleanup = false;
				dispose();
				return;
			}

		}
		catch (Exception ex)
		{
			setCursor(Cursor.getDefaultCursor());
			ExceptionMonitor.add(ex);
		}
	}

	protected class FilterRow implements ItemListener
	{
		public JComboBox<String> modeCombo = new JComboBox<String>();
		public ComboStringListWrapper valueList = new ComboStringListWrapper();
		public JTextField minField = new JTextField("");
		public JTextField maxField = new JTextField("");
		private static final String[] modeNames;

		static
		{
			// each segment holds length-prefixed entries, XOR-masked with the segment key
			String[] decoded = new String[4];
			int count = 0;
			String[] segments = { "", "" };
			char[] firstLengths = { '\u0004', '\u0005' };
			int[] keys = { 67, 84 };
			int[] mask = { 82, 121, 18, 8, 47, 77, 43 };
			for (int segment = 0; segment < segments.length; segment++)
			{
				String data = segments[segment];
				int length = firstLengths[segment];
				int pos = 0;
				while (data.length() > 0)
				{
					char[] chars = data.substring(pos, pos + length).toCharArray();
					for (int i = 0; i < chars.length; i++)
					{
						chars[i] = (char) (chars[i] ^ (keys[segment] ^ mask[i % 7]));
					}
					decoded[count++] = new String(chars).intern();
					pos += length;
					if (pos >= data.length())
					{
						break;
					}
					length = data.charAt(pos);
					pos++;
				}
			}
			modeNames = decoded;
		}

		public FilterRow()
		{
			try
			{
				this.modeCombo.addItem(modeNames[1]);
				this.modeCombo.addItem(modeNames[2]);
				this.modeCombo.addItem(modeNames[0]);
				this.modeCombo.addItem(modeNames[3]);
				this.modeCombo.addItemListener(this);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}

		@Override
		public void itemStateChanged(ItemEvent event)
		{
			try
			{
				updateValues();
			}
			catch (Exception ex)
			{
				ExceptionMonitor.add(ex);
			}
		}

		public void updateValues()
		{
			try
			{
				if (this.modeCombo.getSelectedIndex() == 0)
				{
					this.valueList.setStringArray(TracePickDialog.this.emptyColumnNames);
				}
				if (this.modeCombo.getSelectedIndex() == 1)
				{
					this.valueList.setStringArray(TracePickDialog.this.allColumnNames);
				}
				if (this.modeCombo.getSelectedIndex() == 2)
				{
					this.valueList.setStringArray(TracePickDialog.this.textColumnNames);
				}
				if (this.modeCombo.getSelectedIndex() == 3)
				{
					this.valueList.setStringArray(TracePickDialog.this.dateColumnNames);
				}
			}
			catch (Exception ex)
			{
				ExceptionMonitor.add(ex);
			}
		}
	}

	private static final String[] strings;

	static
	{
		// each segment holds length-prefixed entries, XOR-masked with the segment key
		String[] decoded = new String[58];
		int count = 0;
		String[] segments = { "", "" };
		char[] firstLengths = { '\u000e', '\'' };
		int[] keys = { 84, 27 };
		int[] mask = { 5, 71, 95, 115, 94, 78, 72 };
		for (int segment = 0; segment < segments.length; segment++)
		{
			String data = segments[segment];
			int length = firstLengths[segment];
			int pos = 0;
			while (data.length() > 0)
			{
				char[] chars = data.substring(pos, pos + length).toCharArray();
				for (int i = 0; i < chars.length; i++)
				{
					chars[i] = (char) (chars[i] ^ (keys[segment] ^ mask[i % 7]));
				}
				decoded[count++] = new String(chars).intern();
				pos += length;
				if (pos >= data.length())
				{
					break;
				}
				length = data.charAt(pos);
				pos++;
			}
		}
		strings = decoded;
	}

}
