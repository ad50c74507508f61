/*
 * Pairs two combo boxes, a table and a column taken from an ensemble header dictionary, and
 * remembers the chosen pair separately for each pick plane. setDictionary loads the table names
 * and the column names of whichever table ends up selected. A user change of table reloads the
 * columns and reapplies that plane's remembered column, and any user change is rebroadcast through
 * the widget's own GenericObjectListener. The updating flag is raised around every programmatic
 * refill so combo events fired meanwhile are dropped. The getters record each non-empty selection
 * under the current plane's description, and setPlane empties both combos and passes the stored
 * pair for the new plane as preferred selections.
 */
package com.BrasaLin.Windows.Ensemble;

import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JLabel;

public class PickPlaneSelectionWidget extends GridLayoutWidget
	implements ActionListener, GenericObjectListener.Listener
{	
	/**
	 * Plane whose description keys both memory maps; Shot until setPlane is called.
	 */
	protected PickPlaneEnum plane = PickPlaneEnum.Shot;	

	protected EnsembleHeaderDictionary dictionary;		
	
	/**
	 * Suppresses handling of combo box events while the combos are being filled.
	 */
	protected boolean updating;	
		
	protected GenericObjectListener listener;
	
	protected ComboStringListWrapper tableCombo;

	protected ComboStringListWrapper columnCombo;		
	
	/**
	 * Table selection remembered per pick plane description.
	 */
	protected HashMap<String,String> firstByPlane;

	/**
	 * Column selection remembered per pick plane description.
	 */
	protected HashMap<String,String> secondByPlane;

	public GenericObjectListener getListener() {return listener;}

	public PickPlaneSelectionWidget(int nColumns, String title) 
	{
		super(nColumns, title);
		dictionary = new EnsembleHeaderDictionary();
		// Starts true, so combo events during construction and wiring are ignored. Only
		// setDictionary or setPlane clears it.
		this.updating = true;
		listener = new GenericObjectListener();
		tableCombo = new ComboStringListWrapper(stringTable[4]);
		columnCombo = new ComboStringListWrapper(stringTable[0]);
		this.firstByPlane = new HashMap<String,String>();
		this.secondByPlane = new HashMap<String,String>();
		try 
		{
		addSimple(0, new JLabel(stringTable[9]), tableCombo);
		addSimple(1, new JLabel(stringTable[8]), columnCombo);
		tableCombo.listener().addListener(this);
		columnCombo.listener().addListener(this);
		// Every plane starts with the same default table and column, so the lookups in setPlane
		// and handleGenericObjectListener find an entry for each enum value.
		for (PickPlaneEnum planeIter : PickPlaneEnum.values()) 
		{
			firstByPlane.put(planeIter.Description, stringTable[3]);
			secondByPlane.put(planeIter.Description, stringTable[5]);
		} 
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
		}	
	
	public void setPreferredSelections(String table, String column)
	{
		try 
		{
		this.tableCombo.setPreferredSelected(table);
		this.columnCombo.setPreferredSelected(column);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	public String getSelectedColumn()
	{
		try 
		{
		// Reading the selection is also what stores it as the current plane's remembered column.
		// An empty selection keeps the stored value.
		String sel = columnCombo.getSelectedString();
		// remember
		if (!sel.isEmpty()) {secondByPlane.put(plane.Description, sel);}
		return sel;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			// On failure a fixed fallback string from the table is returned instead of null.
			return stringTable[7];
		}
	}
	
	public String getSelectedTable()
	{
		try 
		{
		// Same as getSelectedColumn: a non-empty table selection becomes the current plane's
		// remembered table.
		String sel = tableCombo.getSelectedString();
		// remember
		if (!sel.isEmpty()) {firstByPlane.put(plane.Description, sel);}
		return sel;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			return stringTable[6];
		}
	}
	
	public void setDictionary(EnsembleHeaderDictionary dictionary) 
	{
		try 
		{
		// A null dictionary is ignored and the current lists stay.
		if (dictionary == null) {return;}
		// The stored dictionary is replaced by createExactCopy only when compare reports a
		// difference; an equal one keeps the existing instance.
		if (!dictionary.compare(this.dictionary)) {this.dictionary = dictionary.createExactCopy();}
		this.updating = true;
		tableCombo.setStringArray(this.dictionary.getListOfTableNames());
		// The column list follows whichever table the refill left selected.
		String table = tableCombo.getSelectedString();
		columnCombo.setStringArray(this.dictionary.getListOfColumnNames(table));
		// An exception before this line leaves updating true, so combo events stay ignored until a
		// later refill completes.
		this.updating = false;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
		}
	
	public void setPlaneDefaults(PickPlaneEnum plane, String defaultTable, String defaultColumn)
	{
		try 
		{
		// Null and empty defaults each map to their own fallback entry. For example, a null table
		// gives stringTable[1] and an empty one gives stringTable[3].
		if (defaultTable == null) {defaultTable = stringTable[1];}
		if (defaultTable.isEmpty()) {defaultTable = stringTable[3];}
		if (defaultColumn == null) {defaultColumn = stringTable[2];}
		if (defaultColumn.isEmpty()) {defaultColumn = stringTable[5];}
		this.firstByPlane.put(plane.Description, defaultTable);
		this.secondByPlane.put(plane.Description, defaultColumn);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	public void setPlane(PickPlaneEnum plane) 
	{
		try 
		{
		this.plane = plane;
		this.updating = true;
		// clear out
		columnCombo.setStringArray(new ArrayList<String>());
		tableCombo.setStringArray(new ArrayList<String>());
		// get defaults
		columnCombo.setPreferredSelected(secondByPlane.get(this.plane.Description));
		tableCombo.setPreferredSelected(firstByPlane.get(this.plane.Description));
		this.updating = false;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
		}
	
	public void actionPerformed(ActionEvent e) 
	{		
	}
	
	public void handleGenericObjectListener(Object sender, Object parameter)
	{
		try 
		{
		// Events caused by the widget's own refills are dropped here.
		if (updating) {return;}
		// A table change reloads that table's columns and reapplies the plane's remembered column,
		// with updating raised so the refill does not re-enter this handler. A column change goes
		// straight to the broadcast.
		if (sender == tableCombo)
		{
			updating = true;
			String table = tableCombo.getSelectedString();
			columnCombo.setStringArray(dictionary.getListOfColumnNames(table));
			columnCombo.setPreferredSelected(secondByPlane.get(this.plane.Description));
			updating = false;
		}
		// Listeners receive this widget as sender and a null parameter once per user change of
		// either combo.
		listener.broadcast(this, null);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
		}
	
	private static String lookupKey;
	/**
	 * Built at class load, before any constructor reads it. The two segments together may yield at
	 * most ten chunks, or the writes overrun the array.
	 */
	private static final String[] stringTable = lookup();

	private static String[] lookup()
	{
		setLookupKey(null);
		String[] results = new String[10];
		// The second segment continues at the index the first one returned, using its own first
		// length and key.
		int index = decodeSegment("", 10, 84, results, 0);
		decodeSegment("", 14, 100, results, index);
		return results;
	}

	/**
	 * Decodes a sequence of length-prefixed chunks; the first chunk's length is given,
	 * each following chunk is preceded by a char holding its length.
	 */
	private static int decodeSegment(String source, int firstLength, int key, String[] results, int index)
	{
		int len = source.length();
		int chunkLength = firstLength;
		// i starts at -1 so that each loop's increment steps past the length char; for the first
		// chunk it lands on 0.
		int i = -1;
		// An empty source stores nothing and returns index unchanged.
		if (len == 0) {return index;}
		while (true)
		{
			i++;
			// Worked case: firstLength 3 and a 6-char source whose fourth char has value 2. The
			// first pass takes chars 0 to 2 and reads length 2 at position 3. The second pass
			// takes chars 4 and 5, then i reaches 6 and the next free index is returned.
			results[index++] = decode(source.substring(i, i + chunkLength), key);
			i += chunkLength;
			if (i >= len) {return index;}
			chunkLength = source.charAt(i);
		}
	}

	private static String decode(String chunk, int key)
	{
		char[] chkey = chunk.toCharArray();
		for (int x = 0, len2 = chkey.length; x < len2; x++)
		{
			int mask;
			// The char's position modulo 7 picks one of seven masks, so chars 0 and 7 share a
			// mask. Each char is XORed with key XOR mask, and applying the same step twice returns
			// the input.
			switch (x % 7)
			{
			case 0: mask = 85; break;
			case 1: mask = 100; break;
			case 2: mask = 42; break;
			case 3: mask = 70; break;
			case 4: mask = 6; break;
			case 5: mask = 47; break;
			default: mask = 127; break;
			}
			chkey[x] = (char) (chkey[x] ^ (key ^ mask));
		}
		return new String(chkey).intern();
	}
	
	public static void setLookupKey(String lookupKey) {PickPlaneSelectionWidget.lookupKey = lookupKey;}
	public static String getLookupKey() {return lookupKey;}
}
