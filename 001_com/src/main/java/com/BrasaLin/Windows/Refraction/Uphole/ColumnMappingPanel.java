/*
 * Wizard page that lets the user pick three columns of an uphole input table by name and previews
 * what they contain. The three combos are filled from settings.columnNames, and any change of
 * selection calls rebuildTable. rebuildTable loads the input through UpholeData and copies the
 * first five rows of the chosen columns into a three-column in-memory table shown in the JTable.
 * onShow refreshes both the combos and the preview, and canAdvance refuses to continue while two
 * combos name the same column. Visible labels come from a static string table read through text.
 */
package com.BrasaLin.Windows.Refraction.Uphole;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.SelectableTableModel;
import com.BrasaLin.Refraction.Uphole.ColumnConfig;
import com.BrasaLin.Refraction.Uphole.UpholeData;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class ColumnMappingPanel extends LinearLayoutWidget implements WizardPage, ActionListener, GenericObjectListener.Listener
{
	/**
	 * Shared wizard configuration; its columnNames fill the combos and its filePath must be
	 * non-empty before any preview is loaded.
	 */
	protected ColumnConfig settings;
	protected ComboStringListWrapper primaryCombo=new ComboStringListWrapper(), secondaryCombo=new ComboStringListWrapper(), tertiaryCombo=new ComboStringListWrapper();
	protected JTable dataTable=new JTable();
	/**
	 * Replaced by a new model on every rebuild that reaches the copy loop.
	 */
	protected SelectableTableModel tableModel;
	public ColumnMappingPanel(ColumnConfig settings)
	{
		super(Direction.Vertical,3,null);
		try
		{
			this.settings=settings;
			int column=0;
			
			GridLayoutWidget griddy=createGridLayoutWidget(3,text(4),0);
			griddy.addSimple(column++,new JLabel(text(9)),primaryCombo);
			griddy.addSimple(column++,new JLabel(text(3)),secondaryCombo);
			griddy.addSimple(column++,new JLabel(text(1)),tertiaryCombo);
			// Combos are filled before the listeners are attached, so this first fill cannot reach
			// actionPerformed.
			populateCombos();
			primaryCombo.addActionListener(this);
			secondaryCombo.addActionListener(this);
			tertiaryCombo.addActionListener(this);
			
			LinearLayoutWidget vertical=createVertical(3,text(7),0);
			dataTable.setGridColor(Color.BLACK);
			dataTable.setShowGrid(true);
			vertical.addComponent(new JScrollPane(dataTable),0);
			// Builds the initial preview from whatever the freshly filled combos select.
			rebuildTable();
		}
		catch(Exception err)
		{
			ExceptionMonitor.add(err);
		}
	}
	protected void populateCombos()
	{
		try
		{
			primaryCombo.setStringArray(settings.columnNames);
			secondaryCombo.setStringArray(settings.columnNames);
			tertiaryCombo.setStringArray(settings.columnNames);
		}
		catch(Exception err)
		{
			ExceptionMonitor.add(err);
		}
	}
	protected void rebuildTable()
	{
		try
		{
			Table_Memory table=new Table_Memory();
			table.setName(text(11));
			int x_column=table.column_append(text(5),DataType.Double);
			int type_column=table.column_append(text(6),DataType.Double);
			int depth_column=table.column_append(text(2),DataType.Double);
			// Returning here leaves the JTable showing its previous model; the new empty table is
			// discarded.
			if(settings.filePath.length()<1)
				return;
			// All three selections must be non-empty, because each is looked up by name in the
			// loaded table below.
			if(primaryCombo.getSelectedString().length()<1||secondaryCombo.getSelectedString().length()<1||tertiaryCombo.getSelectedString().length()<1)
				return;
			Table_Abstract input=UpholeData.loadTable(settings);
			int primary_column=input.column_indexOfColumn(primaryCombo.getSelectedString());
			int secondary_column=input.column_indexOfColumn(secondaryCombo.getSelectedString());
			int tertiary_column=input.column_indexOfColumn(tertiaryCombo.getSelectedString());
			// At most five rows are previewed: an input of 3 rows yields 3 preview rows, and an
			// input of 20 yields 5.
			for(int i=0;i<5;i++)
			{
				if(i<input.row_count())
				{
					table.row_increment();
					// Cells that cannot convert to a double are left unset, so only that preview
					// cell stays blank and the row is still kept.
					if(input.canConvertToDouble(i,primary_column))
					{
						double temp=input.getDouble(i,primary_column);
						table.putDouble(i,x_column,temp);
					}
					if(input.canConvertToDouble(i,secondary_column))
					{
						double temp=input.getDouble(i,secondary_column);
						table.putDouble(i,type_column,temp);
					}
					if(input.canConvertToDouble(i,tertiary_column))
					{
						double temp=input.getDouble(i,tertiary_column);
						table.putDouble(i,depth_column,temp);
					}
				}
			}
			tableModel=new SelectableTableModel(table);
			dataTable.setModel(tableModel);
			// One bold renderer is shared by every header in the new model.
			SelectableTableModel.BoldCellRenderer renderer=tableModel.createBoldRenderer();
			for(int i=0;i<dataTable.getColumnCount();i++)
			{
				dataTable.getColumnModel().getColumn(i).setHeaderRenderer(renderer);
			}
			dataTable.repaint();
		}
		catch(Exception err)
		{
			ExceptionMonitor.add(err);
		}
	}
	protected void renameSelectedColumns()
	{
		try
		{
			// Replacing elements with set does not change the list's size, so iterating with
			// for-each stays valid; indexOf finds the first entry equal to the current name.
			for(String currentColumn : settings.columnNames)
			{
				if(currentColumn.equalsIgnoreCase(primaryCombo.getSelectedString()))
					settings.columnNames.set(settings.columnNames.indexOf(currentColumn),text(0));
				if(currentColumn.equalsIgnoreCase(secondaryCombo.getSelectedString()))
					settings.columnNames.set(settings.columnNames.indexOf(currentColumn),text(10));
				if(currentColumn.equalsIgnoreCase(tertiaryCombo.getSelectedString()))
					settings.columnNames.set(settings.columnNames.indexOf(currentColumn),text(8));
			}
		}
		catch(Exception err)
		{
			ExceptionMonitor.add(err);
		}
	}
	@Override
	public void onLeave(){}
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// Only the three combos trigger a rebuild; any other event source is ignored.
			if(e.getSource()==primaryCombo||e.getSource()==secondaryCombo||e.getSource()==tertiaryCombo)
				rebuildTable();
		}
		catch(Exception err)
		{
			ExceptionMonitor.add(err);
		}
	}
	@Override
	public void onShow()
	{
		// Refills the combos in case settings.columnNames changed on an earlier page, then
		// rebuilds the preview to match.
		populateCombos();
		rebuildTable();
	}
	@Override
	public void reset(){}
	@Override
	public GenericObjectListener getObjectListener()
	{
		return null;
	}
	@Override
	public void handleGenericObjectListener(Object source,Object message)
	{
	}
	@Override
	public boolean canAdvance()
	{
		try
		{
			// Names are compared ignoring case, so selections differing only in case count as
			// duplicates and block advancing.
			if(primaryCombo.getSelectedString().equalsIgnoreCase(secondaryCombo.getSelectedString())||primaryCombo.getSelectedString().equalsIgnoreCase(tertiaryCombo.getSelectedString())||tertiaryCombo.getSelectedString().equalsIgnoreCase(secondaryCombo.getSelectedString()))
			{
				JOptionPane.showMessageDialog(null,text(12),text(13),JOptionPane.ERROR_MESSAGE);
				return false;
			}
			return true;
		}
		catch(Exception err)
		{
			ExceptionMonitor.add(err);
		}
		// If the check throws, advancing is refused.
		return false;
	}
	private static final String[] strings;
	// Decodes the string table from two encoded blocks of length-prefixed chunks
	static
	{
		// Holds 14 entries, read by index through text.
		final String[] decoded=new String[14];
		int count=0;
		String encoded="";
		int length=encoded.length();
		char size=(char)7;
		int i=-1;
		int key=17;
		boolean last=false;
		while(length>0)
		{
			i++;
			String temp=encoded.substring(i,i+size);
			char[] chars=temp.toCharArray();
			int k=0;
			int len=chars.length;
			while(k<len)
			{
				int mask;
				switch(k%7)
				{
					case 0:
						mask=0x1C;
						break;
					case 1:
						mask=0x6F;
						break;
					case 2:
						mask=0x57;
						break;
					case 3:
						mask=0x41;
						break;
					case 4:
						mask=0x43;
						break;
					case 5:
						mask=0x5B;
						break;
					default:
						mask=0x0F;
				}
				// Each character is XORed with the block key combined with one of seven masks,
				// chosen by the character's position within its chunk.
				chars[k]=(char)(chars[k]^(key^mask));
				k++;
			}
			decoded[count++]=new String(chars).intern();
			i+=size;
			// The character after a chunk gives the length of the next chunk; when the block runs
			// out, the second block is read with its own key and first chunk size.
			if(i<length)
			{
				size=encoded.charAt(i);
				continue;
			}
			// last is set once the second block starts, so the loop ends after that block instead
			// of repeating it.
			if(last)
				break;
			encoded="";
			length=encoded.length();
			size=':';
			i=-1;
			key=21;
			last=true;
		}
		strings=decoded;
	}
	/**
	 * Index must lie between 0 and 13, the size of the decoded table.
	 */
	private static final String text(int i)
	{
		return strings[i];
	}
}
