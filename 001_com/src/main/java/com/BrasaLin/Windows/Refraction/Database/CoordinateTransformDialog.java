/*
 * A modal dialog that gathers three reference points (x, y, z) and a target column, then fits a
 * plane through the points and rewrites that column in the shot and receiver tables with the
 * plane's height at each row's x and y. The point fields are prefilled from the session's
 * parameter tree. The combo is filled with database column names minus a fixed exclusion list.
 * Apply saves the fields, transforms both tables, pushes the changed column to the database and
 * refreshes the session. Save stores the fields only. Either button closes the dialog on success.
 */
package com.BrasaLin.Windows.Refraction.Database;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Math.PlaneFit;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

@SuppressWarnings("serial")
public class CoordinateTransformDialog extends JDialog
	implements GenericObjectListener.Listener, ActionListener
{
	/**
	 * Builds the layout, loads stored point values and column choices, then shows the dialog;
	 * because it is application-modal, setVisible does not return until the dialog is disposed.
	 */
	public CoordinateTransformDialog()
	{
		try
		{
			survey = RefractionSession.getInstance();
			
			ParameterTree params = survey.getParameters().
				ParameterTree_get(labels[0]);
			
			this.getContentPane().setLayout(new BorderLayout());
			LinearLayoutWidget content = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			
			LinearLayoutWidget fieldForm = content.createLinearLayoutWidget
				(LinearLayoutWidget.Direction.Vertical, 3, labels[13], 0);
			fieldForm.addComponent(fieldCombo, 0);
			fieldCombo.listener().addListener(this);
			
			GridLayoutWidget grid = content.createGridLayoutWidget(3, 0);
			// Each of the three rows adds its fields to xFields, yFields and zFields in row order,
			// so list index equals point number minus one, and the row index is the suffix of its
			// parameter keys.
			for(int index = 0; index < 3; index++)
			{
				String name = labels[11] + (index + 1);
				JLabel label = new JLabel(name);
				JTextField xField = new JTextField("");
				JTextField yField = new JTextField("");
				JTextField zField = new JTextField("");
				grid.addSimple(index, label, xField, yField, zField);
				xFields.add(xField);
				yFields.add(yField);
				zFields.add(zField);
				// A key that is missing from the parameter tree falls back to the empty-string
				// default, leaving the field blank.
				xField.setText(params.string_get(labels[21] + index, ""));
				yField.setText(params.string_get(labels[24] + index, ""));
				zField.setText(params.string_get(labels[12] + index, ""));
			}
			
			LinearLayoutWidget controls = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			controls.addStretch(10);
			controls.addComponent(applyButton, 0);
			controls.addComponent(saveButton, 0);
			controls.addStretch(10);
			applyButton.addActionListener(this);
			saveButton.addActionListener(this);

			this.getContentPane().add(content, labels[19]);
			this.getContentPane().add(controls, labels[10]);
			this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			this.pack();
			loadColumnChoices();		
			this.setTitle(labels[28]);
			this.setLocationRelativeTo(null);
			this.setVisible(true);
			this.requestFocus();
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Fills the target-column combo from a database column query, then strips the excluded names;
	 * any failure, including a null database from getDatabase, is reported to ExceptionMonitor and
	 * leaves the combo unchanged.
	 */
	protected void loadColumnChoices()
	{
		try
		{
			boolean table1Match = true;
			boolean table2Match = true;
			ArrayList<String> columns = null;
			if(!table1Match && table2Match)
				columns = getDatabase().getColumnNames(labels[1]);
			if(table1Match && !table2Match)
				columns = getDatabase().getColumnNames(labels[20]);
			if (table1Match && table2Match)
				columns = getDatabase().intersectColumns(labels[8], labels[4]);
			// The combo is disabled when the query yields no list, so there is nothing to choose.
			fieldCombo.setEnabled(columns != null);
			ArrayList<String> removals = new ArrayList<String>();
			removals.add(labels[7]);
			removals.add(labels[29]);
			removals.add(labels[25]);
			removals.add(labels[18]);
			removals.add(labels[23]);
			removals.add(labels[27]);
			removals.add(labels[26]);
			removals.add(labels[5]);
			removals.add(labels[22]);
			if (columns != null)
			{
				for (String name : removals)
				{
					// remove(Object) drops only the first match, so a name that appears twice in
					// the list keeps one copy.
					if (columns.contains(name))
						columns.remove(name);
				}
				fieldCombo.setStringArray(columns);
			}
		}
		catch (Exception x)
		{
			ExceptionMonitor.add(x);
		}
	}
	
	/**
	 * Writes all three rows of field text into the session parameters as raw strings, with no
	 * number check, then persists the session.
	 */
	protected void saveParameters()
	{
		try
		{
			ParameterTree params = survey.getParameters().
				ParameterTree_get(labels[6]);
			for(int index = 0; index < 3; index++)
			{
				params.string_put(labels[2] + index, xFields.get(index).getText());
				params.string_put(labels[9] + index, yFields.get(index).getText());
				params.string_put(labels[3] + index, zFields.get(index).getText());
			}
			survey.saveSession();
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	/**
	 * Returns true only after both tables and the database are updated; any parse, fit or table
	 * error is reported and yields false.
	 */
	protected boolean applyTransform()
	{
		try
		{
			PlaneFit model = new PlaneFit();
			// Double.valueOf throws on empty or non-numeric text, which ends the transform before
			// any table is touched.
			for(int index = 0; index < 3; index++)
				model.addPoint(
					Double.valueOf(xFields.get(index).getText()), 
					Double.valueOf(yFields.get(index).getText()), 
					Double.valueOf(zFields.get(index).getText()));
			model.fit();
			String targetColumn = fieldCombo.getSelectedString();
			// Pass 0 handles the shot table and pass 1 the receiver table; each pass looks up its
			// own column indexes, because column positions can differ between the tables.
			for(int index = 0; index <= 1; index++)
			{
				Table_Abstract table = survey.shotTable();
				if(index == 1)
					table = survey.receiverTable();
				int xIndex = table.column_indexOfColumn(labels[17]);
				int yIndex = table.column_indexOfColumn(labels[16]);
				int zIndex = table.column_indexOfColumn(targetColumn);
				for(int row = 0; row < table.row_count(); row++)
				{
					double xValue = table.getDouble(row, xIndex);
					double yValue = table.getDouble(row, yIndex);
					// For example, coefficientX 0.5, coefficientY -0.2 and intercept 100 with x 10
					// and y 20 give 5 - 4 + 100 = 101.
					double calcZ = model.coefficientX * xValue + 
						model.coefficientY * yValue + model.intercept;
					table.putDouble(row, zIndex, calcZ);
				}
			}
			// The database is written only after both in-memory tables are rewritten; a failure
			// during the row loops leaves earlier rows changed in memory but not stored.
			DatabaseConnection data = survey.getDatabase();
			data.updateTable(survey.shotTable(), targetColumn);
			data.updateTable(survey.receiverTable(), targetColumn);
			survey.refresh();
			return true;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			try
			{
				// Predefined cursor 0 is Cursor.DEFAULT_CURSOR, so the normal pointer is restored
				// after a failure.
				this.setCursor(Cursor.getPredefinedCursor(0));
			}
			catch (Exception x)
			{
				ExceptionMonitor.add(x);
			}
		}
		return false;
	}

	protected DatabaseConnection getDatabase()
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
	
	@Override
	public void handleGenericObjectListener(Object sender, Object data)
	{
	}
	
	@Override
	public void actionPerformed(ActionEvent arg0)
	{
		try
		{
			if(arg0.getSource() == applyButton)
			{
				saveParameters();
				// Parameters are saved before the transform runs, so the typed values persist even
				// when it fails and the dialog stays open for correction.
				if(false == applyTransform())
					return;
				this.dispose();
			}
			else if(arg0.getSource() == saveButton)
			{
				saveParameters();
				this.dispose();
			}
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	protected RefractionSession survey;
	protected JButton saveButton = new JButton(labels[14]);
	protected JButton applyButton = new JButton(labels[15]);
	protected ComboStringListWrapper fieldCombo = new ComboStringListWrapper();
	/**
	 * Parallel lists of the three point rows; saveParameters and applyTransform index them from 0
	 * to 2 and rely on the constructor having filled all three.
	 */
	protected ArrayList<JTextField> xFields = new ArrayList<JTextField>();
	protected ArrayList<JTextField> yFields = new ArrayList<JTextField>();
	protected ArrayList<JTextField> zFields = new ArrayList<JTextField>();
	
	private static final String[] labels;

	// Decodes two blocks of length-prefixed, XOR-masked label segments
	static
	{
		// Decoded segments fill the array in order of appearance, so the position of each segment
		// fixes which index in labels holds it.
		String[] decoded = new String[30];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char segmentLength = '\n';
		int position = -1;
		int key = 107;
		boolean lastBlock = false;
		while(encodedLength > 0)
		{
			position++;
			char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
			for(int index = 0; index < chars.length; index++)
			{
				int mask;
				switch(index % 7)
				{
					case 0:
						mask = 43;
						break;
					case 1:
						mask = 111;
						break;
					case 2:
						mask = 59;
						break;
					case 3:
						mask = 40;
						break;
					case 4:
						mask = 82;
						break;
					case 5:
						mask = 17;
						break;
					default:
						mask = 42;
						break;
				}
				chars[index] = (char)(chars[index] ^ (key ^ mask));
			}
			// Each XOR-masked segment is interned and stored at the next free slot.
			decoded[count++] = new String(chars).intern();
			position += segmentLength;
			if(position < encodedLength)
			{
				// After a segment, the next character is the length of the following segment; when
				// a block runs out, the second block is loaded with its own key, and the loop
				// stops after that block.
				segmentLength = encoded.charAt(position);
				continue;
			}
			if(lastBlock)
				break;
			encoded = "";
			encodedLength = "".length();
			segmentLength = '\u0015';
			position = -1;
			key = 102;
			lastBlock = true;
		}
		labels = decoded;
	}
}
