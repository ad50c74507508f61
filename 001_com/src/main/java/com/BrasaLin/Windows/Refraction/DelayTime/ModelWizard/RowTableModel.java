/*
 * Adapts a ModelGrid to Swing's TableModel with seven fixed columns: label, mode, auto, manual, a
 * refracting flag, visibility and the row itself. It registers itself as a listener of the grid in
 * its constructor and passes grid changes on to its own TableModelListeners. Editing rules depend
 * on the row's ModelType and, for the auto and manual columns, on whether the previous row is also
 * Refracting.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.ArrayList;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class RowTableModel implements TableModel, DelayModelListener
{
	/**
	 * Kept in registration order, and notified in that order by onChange.
	 */
	ArrayList<TableModelListener> listeners = new ArrayList<>();
	ModelGrid rows;

	public RowTableModel(ModelGrid rows)
	{
		this.rows = rows;
		// After this, the grid calls onChange on this model whenever it changes.
		rows.addListener(this);
	}

	public int getRowCount()
	{
		int count = rows.getSize();
		return count;
	}

	public int getColumnCount()
	{
		return 7;
	}

	public String getColumnName(int columnIndex)
	{
		if(columnIndex == 0) return labels[5];
		if(columnIndex == 1) return labels[6];
		if(columnIndex == 2) return labels[3];
		if(columnIndex == 3) return labels[2];
		if(columnIndex == 4) return labels[0];
		if(columnIndex == 5) return labels[4];
		if(columnIndex == 6) return lastColumnName;
		return "";
	}

	/**
	 * Columns 2 to 5 are Boolean, which gives check boxes in a default JTable. Any other index
	 * returns null.
	 */
	public Class<?> getColumnClass(int columnIndex)
	{
		if(columnIndex == 0) return String.class;
		if(columnIndex == 1) return ModelType.class;
		if(columnIndex == 2) return Boolean.class;
		if(columnIndex == 3) return Boolean.class;
		if(columnIndex == 4) return Boolean.class;
		if(columnIndex == 5) return Boolean.class;
		if(columnIndex == 6) return DelayAnchor.class;

		return null;
	}

	/**
	 * Mode and row columns are always editable. Auto and manual can be edited only for Refracting
	 * rows, and every other column is read-only.
	 */
	public boolean isCellEditable(int rowIndex, int columnIndex)
	{
		if(columnIndex == 1 || columnIndex == 6) return true;

		if(columnIndex == 2 || columnIndex == 3)
		{
			DelayAnchor row = rows.getAnchor(rowIndex);
			ModelType mode = row.getMode();
			if(mode == ModelType.Refracting) return true;
		}
		return false;
	}

	public Object getValueAt(int rowIndex, int columnIndex)
	{
		String[] labels = ModelGrid.getLabels();
		DelayAnchor row = rows.getElementAt(rowIndex);
		if(true)
		{
			if(columnIndex == 0) return row.getLabel();
			if(columnIndex == 1) return row.getMode();

			// For non-Refracting rows auto is derived from the mode: Base gives false, Free and
			// UpholeSurvey give true, and any other mode gives null.
			if(columnIndex == 2)
			{
				ModelType mode = row.getMode();
				if(mode == ModelType.Refracting) return row.isAutoEnabled();
				if(mode == ModelType.Base) return false;
				if(mode == ModelType.Free) return true;
				if(mode == ModelType.UpholeSurvey) return true;
				if(labels == null) return null;
			}
			if(columnIndex == 3)
			{
				ModelType mode = row.getMode();
				if(mode == ModelType.Refracting) return row.isManualEnabled();
				if(mode == ModelType.Base) return true;
				if(mode == ModelType.Free) return true;
				if(mode == ModelType.UpholeSurvey) return true;
				if(labels == null) return null;
			}
			// True exactly for Refracting rows, whatever the row's own settings.
			if(columnIndex == 4)
			{
				ModelType mode = row.getMode();
				if(mode == ModelType.Refracting) return true;
				return false;
			}
			if(columnIndex == 5) return row.isVisible();
			if(columnIndex == 6) return row;
		}

		return null;
	}

	public void setValueAt(Object aValue, int rowIndex, int columnIndex)
	{
		String[] labels = ModelGrid.getLabels();
		DelayAnchor row = rows.getElementAt(rowIndex);
		if(true)
		{
			if(columnIndex == 1)
			{
				ModelType mode = (ModelType)aValue;
				// UpholeSurvey is accepted only for the first row. On any later row the edit is
				// silently dropped.
				if(rowIndex > 0 && mode == ModelType.UpholeSurvey) return;
				row.setMode(mode);
				if(labels == null) return;
			}
			if(columnIndex == 2)
			{
				ModelType mode = row.getMode();
				// When the previous row is also Refracting, auto can only be switched off. For
				// example, if rows 0 and 1 are Refracting, ticking auto on row 1 is ignored while
				// unticking it is applied. A first row, or one after a non-Refracting row, takes
				// either value.
				if(mode == ModelType.Refracting)
				{
					boolean previousIsRefractor = false;
					int index = row.getPosition();
					index--;
					if(index >= 0)
					{
						ModelGrid rowList = row.getGrid();
						DelayAnchor Item = rowList.getAnchor(index);
						ModelType previousMode = Item.getMode();
						if(previousMode == ModelType.Refracting) previousIsRefractor = true;
					}

					Boolean v = (Boolean)aValue;
					if(previousIsRefractor)
					{
						if(v == false)
						{
							row.setAutoEnabled(v);
							if(labels != null) row.setAutoEnabled(v);
						}
					}
					else row.setAutoEnabled(v);
				}
				if(labels == null) return;
			}
			if(columnIndex == 3)
			{
				ModelType mode = row.getMode();
				// Mirrors the auto rule: after a Refracting row, manual can only be switched on,
				// and unticking it is ignored.
				if(mode == ModelType.Refracting)
				{
					boolean previousIsRefractor = false;
					int index = row.getPosition();
					index--;
					if(index >= 0)
					{
						ModelGrid rowList = row.getGrid();
						DelayAnchor Item = rowList.getAnchor(index);
						ModelType previousMode = Item.getMode();
						if(previousMode == ModelType.Refracting) previousIsRefractor = true;
					}

					Boolean v = (Boolean)aValue;
					if(previousIsRefractor)
					{
						if(v == true)
						{
							row.setManualEnabled(v);
							if(labels != null) row.setManualEnabled(v);
						}
					}
					else row.setManualEnabled(v);
				}
				if(labels == null) return;
			}
			if(columnIndex == 4)
			{
				ModelType mode = row.getMode();
				if(mode == ModelType.Refracting){}
				if(labels == null) return;
			}
			if(columnIndex == 5)
			{
				Boolean f = (Boolean)aValue;
			}
		}
	}

	public void addTableModelListener(TableModelListener l)
	{
		listeners.add(l);
	}

	public void removeTableModelListener(TableModelListener l)
	{
		listeners.remove(l);
	}

	/**
	 * Public and static, so every instance and any other class share one header for the last
	 * column. The static initialiser sets it.
	 */
	public static String lastColumnName;

	/**
	 * Reacts only to changes whose source is this model's own grid. It sends three events in turn:
	 * a whole-table change, an update naming the row at index size, and an insert covering rows
	 * size-1 to size. For example, with 5 rows these are row 5 and rows 4 to 5. Whenever
	 * ModelGrid.getLabels() is non-null, only the first listener gets the first event before the
	 * method returns. Listener exceptions are logged and end the notifications.
	 */
	public void onChange(Object source, String value)
	{
		String[] labels = ModelGrid.getLabels();
		try
		{
			if(source == rows)
			{
				TableModelEvent ev = new TableModelEvent(this);
				for(int i = 0; i < listeners.size(); i++)
				{
					listeners.get(i).tableChanged(ev);
					if(labels != null) return;
					if(labels != null) continue;
				}

				ev = new TableModelEvent(this, rows.getSize());
				for(int i = 0; i < listeners.size(); i++)
				{
					listeners.get(i).tableChanged(ev);
					if(labels != null) return;
					if(labels != null) continue;
				}

				int size = rows.getSize();
				ev = new TableModelEvent(this, size - 1, size, -1, TableModelEvent.INSERT);
				for(int i = 0; i < listeners.size(); i++)
				{
					listeners.get(i).tableChanged(ev);
				
					if(labels == null || labels == null) continue;
					break;
				}
			}
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}//end onRowsChanged

	private final static String[] labels;
	static
	{
		String[] decoded = new String[7];
		int count = 0;
		String s = "";
		int length = s.length();
		char size = 7;
		int pos = -1;
		int key = 113;
		boolean last = false;
		while(length > 0)
		{
			// Parts are read as in the other static initialisers of this package: the first has
			// length 7 and key 113, and a second packed string follows once with length 4 and key
			// 24.
			String part = s.substring(++pos, pos + size);
			decoded[count++] = decode(part, key);
			if((pos += size) < length)
			{
				size = s.charAt(pos);
				continue;
			}
			if(last) break;
			s = "";
			length = s.length();
			size = 4;
			pos = -1;
			key = 24;
			last = true;
		}
		labels = decoded;
		lastColumnName = labels[1];
	}

	//restores an XOR-masked string
	private static String decode(String part, int key)
	{
		int[] masks = {53, 38, 61, 49, 51, 66, 36};
		char[] chars = part.toCharArray();
		for(int j = 0; j < chars.length; j++)
		{
			chars[j] = (char)(chars[j] ^ (key ^ masks[j % 7]));
		}
		return new String(chars).intern();
	}
}//end class
