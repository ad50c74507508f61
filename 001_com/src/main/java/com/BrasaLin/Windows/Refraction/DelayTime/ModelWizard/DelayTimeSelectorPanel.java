/*
 * Wizard page that lets the user pick a delay-time source from a combo box and records that choice
 * in the shared DelayTimeModel. reset() rebuilds the list as one leading entry followed by three
 * entries per shot, then reselects the entry whose column matches selectedColumn. onLeave() maps
 * the selected index back onto the model's three type flags and groupIndex. updateStatusLabel()
 * calls onLeave() first, so the label text is chosen from the flags just written. The updating
 * flag stops item events raised during a rebuild from refreshing the label.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModel;
import com.BrasaLin.Refraction.RefractionUtils;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;

public class DelayTimeSelectorPanel extends LinearLayoutWidget implements ItemListener, WizardPage
{
	protected DelayTimeModel model;
	protected JComboBox<String> delaySelector = new JComboBox<>();
	/**
	 * Starts true, so item events raised while the constructor builds the selector are ignored
	 * until reset() clears the flag.
	 */
	protected boolean updating = true;
	protected JLabel statusLabel = new JLabel();
	/**
	 * Compared case-insensitively in reset() to preselect an entry; setSelectedColumn keeps it
	 * non-null.
	 */
	protected String selectedColumn = "";

	public DelayTimeSelectorPanel(DelayTimeModel model)
	{
		super(LinearLayoutWidget.Direction.Vertical, 3, null);

		try
		{
			this.model = model;

			createGapLabel(10);

			LinearLayoutWidget container = this.createLinearLayoutWidget(Direction.Horizontal, 3, null, 0);
			container.addComponent(new JLabel(strings[0]),0);
			container.addComponent(delaySelector,10);
			delaySelector.addItemListener(this);

			createGapLabel(10);
			addComponent(statusLabel,0);

			reset();

			delaySelector.addItemListener(this);
			addStretch(10);
			updateStatusLabel();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}


	@Override
	public void reset()
	{
		String[] thisGrid = ModelGrid.getRows();
		try
		{
			updating = true;
			delaySelector.removeAllItems();
			delaySelector.addItem(strings[6]);
			delaySelector.setSelectedIndex(0);

			// Shot entries are added only when this column check passes; otherwise the list holds
			// just the leading entry.
			if(RefractionUtils.columnExists(Pecos.getColNameVel(0),true,true))
			{
				int index = 1;
				// Adds three entries per shot, numbered from 1, so a shotCount of 2 gives 1 + 6 =
				// 7 items; when thisGrid is non-null only shot 1 is added.
				while(index <= model.shotCount)
				{
					delaySelector.addItem(String.format(strings[8],index));
					delaySelector.addItem(String.format(strings[1],index));
					delaySelector.addItem(String.format(strings[2],index));
					index++;
					if(thisGrid != null)
					{
						break;
					}
				}
				if(thisGrid == null)
				{
					// Restarts at shot 1 so the loop below scans every shot for selectedColumn.
					index = 1;
				}
				for(; index <= model.shotCount; ++index)
				{
					if(thisGrid != null)
					{
						// leaves the updating flag set
						updateStatusLabel();
						return;
					}
					if(selectedColumn.equalsIgnoreCase(Pecos.getColNameVel(index)))
					{
						// Shot n's entries sit at 1+3*(n-1), 2+3*(n-1) and 3+3*(n-1); for shot 2
						// these are indexes 4, 5 and 6.
						delaySelector.setSelectedIndex(1+3*(index-1));
					}
					if(selectedColumn.equalsIgnoreCase(Pecos.getColNameElev(index)))
					{
						delaySelector.setSelectedIndex(2+3*(index-1));
					}
					if(selectedColumn.equalsIgnoreCase(Pecos.getColNameDT(index)))
					{
						delaySelector.setSelectedIndex(3+3*(index-1));
					}
				}
			}
			updating = false;
			updateStatusLabel();
		} catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}


	protected void updateStatusLabel()
	{
		String[] thisGrid = ModelGrid.getRows();
		try
		{
			onLeave();

			// Later checks overwrite earlier ones, so useFirstType decides the text whenever it is
			// set.
			String text = strings[9];
			if(model.useSecondType)
			{
				text = strings[7];
			}
			if(model.useThirdType)
			{
				text = strings[3];
			}
			if(model.useFirstType)
			{
				text = model.groupIndex < 1 || thisGrid != null ? strings[5] : strings[4];
			}
			statusLabel.setText(text);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	public void setSelectedColumn(String column)
	{
		try
		{
			selectedColumn = column;
			// Mapping null to "" keeps the equalsIgnoreCase calls in reset() from running on a
			// null receiver.
			if(selectedColumn == null)
			{
				selectedColumn = "";
			}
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
			if(!updating)
			{
				updateStatusLabel();
			}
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
		String[] thisGrid = ModelGrid.getRows();
		try
		{
			model.selectedType = (String) delaySelector.getSelectedItem();

			model.useThirdType = false;
			model.useFirstType = false;
			model.useSecondType = false;
			int index = delaySelector.getSelectedIndex();
			// Worked example: selected index 5 becomes 4, and 4 % 3 = 1 selects the second type
			// with groupIndex 1 + 4/3 = 2. Index 0, or any selection while thisGrid is non-null,
			// ends with the first type and groupIndex 0.
			if(index >= 1)
			{
				index -= 1;
				model.useFirstType = index%3 == 0;
				model.useSecondType = index%3 == 1;
				model.useThirdType = index%3 == 2;
				model.groupIndex = 1+index/3;
				if (thisGrid == null) {
					return;
				}
			}
			model.useFirstType = true;
			model.groupIndex = 0;

		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void onShow()
	{

	}

	private static final String[] strings;

	// Decodes the packed string table
	static {
		String[] ss = new String[10];
		int n = 0;
		String packed = "";
		int length = packed.length();
		char chunkLength = '\u0010';
		int pos = -1;
		int key = 73;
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
						mask = 5;
						break;
					case 1:
						mask = 48;
						break;
					case 2:
						mask = 27;
						break;
					case 3:
						mask = 56;
						break;
					case 4:
						mask = 82;
						break;
					case 5:
						mask = 76;
						break;
					default:
						mask = 66;
						break;
				}
				chars[k] = (char) (chars[k] ^ (key ^ mask));
			}
			ss[n++] = new String(chars).intern();
			pos += chunkLength;
			if(pos < length)
			{
				// Reading the length from the text lets chunks vary in size without a separate
				// length table.
				chunkLength = packed.charAt(pos);
				continue;
			}
			if(lastBlock)
			{
				break;
			}
			packed = "";
			length = packed.length();
			chunkLength = '\u0016';
			pos = -1;
			key = 91;
			lastBlock = true;
		}
		strings = ss;
	}




}
