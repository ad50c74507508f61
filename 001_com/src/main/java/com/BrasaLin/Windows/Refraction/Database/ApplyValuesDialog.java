package com.BrasaLin.Windows.Refraction.Database;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Java2D.Paintables.PolygonPaintable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class ApplyValuesDialog
extends JDialog
implements
	GenericObjectListener.Listener, ActionListener
{
	protected RefractionSession session;

	protected JButton closeButton;
	protected JButton runButton;
	protected JCheckBox shotCheckBox;
	protected JCheckBox receiverCheckBox;
	protected ComboStringListWrapper tableCombo;
	protected JTextField valueField;
	protected JLabel statusLabel;

	private static final String[] labels;

	// decodes the dialog's text table when the class is loaded
	static
	{
		String[] decoded = new String[31];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '\u0018';
		int pos = -1;
		outer: while (true)
		{
			if (dataLength == 0) { labels = decoded; break outer; }
			int key = 30;
			pos++;
			String chunk = data.substring(pos, pos + chunkLength);
			int mode = -1;
			while (true)
			{
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int index = 0;
				while (true)
				{
					if (charCount <= index)
					{
						String value = new String(chars).intern();
						switch (mode)
						{
							case 0:
								decoded[count++] = value;
								if ((pos += chunkLength) < dataLength)
								{
									chunkLength = data.charAt(pos);
									break;
								}
								labels = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((pos += chunkLength) < dataLength)
								{
									chunkLength = data.charAt(pos);
									continue outer;
								}
								data = "";
								dataLength = "".length();
								chunkLength = '\u0005';
								pos = -1;
								break;
						}
						key = 106;
						pos++;
						chunk = data.substring(pos, pos + chunkLength);
						mode = 0;
						break;
					}
					int mask;
					switch (index % 7)
					{
						case 0:
							mask = 55;
							break;
						case 1:
							mask = 28;
							break;
						case 2:
							mask = 120;
							break;
						case 3:
							mask = 3;
							break;
						case 4:
							mask = 84;
							break;
						case 5:
							mask = 87;
							break;
						default:
							mask = 10;
							break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				}
			}
		}
	}

	public ApplyValuesDialog()
	{
		// create widget objects
		this.closeButton = new JButton(ApplyValuesDialog.labels[29]);
		this.runButton = new JButton(ApplyValuesDialog.labels[10]);
		this.shotCheckBox = new JCheckBox(ApplyValuesDialog.labels[16]);
		this.receiverCheckBox = new JCheckBox(ApplyValuesDialog.labels[2]);
		this.tableCombo = new ComboStringListWrapper();
		this.valueField = new JTextField(ApplyValuesDialog.labels[7]);
		this.statusLabel = new JLabel(ApplyValuesDialog.labels[14]);

		this.initializeDialog();
	}

	private void initializeDialog()
	{
		try
		{
			// setup context objects
			this.session = RefractionSession.getInstance();

			this.getContentPane().setLayout(new BorderLayout());

			LinearLayoutWidget layout;
			LinearLayoutWidget subLayout;
			GridLayoutWidget grid;

			layout = new LinearLayoutWidget(
				LinearLayoutWidget.Direction.Vertical, 3, null);

			subLayout = layout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3,
				ApplyValuesDialog.labels[8], 0);

			subLayout.addComponent(this.tableCombo, 0);
			subLayout.addComponent(this.statusLabel, 0);

			this.tableCombo.listener().addListener(this);
			this.tableCombo.setPreferredSelected(ApplyValuesDialog.labels[25]);

			subLayout = layout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3,
				ApplyValuesDialog.labels[17], 0);

			grid = subLayout.createGridLayoutWidget(3, 0);
			grid.addSimple(0, new JLabel(ApplyValuesDialog.labels[20]), this.valueField);

			subLayout = layout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3,
				ApplyValuesDialog.labels[24], 0);

			subLayout.addComponent(this.shotCheckBox, 0);
			subLayout.addComponent(this.receiverCheckBox, 0);

			this.shotCheckBox.addActionListener(this);
			this.shotCheckBox.setSelected(true);

			this.receiverCheckBox.addActionListener(this);
			this.receiverCheckBox.setSelected(true);

			LinearLayoutWidget hLayout = new LinearLayoutWidget(
				LinearLayoutWidget.Direction.Horizontal, 3, null);

			hLayout.addStretch(10);
			hLayout.addComponent(this.runButton, 0);
			hLayout.addComponent(this.closeButton, 0);
			hLayout.addStretch(10);

			// >>>> set up events

			this.runButton.addActionListener(this);
			this.closeButton.addActionListener(this);

			// >>>> final init

			this.getContentPane().add(layout, ApplyValuesDialog.labels[3]);
			this.getContentPane().add(hLayout, ApplyValuesDialog.labels[5]);

			this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			this.pack();

			this.reloadComboItems();
			this.setTitle(ApplyValuesDialog.labels[0]);

			// show the dialog
			this.setLocationRelativeTo(null);
			this.setVisible(true);
			this.requestFocus();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	protected void reloadComboItems()
	{
		try
		{
			boolean bReceiver = this.receiverCheckBox.isSelected();
			boolean bShot = this.shotCheckBox.isSelected();
			ArrayList<String> list = null;

			if (bShot && !bReceiver)
				list = this.getDatabaseConnection().getColumnNames(
					ApplyValuesDialog.labels[30]);

			else if (!bShot && bReceiver)
				list = this.getDatabaseConnection().getColumnNames(
					ApplyValuesDialog.labels[4]);

			else if (bShot && bReceiver)
				list = this.getDatabaseConnection()
					.intersectColumns(ApplyValuesDialog.labels[6],
						ApplyValuesDialog.labels[9]);

			this.tableCombo.setEnabled(list != null);

			if (list != null)
				this.tableCombo.setStringArray(list);

			this.validateInput();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	protected void applyChanges()
	{
		try
		{
			if (!this.validateInput())
				return;

			String selectedTable = this.tableCombo.getSelectedString();

			this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			if (this.receiverCheckBox.isSelected())
			{
				this.applyValues(this.session.receiverTable());
				this.getDatabaseConnection().updateTable(this.session.receiverTable(),
					selectedTable);
			}

			if (this.shotCheckBox.isSelected())
			{
				this.applyValues(this.session.shotTable());
				this.getDatabaseConnection().updateTable(this.session.shotTable(), 
					selectedTable);
			}

			this.session.refresh();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}

		try
		{
			this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	protected void applyValues(Table_Abstract table)
	{
		RefractionSession[] projects = TableEditorDialog.getProjects();

		try
		{
			PolygonPaintable polygonPaintable = this.session.getPolygonPaintable();

			String topoColumn = this.tableCombo.getSelectedString();
			String tableName = table.name();
			double value = Tools_Widget.extractDouble(this.valueField, 0., -1.e30,
				1.e30);

			int xIdx = table.column_indexOfColumn(ApplyValuesDialog.labels[28]);
			int yIdx = table.column_indexOfColumn(ApplyValuesDialog.labels[26]);
			int writeIdx = table.column_indexOfColumn(topoColumn);

			for (int i = 0; i < table.row_count(); i++)
			{
				double tmp = table.getDouble(i, writeIdx);

				double x = table.getDouble(i, xIdx);
				double y = table.getDouble(i, yIdx);

				if (projects != null)
					break;

				try
				{
					if (polygonPaintable.containsPoint(x, y))
					{
						tmp = value;
						table.putDouble(i, writeIdx, tmp);
					}
				}
				catch (Exception e)
				{
					throw e;
				}

				if (projects != null)
					break;
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	protected boolean validateInput()
	{
		try
		{
			boolean bTableSelected = this.receiverCheckBox.isSelected() || 
				this.shotCheckBox.isSelected();
				
			this.runButton.setEnabled(false);

			if (!bTableSelected)
			{
				this.statusLabel.setText(ApplyValuesDialog.labels[21]);
				this.statusLabel.setForeground(Color.red);
				return false;
			}
			
			if (!this.tableCombo.isEnabled())
			{
				this.statusLabel.setText(ApplyValuesDialog.labels[12]);
				this.statusLabel.setForeground(Color.red);
				return false;
			}

			String item = this.tableCombo.getSelectedString();
			boolean error = false;
			
			if (item.equalsIgnoreCase(ApplyValuesDialog.labels[18]))
				error = true;
				
			else if (item.equalsIgnoreCase(ApplyValuesDialog.labels[27]))
				error = true;
				
			else if (item.equalsIgnoreCase(ApplyValuesDialog.labels[13]))
				error = true;
				
			else if (item.equalsIgnoreCase(ApplyValuesDialog.labels[11]))
				error = true;
				
			else if (item.equalsIgnoreCase(ApplyValuesDialog.labels[23]))
				error = true;
				
			else if (item.equalsIgnoreCase(ApplyValuesDialog.labels[22]))
				error = true;
				
			else if (item.equalsIgnoreCase(ApplyValuesDialog.labels[15]))
				error = true;

			if (error)
			{
				this.statusLabel.setText(ApplyValuesDialog.labels[1]);
				this.statusLabel.setForeground(Color.red);
				return false;
			}

			this.statusLabel.setText(ApplyValuesDialog.labels[19]);
			this.statusLabel.setForeground(Color.blue);

			this.runButton.setEnabled(true);

			return true;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}

		return false;
	}

	// --------------------------------------------------------------------------------
	// getter and setter methods
	// --------------------------------------------------------------------------------

	protected DatabaseConnection getDatabaseConnection()
	{
		try
		{
			return RefractionSession.getInstance().getDatabase();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}

		return null;
	}

	// --------------------------------------------------------------------------------
	// event methods
	// --------------------------------------------------------------------------------

	@Override
	public void handleGenericObjectListener(Object sender, Object object)
	{
		try
		{
			this.validateInput();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if (e.getSource() == this.receiverCheckBox ||
				e.getSource() == this.shotCheckBox)
					this.reloadComboItems();

			else if (e.getSource() == this.runButton)
				this.applyChanges();

			else if (e.getSource() == this.closeButton)
				this.dispose();
		}
		catch (Exception e2)
		{
			ExceptionMonitor.add(e2);
		}
	}
}
