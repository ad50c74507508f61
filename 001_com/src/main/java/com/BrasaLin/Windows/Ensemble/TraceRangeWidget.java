/*
 * Extends the column selector with an inclusive numeric range filter over trace header values. The
 * controls are two bound fields, a pair of radio buttons choosing integer or double mode, and a
 * checkbox that switches the filter on. The constructor initialises the controls from the
 * parameter tree, and actionPerformed writes all of them back and notifies listeners. applyFilter
 * reads only the parameter tree, never the controls, and hides each trace whose header value for
 * the chosen table and column lies outside the bounds.
 */
package com.BrasaLin.Windows.Ensemble;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.BrasaLin.Windows.Shared.ColumnSelectorWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class TraceRangeWidget extends ColumnSelectorWidget
	implements ActionListener
{	
	protected JRadioButton intButton;
	
	protected JRadioButton doubleButton;
	
	/**
	 * Makes the two mode buttons mutually exclusive.
	 */
	protected ButtonGroup modeGroup;
	
	protected JTextField lowField;
	
	protected JTextField highField;
	
	protected JCheckBox enabledBox;
	
	/**
	 * Parameter key: true for integer range mode, false for double range mode.
	 */
	protected String modeKey;
	
	protected String lowKey;
	
	protected String highKey;
	
	/**
	 * Parameter key: whether the range filter is applied.
	 */
	protected String enabledKey;

	public TraceRangeWidget(String name, int nColumns, ParameterTree parameters,GenericObjectListener.Listener listener, 
		String tableKey, String columnKey, String tableLabel, String columnLabel,
		String modeKey, String lowKey, String highKey, String enabledKey) 
	{
		super(name, nColumns, parameters, listener, tableKey, columnKey, tableLabel, columnLabel);
		intButton = new JRadioButton(stringTable[1]); 
		doubleButton = new JRadioButton(stringTable[2]);
		modeGroup = new ButtonGroup();
		lowField = new JTextField("");
		highField = new JTextField("");
		enabledBox = new JCheckBox(stringTable[0]);
		try 
		{
		this.modeKey = modeKey;
		this.lowKey = lowKey;
		this.highKey = highKey;
		this.enabledKey = enabledKey;
		this.modeGroup.add(this.intButton);
		this.modeGroup.add(this.doubleButton);		
		// Rows are appended after those the base class already used, by advancing its shared
		// nextRow counter.
		addSimple(this.nextRow++, new JLabel(stringTable[4]), this.lowField);
		addSimple(this.nextRow++, new JLabel(stringTable[6]), this.highField);
		addSimple(this.nextRow++, intButton, doubleButton);
		// A label holding a single space fills the second cell of the checkbox row.
		addSimple(this.nextRow++, this.enabledBox, new JLabel(" "));
		boolean enabled = this.parameters.bool_get(this.enabledKey, false);
		this.enabledBox.setSelected(enabled);
		// default mode
		boolean intDefault = this.parameters.bool_get(this.modeKey, true);
		if (intDefault)
		{	
			this.intButton.setSelected(true);
			int defaultLow = this.parameters.int_get(this.lowKey, 0);
			int defaultHigh = this.parameters.int_get(this.highKey, 0);
			lowField.setText(Integer.toString(defaultLow));
			highField.setText(Integer.toString(defaultHigh));
		}
		else
		{
			doubleButton.setSelected(true);
			double defaultLow = this.parameters.double_get(this.lowKey, 0.0);
			double defaultHigh = this.parameters.double_get(this.highKey, 0.0);
			// In double mode the fields show Double.toString text, for example "0.0" rather than
			// "0".
			lowField.setText(Double.toString(defaultLow));
			highField.setText(Double.toString(defaultHigh));
		}
		// Pressing Enter in either field or clicking any of the three buttons runs
		// actionPerformed.
		lowField.addActionListener(this);
		highField.addActionListener(this);
		enabledBox.addActionListener(this);
		this.intButton.addActionListener(this);
		this.doubleButton.addActionListener(this);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
		}
	
	/**
	 * Keeps a trace enabled only if its header value for the selected column
	 * lies within the configured range.
	 */
	public void applyFilter(Ensemble ensemble)
	{
		try
		{
		// Returns without change when the ensemble is null, the filter is off, or the dictionary
		// has no entry for the chosen table and column.
		if (ensemble == null) { return; }
		boolean enabled = parameters.bool_get(this.enabledKey, false);
		if (!enabled) {return;}
		String table = this.parameters.string_get(this.tableKey, stringTable[3]);
		String column = this.parameters.string_get(this.columnKey, stringTable[5]);
		if (!ensemble.dictionary().containsEntry(table, column)) { return; }
		int entry = ensemble.dictionary().getEntryIndex(table, column);
		// The mode comes from the parameters, so bounds are read with the getter matching the type
		// actionPerformed last stored.
		boolean isInteger = this.parameters.bool_get(modeKey, true);
		if (isInteger)
		{
			int low = this.parameters.int_get(this.lowKey, 0);
			int high = this.parameters.int_get(this.highKey, 0);
			for (int i=0; i<ensemble.traceCount(); i++)
			{
				EnsembleTrace trace = ensemble.trace(i);
				int val = trace.header().getInt(entry);
				// Both bounds are inclusive. With low 10 and high 20, values 10 and 20 stay shown
				// and 21 is hidden; if low exceeds high, nothing is kept.
				boolean keep = (val >= low && val <= high);
				// The result is ANDed with the current flag, so this filter can only hide traces.
				// A trace hidden by an earlier filter stays hidden.
				trace.paintInfo.displayed = (trace.paintInfo.displayed && keep);
			}
		}
		else
		{
			double low = this.parameters.double_get(this.lowKey, 0.0);
			double high = this.parameters.double_get(this.highKey, 0.0);
			for (int i=0; i<ensemble.traceCount(); i++)
			{
				EnsembleTrace trace = ensemble.trace(i);
				double val = trace.header().getDouble(entry);
				// A NaN header value fails both comparisons and is hidden.
				boolean keep = (val >= low && val <= high);
				trace.paintInfo.displayed = (trace.paintInfo.displayed && keep);
			}
		}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	public void actionPerformed(ActionEvent e) 
	{		
		try
		{
		// Whichever control raised the event, the whole state is stored: mode, enabled flag and
		// both bounds.
		boolean intMode = this.intButton.isSelected();
		this.parameters.bool_put(this.modeKey, intMode);
		boolean enabled = this.enabledBox.isSelected();
		this.parameters.bool_put(this.enabledKey, enabled);
		if (intMode)
		{
			// Bounds are stored under lowKey and highKey with the type of the selected mode,
			// overwriting the previous values. extractInteger is given default 0 and the range
			// -1000000000 to 1000000000.
			int low = Tools_Widget.extractInteger(this.lowField, 0, -1000000000, 1000000000);
			int high = Tools_Widget.extractInteger(this.highField, 0, -1000000000, 1000000000);
			this.parameters.int_put(lowKey, low);
			this.parameters.int_put(highKey, high);
		}
		else
		{
			// extractDouble is given default 0.0 and the range -1.0e+30 to 1.0e+30.
			double low = Tools_Widget.extractDouble(this.lowField, 0.0, -1.0e+30, 1.0e+30);
			double high = Tools_Widget.extractDouble(this.highField, 0.0, -1.0e+30, 1.0e+30);
			this.parameters.double_put(lowKey, low);
			this.parameters.double_put(highKey, high);
		}
		// Listeners are notified only after the parameters are written, so they see the new
		// values.
		this.listeners.broadcast(this, null);
		}
		catch (Exception f)
		{
			ExceptionMonitor.add(f);
		}
		}
	
	/**
	 * Seven slots: indices 0, 1, 2, 4 and 6 label the controls, and 3 and 5 are the table and
	 * column defaults used in applyFilter.
	 */
	private static final String[] stringTable = lookup();
	
	private static String[] lookup()
	{
		String[] results = new String[7];
		// The second segment continues at the returned index. Together the two segments may yield
		// at most seven chunks.
		int index = decodeSegment("", 3, 63, results, 0);
		decodeSegment("", 3, 21, results, index);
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
		int i = -1;
		// An empty source stores nothing and returns index unchanged. With firstLength 3 and a
		// 3-char source, one chunk is stored, i reaches 3, and index plus one is returned.
		if (len == 0) {return index;}
		while (true)
		{
			i++;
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
			// Same scheme as in the other selector widgets, but with this class's own seven masks,
			// each XORed with key before being applied to the char.
			switch (x % 7)
			{
			case 0: mask = 46; break;
			case 1: mask = 76; break;
			case 2: mask = 37; break;
			case 3: mask = 85; break;
			case 4: mask = 34; break;
			case 5: mask = 84; break;
			default: mask = 88; break;
			}
			chkey[x] = (char) (chkey[x] ^ (key ^ mask));
		}
		return new String(chkey).intern();
	}
}
