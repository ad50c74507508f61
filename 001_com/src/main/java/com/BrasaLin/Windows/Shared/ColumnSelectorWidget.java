/*
 * Presents two labelled combo boxes in a grid: the first picks one of three session tables, and
 * the second lists the column names of the chosen table. refresh() builds both lists from the
 * current RefractionSession and writes the current choices back into the ParameterTree under the
 * two keys given to the constructor. Any change to either combo is saved to the tree and then
 * rebroadcast to this widget's own listeners. Project-wide ColumnsModified and
 * ProjectVersionChanged messages trigger refresh() again, so the column list follows changes to
 * the session's tables.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;

import java.util.ArrayList;

import javax.swing.JLabel;

public class ColumnSelectorWidget extends GridLayoutWidget implements GenericObjectListener.Listener, Messenger.Listener
{
	public GenericObjectListener getListeners()
	{
		return listeners;
	}
	
    /**
     * Receives a broadcast, with this widget as source, after each combo change handled in
     * handleGenericObjectListener.
     */
    protected GenericObjectListener listeners = new GenericObjectListener();
    /**
     * May be null; then choices are neither read from nor saved to any tree.
     */
    protected ParameterTree parameters = null;
    protected ComboStringListWrapper tableChoice = new ComboStringListWrapper();
    protected ComboStringListWrapper columnChoice = new ComboStringListWrapper();
    /**
     * Keys under which the column and table choices are stored in parameters.
     */
    protected String columnKey;
    protected String tableKey;

    /**
     * Row counter for addSimple; after construction it is 2, the first free row below the two
     * combos.
     */
    public int nextRow = 0;

    public ColumnSelectorWidget(String parentlabel, int criticalwidth, ParameterTree parameterTree, GenericObjectListener.Listener listener, String tableKeyValue, String columnKeyValue, String tableChoiceValue, String columnChoiceValue)
    {
    	super(criticalwidth, parentlabel);
    	try
    	{
	        if(listener != null) listeners.addListener(listener);
	        parameters = parameterTree;
	        // Preferred selections are given before refresh() fills either list.
	        tableChoice.setPreferredSelected(tableChoiceValue);
	        columnChoice.setPreferredSelected(columnChoiceValue);
	        
	        int row;
	
	        row = nextRow++;
	        addSimple(row, new JLabel(strings[2]), tableChoice);
	
	        row = nextRow++;
	        addSimple(row, new JLabel(strings[3]), columnChoice);
	
	        // These registrations drive handleMessenger and handleGenericObjectListener
	        // respectively.
	        Messenger.singleton().addListener(this);
	        tableChoice.listener().addListener(this);
	        columnChoice.listener().addListener(this);
	
	        tableKey = tableKeyValue;
	        columnKey = columnKeyValue;
	        if(parameters != null)
	        {
	            // Values stored under the keys replace the constructor's choices, which are passed
	            // as the second argument of string_get.
	            tableChoiceValue = parameters.string_get(tableKey, tableChoiceValue);
	            columnChoiceValue = parameters.string_get(columnKey, columnChoiceValue);
	            tableChoice.setPreferredSelected(tableChoiceValue);
	            columnChoice.setPreferredSelected(columnChoiceValue);
	            refresh();
	        }
	        refresh();
    	}
    	catch(Exception ex)
    	{
    		// A failure anywhere in construction is recorded here instead of being thrown, so the
    		// widget can be left with only some rows or listeners set up.
    		ExceptionMonitor.add(ex);
    	}
    }

    @Override
    public void handleGenericObjectListener(Object that, Object param)
    {
    	try
    	{
    		//Shot, receiver, trace selection changed
	        RefractionSession session = RefractionSession.getInstance();
	        
	        // A table change rebuilds the column list from whichever session table the selected
	        // name matches; if none matches, names stays null.
	        if(that == tableChoice)
	        {
	            String tableChoiceValue = tableChoice.getSelectedString();
	            ArrayList<String> names = null;
	            if(tableChoiceValue.equalsIgnoreCase(strings[5]))
	                names = session.shotTable().column_listOfNames();
	            if(tableChoiceValue.equalsIgnoreCase(strings[6]))
	                names = session.receiverTable().column_listOfNames();
	            if(tableChoiceValue.equalsIgnoreCase(strings[7]))
	                names = session.getTraceData().traceTable().columns();
	            columnChoice.setStringArray(names);
	            // Read after the list is replaced, so what gets saved is the combo's selection
	            // within the new column list.
	            String columnChoiceValue = columnChoice.getSelectedString();
	            try 
	            {
		            if(parameters != null) 
		            {
						parameters.string_put(tableKey, tableChoiceValue);
						parameters.string_put(columnKey, columnChoiceValue);
		            }
				} 
	            catch (Exception ex) 
				{
					// Rethrowing passes the failure to the outer catch, which records it and skips
					// the broadcast below.
					throw ex;
				}
	        }
	        if(that == columnChoice)
	        {
	            String columnChoiceValue = columnChoice.getSelectedString();
	            try 
	            {
		            if(parameters != null) {parameters.string_put(columnKey, columnChoiceValue);}
				} 
	            catch (Exception ex) 
				{
					throw ex;
				}
	        }
	        // Runs for events from either combo and passes param through unchanged.
	        listeners.broadcast(this, param);
    	}
    	catch(Exception ex)
    	{
    		ExceptionMonitor.add(ex);
    	}
    }

    @Override
    public void handleMessenger(Messenger.Message message, Object sender, Object extra)
    {
    	try
    	{
	        // All other message types are ignored.
	        if(message == Messenger.Message.ColumnsModified || message == Messenger.Message.ProjectVersionChanged)
	        {
	            refresh();
	        }
    	}
    	catch(Exception ex)
    	{
    		ExceptionMonitor.add(ex);
    	}
    }

    /**
     * Resets the table list to three names, reloads the column list for the selected table, and
     * stores both selections when a tree is present.
     */
    protected void refresh()
    {
    	try
    	{
	        RefractionSession session = RefractionSession.getInstance();
	       
			ArrayList<String> tableNames = new ArrayList<String>();
	        tableNames.add(strings[4]);
	        tableNames.add(strings[0]);
	        tableNames.add(strings[1]);
	        tableChoice.setStringArray(tableNames);
	        
	        // Read after setStringArray, so it reflects whatever selection the combo holds in the
	        // new table list.
	        String tableChoiceValue = tableChoice.getSelectedString();
	        ArrayList<String> names = null;
	        if(tableChoiceValue.equalsIgnoreCase(strings[4]))
	            names = session.shotTable().column_listOfNames();
	        if(tableChoiceValue.equalsIgnoreCase(strings[0]))
	            names = session.receiverTable().column_listOfNames();
	        if(tableChoiceValue.equalsIgnoreCase(strings[1]))
	        	names = session.getTraceData().traceTable().columns();
	        
	        try 
	        {
				columnChoice.setStringArray(names);

		        if(parameters != null) 
		        {
					parameters.string_put(tableKey, tableChoiceValue);
					parameters.string_put(columnKey, columnChoice.getSelectedString());
		        }
			} 
	        catch (Exception ex) 
			{
				throw ex;
			}
    	}
    	catch(Exception ex)
    	{
    		ExceptionMonitor.add(ex);
    	}
    }
    /**
     * Label and table-name texts, filled by the static block below and looked up by index
     * throughout the class.
     */
    private static final String[] strings;
    // Decodes the class's string table from its packed form
    static
    {
    	String[] decoded = new String[8];
    	int count = 0;
    	String packed = "";
    	int packedLength = "".length();
    	char chunkLength = '\b';
    	int pos = -1;
    	outer:
    	while(true)
    	{
    		if(packedLength == 0) { strings = decoded; break; }
    		int key = 26;
    		pos++;
    		String chunk = packed.substring(pos, pos + chunkLength);
    		int pass = -1;
    		while(true)
    		{
    			char[] chars = chunk.toCharArray();
    			for(int k = 0; k < chars.length; k++)
    			{
    				int mask;
    				switch(k % 7)
    				{
    					case 0:
    						mask = 114;
    						break;
    					case 1:
    						mask = 17;
    						break;
    					case 2:
    						mask = 59;
    						break;
    					case 3:
    						mask = 73;
    						break;
    					case 4:
    						mask = 95;
    						break;
    					case 5:
    						mask = 96;
    						break;
    					default:
    						mask = 9;
    						break;
    				}
    				chars[k] = (char)(chars[k] ^ (key ^ mask));
    			}
    			String value = new String(chars).intern();
    			if(pass == 0)
    			{
    				decoded[count++] = value;
    				if((pos += chunkLength) < packedLength)
    				{
    					chunkLength = packed.charAt(pos);
    				}
    				else
    				{
    					strings = decoded;
    					break outer;
    				}
    			}
    			else
    			{
    				decoded[count++] = value;
    				if((pos += chunkLength) < packedLength)
    				{
    					chunkLength = packed.charAt(pos);
    					continue outer;
    				}
    				packed = "";
    				packedLength = "".length();
    				chunkLength = '\b';
    				pos = -1;
    			}
    			key = 38;
    			pos++;
    			chunk = packed.substring(pos, pos + chunkLength);
    			pass = 0;
    		}
    	}
    }
}
