/*
 * Modal dialog that copies one numeric column from a source table into a column of a target table,
 * using connections from RefractionSession. The constructor fills both table combos with the
 * session's table names. Choosing a table reaches handleGenericObjectListener, which reloads that
 * side's column combo. The two check boxes choose which column lists are loaded and which copy
 * passes run. The button held in deleteButton asks the user to confirm, then runs copyTable once
 * per selected box; each pass matches rows by an integer index column and writes the target column
 * back through its connection.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class JdbcTransferDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
	/**
	 * Runs the copy in actionPerformed; refreshSourceColumns disables it when neither check box is
	 * selected.
	 */
	protected JButton deleteButton = new JButton(strings[11]);
	protected JButton closeButton = new JButton(strings[14]);
	protected ComboStringListWrapper sourceColumnCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper sourceTableCombo = new ComboStringListWrapper();
	protected JButton runButton;
	protected ComboStringListWrapper targetColumnCombo = new ComboStringListWrapper();
	protected ComboStringListWrapper targetTableCombo = new ComboStringListWrapper();
	protected JButton okButton;
	/**
	 * Both boxes start selected; together they pick the column list each refresh method loads and
	 * the copy passes actionPerformed runs.
	 */
	protected JCheckBox schemaCheckBox = new JCheckBox(strings[26]);
	protected JCheckBox dataCheckBox = new JCheckBox(strings[2]);

	/**
	 * preferred is passed to both table combos before their name lists are set.
	 */
	public JdbcTransferDialog(String preferred)
	{
		try
		{
			this.getContentPane().setLayout(new BorderLayout());

			LinearLayoutWidget outsideHorz = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

			GridLayoutWidget transferGrid = outsideHorz.createGridLayoutWidget(3, strings[16], 0);
			transferGrid.addSimple(0, new JLabel(strings[20]), sourceTableCombo);
			transferGrid.addSimple(1, new JLabel(strings[18]), sourceColumnCombo);

			transferGrid = outsideHorz.createGridLayoutWidget(3, strings[23], 0);
			transferGrid.addSimple(0, new JLabel(strings[12]), targetTableCombo);
			transferGrid.addSimple(1, new JLabel(strings[19]), targetColumnCombo);

			// Registering here routes table selections to handleGenericObjectListener, which
			// reloads the matching column combo.
			sourceTableCombo.listener().addListener(this);
			targetTableCombo.listener().addListener(this);

			sourceTableCombo.setPreferredSelected(preferred);
			targetTableCombo.setPreferredSelected(preferred);

			// One list of names feeds both combos, so source and target offer the same tables.
			ArrayList<String> tables = RefractionSession.getInstance().getTableNames();
			sourceTableCombo.setStringArray(tables);
			targetTableCombo.setStringArray(tables);

			LinearLayoutWidget typeBox = outsideHorz.createHorizontal(3, strings[8], 0);
			typeBox.addComponent(schemaCheckBox, 0);
			typeBox.addComponent(dataCheckBox, 0);
			schemaCheckBox.setSelected(true);
			dataCheckBox.setSelected(true);
			schemaCheckBox.addActionListener(this);
			dataCheckBox.addActionListener(this);

			LinearLayoutWidget mainPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			mainPanel.addComponent(deleteButton, 0);
			mainPanel.addComponent(closeButton, 0);
			deleteButton.addActionListener(this);
			closeButton.addActionListener(this);
			mainPanel.addStretch(10);

			this.getContentPane().add(outsideHorz, strings[6]);
			this.getContentPane().add(mainPanel, strings[13]);

			this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

			// pack sizes the dialog to its contents; the width is then grown by 100 while the
			// packed height is kept, and setLocationRelativeTo(null) centres it on screen.
			this.pack();
			setSize(getSize().width + 100, getSize().height);
			this.setTitle(strings[7]);
			this.setLocationRelativeTo(null);
		}
		catch (Exception ex)
		{
            ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Dispatches by sender identity: the target table combo reloads the target columns, the source
	 * combo reloads the source columns, and any other sender is ignored.
	 */
	@Override
	public void handleGenericObjectListener(Object sender, Object param)
	{
		try
		{
			if (sender == targetTableCombo)
			{
				refreshTargetColumns();
			}
			else if (sender == sourceTableCombo)
			{
				refreshSourceColumns();
			}
		}
		catch (Exception ex)
		{
            ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Re-reads the session's table names and gives the same list to both table combos, as the
	 * constructor does.
	 */
	protected void reloadTables()
	{
		try
		{
			ArrayList<String> tables = RefractionSession.getInstance().getTableNames();

			sourceTableCombo.setStringArray(tables);
			targetTableCombo.setStringArray(tables);
		}
		catch (Exception ex)
		{
            ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Clears and reloads the source column combo for the selected table. The three checks are
	 * mutually exclusive: both boxes selected uses getColumnNames with true, schema only uses
	 * getSchemaColumnNames, and data only uses getDataColumnNames. With neither box selected,
	 * columnList stays null and the combo stays empty.
	 */
	protected void refreshSourceColumns()
	{
		try
		{
			sourceColumnCombo.removeAllItems();

			String tableName = sourceTableCombo.getSelectedString();

			ArrayList<String> columnList = null;

			if (schemaCheckBox.isSelected() && dataCheckBox.isSelected())
			{
				columnList = RefractionSession.getInstance().getColumnNames(tableName, true);
			}

			if (schemaCheckBox.isSelected() && !dataCheckBox.isSelected())
			{
				columnList = RefractionSession.getInstance().getSchemaColumnNames(tableName);
			}

			if (!schemaCheckBox.isSelected() && dataCheckBox.isSelected())
			{
				columnList = RefractionSession.getInstance().getDataColumnNames(tableName);
			}

			if (columnList != null)
			{
				sourceColumnCombo.setStringArray(columnList);
			}

			// Only this refresh updates the copy button; refreshTargetColumns leaves it alone.
			deleteButton.setEnabled(schemaCheckBox.isSelected() || dataCheckBox.isSelected());
		}
		catch (Exception ex)
		{
            ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Applies the same check-box rules as refreshSourceColumns to the target side; with neither
	 * box selected the target column combo stays empty.
	 */
	protected void refreshTargetColumns()
	{
		try
		{
			targetColumnCombo.removeAllItems();

			String tableName = targetTableCombo.getSelectedString();

			ArrayList<String> columnList = null;

			if (schemaCheckBox.isSelected() && dataCheckBox.isSelected())
			{
				columnList = RefractionSession.getInstance().getColumnNames(tableName, true);
			}

			if (schemaCheckBox.isSelected() && !dataCheckBox.isSelected())
			{
				columnList = RefractionSession.getInstance().getSchemaColumnNames(tableName);
			}

			if (!schemaCheckBox.isSelected() && dataCheckBox.isSelected())
			{
				columnList = RefractionSession.getInstance().getDataColumnNames(tableName);
			}

			if (columnList != null)
			{
				targetColumnCombo.setStringArray(columnList);
			}
		}
		catch (Exception ex)
		{
            ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Empty hook that showDialog calls before reloading the columns; subclasses can override it.
	 */
	protected void beforeShow()
	{
	}

	/**
	 * Columns are refreshed before setVisible because the dialog is application-modal:
	 * setVisible(true) blocks until the dialog is hidden or disposed, so requestFocus runs only
	 * after that.
	 */
	public void showDialog()
	{
		try
		{
			beforeShow();
			refreshSourceColumns();
			refreshTargetColumns();

			setVisible(true);

			requestFocus();
		}
		catch (Exception ex)
		{
            ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Runs one copy pass for prefix. The target is queried with a statement formatted from prefix
	 * and the target column. Each target row's integer index, read from the column named prefix
	 * plus a suffix, is mapped to its row number. The source is then queried the same way; for
	 * each source row, the target row with the same index receives the source column's double.
	 * updateTable runs only after both loops finish, so an early return writes nothing back.
	 */
	protected void copyTable(String prefix)
	{
		// When set, the copy stops after the first row of each pass
		boolean stopRequested = DatabaseTabs.isStopRequested();

		try
		{
			String targetColumnName = targetColumnCombo.getSelectedString();
			String sourceColumnName = sourceColumnCombo.getSelectedString();
			String targetTableName = targetTableCombo.getSelectedString();
			String sourceTableName = sourceTableCombo.getSelectedString();

			// Each side's connection is looked up by its own table name.
			DatabaseConnection targetConnection = RefractionSession.getInstance().getConnection(targetTableName);
			DatabaseConnection sourceConnection = RefractionSession.getInstance().getConnection(sourceTableName);

			String sqlString = String.format(strings[17], prefix, targetColumnName, prefix);
			Table_Abstract targetTable = targetConnection.queryTable(prefix, sqlString, 10000000);

			int targetTraceIndex = targetTable.column_indexOfColumn(prefix+strings[24]);
			int targetDataIndex = targetTable.column_indexOfColumn(targetColumnName);

			// Example: if target row 0 has index 42 and row 1 has index 7, the map holds 42→0 and
			// 7→1, so a source row with index 7 writes into target row 1.
			HashMap_Integer targetMap = new HashMap_Integer();
			int row = 0;

			while (row < targetTable.row_count())
			{
				int traceIndex = targetTable.getInt(row, targetTraceIndex);
				targetMap.put(traceIndex, row);

				++row;

				if (stopRequested)
				{
				    return;
                }
			}

			// The source query uses its own format string and index-column suffix but the same
			// prefix.
			sqlString = String.format(strings[9], prefix, sourceColumnName, prefix);

			Table_Abstract sourceTable = sourceConnection.queryTable(prefix, sqlString, 10000000);

			int sourceTraceIndex = sourceTable.column_indexOfColumn(prefix+strings[4]);
			int sourceDataIndex = sourceTable.column_indexOfColumn(sourceColumnName);

			row = 0;

			while (row < sourceTable.row_count())
			{
				int traceIndex = sourceTable.getInt(row, sourceTraceIndex);
				int targetRow = targetMap.get(traceIndex);
				double value = sourceTable.getDouble(row, sourceDataIndex);
				targetTable.putDouble(targetRow, targetDataIndex, value);

				++row;

				if (stopRequested)
				{
				    return;
                }
			}

			targetConnection.updateTable(targetTable, targetColumnName);
		}
		catch (Exception ex)
		{
            ExceptionMonitor.add(ex);
		}
	}

	/**
	 * A check-box toggle reloads both column lists and returns. The copy button first rejects two
	 * target column names from the string table with an error message, then asks for confirmation;
	 * any answer other than 0 (YES_OPTION) cancels. On yes, the schema pass runs before the data
	 * pass, for whichever boxes are selected. copyTable catches its own exceptions, so the
	 * completion message appears either way. Close disposes the dialog.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if (e.getSource() == schemaCheckBox || e.getSource() == dataCheckBox)
			{
				refreshSourceColumns();
				refreshTargetColumns();
				return;
			}
			else if (e.getSource() == deleteButton)
			{
				String targetColumnName = targetColumnCombo.getSelectedString();

				if (targetColumnName.equalsIgnoreCase(strings[22]) || targetColumnName.equalsIgnoreCase(strings[0]))
				{
					JOptionPane.showMessageDialog(null, strings[15], strings[10], JOptionPane.ERROR_MESSAGE);
					return;
				}
				int result = JOptionPane.showConfirmDialog(null, strings[1]+targetColumnName, "", JOptionPane.YES_NO_OPTION);

				if (result != 0)
				{
					return;
				}

				if (schemaCheckBox.isSelected())
				{
					copyTable(strings[3]);
				}

				if (dataCheckBox.isSelected())
				{
					copyTable(strings[21]);
				}

				JOptionPane.showMessageDialog(null, strings[25], strings[5], JOptionPane.INFORMATION_MESSAGE);
			}
			else if (e.getSource() == closeButton)
			{
				this.dispose();
			}
		}
		catch (Exception ex)
		{
            ExceptionMonitor.add(ex);
		}
	}

    /**
     * Filled once by the static block below; every strings[...] index in the class points into it.
     */
    private final static String[] strings;

    // Decodes the packed string table
    static
    {
        // Reads packed text in length-prefixed chunks: the char just before each chunk gives its
        // length. Each char is XORed with the key combined with a mask picked by its index modulo
        // 7. Values are interned and stored in order, and count tracks the next free slot.
        String[] decoded = new String[27];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\n';
        int position = -1;
        // With no packed characters, the array is published as allocated and the loop is skipped.
        if (packedLength == 0) strings = decoded; else
        outer:
        while (true)
        {
            int seed = 126;
            position++;
            String chunk = packed.substring(position, position + chunkLength);
            int mode = -1;
            while (true)
            {
                int currentMode = mode;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int key = seed;
                int index = 0;
                while (true)
                {
                    if (charCount <= index)
                    {
                        String value = new String(chars).intern();
                        // Mode -1 handles the first packed text with seed 126; when that text runs
                        // out, the block switches to a second text decoded with seed 1 in mode 0,
                        // and running past its end publishes the table.
                        switch (currentMode)
                        {
                            case 0:
                                decoded[count++] = value;
                                if ((position += chunkLength) < packedLength)
                                {
                                    chunkLength = packed.charAt(position);
                                    break;
                                }
                                strings = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((position += chunkLength) < packedLength)
                                {
                                    chunkLength = packed.charAt(position);
                                    continue outer;
                                }
                                packed = "";
                                packedLength = "".length();
                                chunkLength = '\b';
                                position = -1;
                                break;
                        }
                        seed = 1;
                        position++;
                        chunk = packed.substring(position, position + chunkLength);
                        mode = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7)
                    {
                        case 0:
                            mask = 120;
                            break;
                        case 1:
                            mask = 51;
                            break;
                        case 2:
                            mask = 116;
                            break;
                        case 3:
                            mask = 38;
                            break;
                        case 4:
                            mask = 23;
                            break;
                        case 5:
                            mask = 55;
                            break;
                        default:
                            mask = 22;
                            break;
                    }
                    // Example: at index 8 the mask is the one for 8 % 7 = 1, so that char is XORed
                    // with key ^ 51.
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
    }
}
