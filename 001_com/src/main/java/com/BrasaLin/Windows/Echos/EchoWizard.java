/*
 * Runs a multi-step import wizard for echo data and then imports the chosen shot and rec queues
 * into their tables. One EchoSettings object is built in setup and handed to every page. run later
 * reads it to pick the line tables, the survey and the labels. setup must have built the steps
 * before run shows the dialog. The result and error messages come from a static string table
 * filled once when the class loads.
 */
package com.BrasaLin.Windows.Echos;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Echos.ApplicationRegistry;
import com.BrasaLin.Echos.EchoImportResult;
import com.BrasaLin.Echos.EchoQueue;
import com.BrasaLin.Echos.EchosLoader;
import com.BrasaLin.Windows.Wizard.WizardDialog;
import com.BrasaLin.Windows.Wizard.WizardDialog.WizardStep;

import java.util.ArrayList;

import javax.swing.JOptionPane;

/**
 * Shot and rec imports run in that order, and the rec import is attempted only when the shot
 * import did not throw.
 */
public class EchoWizard
{
    WizardDialog wizard;
    EchoTablePanel shotPanel;
    EchoTablePanel recPanel;
    EchoInfoPage infoPage;
    EchoDetailPage detailPage;
    SelectionComboWidget gatherPage;
    
    /**
     * Pages in the order they are given to WizardDialog; setup leaves it null or partly filled if
     * building a page fails.
     */
    ArrayList<WizardStep> steps;
    
    /**
     * Shared by all pages; run reads path, tag, label, count and survey from it.
     */
    EchoSettings options;

    DataSource tables;

    String label;

    /**
     * This form adds the gather page in front, stores an empty path, and passes tag, name and flag
     * on as tag, label and count.
     */
    public EchoWizard(String label, String tag, String name, int flag, DataSource tables)
    {
        try
        {
            this.label = label;
            setup(true, "", tag, name, flag, tables);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
    
    /**
     * This form skips the gather page; buttonLabel becomes options.path, which run uses to find
     * the line index for both tables.
     */
    public EchoWizard(String label, String buttonLabel, String path, String basePath, int num, DataSource tables)
    {
        try
        {
            this.label = label;
            setup(false, buttonLabel, path, basePath, num, tables);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
    
    /**
     * Any failure is only reported to ExceptionMonitor, so a caller gets an object whose steps may
     * be incomplete.
     */
    void setup(boolean gatherEchos, String buttonLabel, String path, String basePath, int num, DataSource tables)
    {
        try
        {
            try
            {
                this.tables = tables;
                
                options = new EchoSettings();
                // The parameter names do not match the fields they fill; the assignments here
                // decide what run later reads.
                options.path = buttonLabel;
                options.tag = path;
                options.label = basePath;
                options.count = num;
                options.primaryQueue = EchoQueue.getPrimaryQueue();
                options.secondaryQueue = EchoQueue.getSecondaryQueue();
                
                infoPage = new EchoInfoPage(options);
                detailPage = new EchoDetailPage(options);
                shotPanel = new EchoTablePanel(false, strings[20], strings[3], options, tables, false);
                recPanel = new EchoTablePanel(false, strings[27], strings[10], options, tables, false);
                gatherPage = new SelectionComboWidget(options, tables);
                
                steps = new ArrayList<>();
            
                if (gatherEchos)
                    steps.add(new WizardStep(gatherPage, strings[6], strings[17]));
            }
            catch (Exception e)
            {
                // handleException returns its argument unchanged, so this rethrows into the outer
                // catch and skips the fixed steps below.
                throw handleException(e);
            }
            steps.add(new WizardStep(infoPage, strings[22], strings[16]));
            steps.add(new WizardStep(detailPage, strings[0], strings[8]));
            steps.add(new WizardStep(shotPanel, strings[19], strings[18]));
            steps.add(new WizardStep(recPanel, strings[23], strings[5]));
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    
    /**
     * Returns false if the dialog was not finished, survey is null, or an unexpected exception
     * occurs. Once both imports have been attempted it returns true even when one of them failed,
     * after showing that failure.
     */
    public boolean run()
    {   
        // Read before the dialog; when non-null, the success and shot-failure branches return at
        // once rather than falling through.
        String[] runArgs = EchoSettings.getArgs();
        
        try
        {
            wizard = new WizardDialog(steps, strings[11], 800, 700);
            
            wizard.showDialog();
            
            if ( !wizard.finished ) return false;
            
            EchoImportResult rtnShot = null;
            
            EchoImportResult rtnRec = null;
            
            boolean shotException = false;
            
            boolean recException = false;
            
            Exception shotE = null;
            
            Exception recE = null;
            
            EchoQueue shotTemp = shotPanel.getQueue();
            
            EchoQueue recTemp = recPanel.getQueue();
            
            Table_Abstract shotTable = tables.getShotTable();
        
            Table_Abstract recTable = tables.getRecTable();
                
            // One index from options.path selects both the shot and the rec line tables.
            int shotTabNum = tables.findLineIndex(options.path);
            
            Table_Abstract shotTabT = tables.getShotTable(shotTabNum);
            
            Table_Abstract recTabT = tables.getRecTable(shotTabNum);
            
            try
            {
                // Caught and rethrown at once, so a null survey ends in the outer catch and run
                // returns false with nothing imported.
                if ( options.survey == null ) throw new Exception(strings[26]);
            }
            catch (Exception e) { throw handleException(e); }
            
            String lineText = EchosLoader.findLineText(options.count, options.survey);

            try { rtnShot = ApplicationRegistry.importTables(shotTable, shotTabT, shotTemp, options.tag, lineText, options.label); } catch (Exception e) { shotException = true; shotE = e; ExceptionMonitor.add(e); }
            
            // If the shot import threw, rtnRec stays null and recException stays false.
            try { if ( !shotException ) rtnRec = ApplicationRegistry.importTables(recTable, recTabT, recTemp, options.tag, lineText, options.label); } catch (Exception e) { recException = true; recE = e; ExceptionMonitor.add(e); }
            
            try
            {
                // Both results are non-null only on this branch, so dereferencing rtnShot and
                // rtnRec here is reached only after two successful imports.
                if ( !shotException && !recException )
                {
                    StringBuilder result = new StringBuilder();
                    
                    result.append(strings[4]);
                    
                    result.append(strings[2] + Integer.toString(rtnShot.totalCount) + "\n");
                    
                    result.append(strings[21] + label + strings[25] + Integer.toString(rtnShot.labelCount) + "\n");
                    
                    result.append(strings[14] + Integer.toString(rtnShot.matchedCount) + "\n");
                    
                    result.append(strings[24] + Integer.toString(rtnShot.skippedCount) + "\n");
                    
                    result.append(strings[7] + Integer.toString(rtnRec.totalCount) + "\n");
                    
                    result.append(strings[13] + label + strings[28] + Integer.toString(rtnRec.labelCount) + "\n");
                    
                    result.append(strings[15] + Integer.toString(rtnRec.matchedCount) + "\n");
                    
                    result.append(strings[12] + Integer.toString(rtnRec.skippedCount) + "\n");

                    JOptionPane.showMessageDialog(null, result.toString());
                    
                    if ( runArgs != null ) return true;
                }
            }
            catch (Exception e) { throw handleException(e); }
            
            try
            {
                // Example: the shot import throws, its message is shown, the rec import was never
                // tried, and with null runArgs the check below still returns true.
                if ( shotException )
                {
                    StringBuilder result = new StringBuilder();

                    result.append(strings[1]);
                    
                    result.append(shotE.getMessage());
                    
                    JOptionPane.showMessageDialog(null, result.toString());
                    
                    if ( runArgs != null ) return true;
                }
            }
            catch (Exception e) { throw handleException(e); }
            
            try
            {
                // Reached without a rec error both after success and after a shot failure, so in
                // both cases the call returns true here.
                if ( !recException ) return true;
            }
            catch (Exception e) { throw handleException(e); }
            
            // Only a rec failure gets this far, and recE is set in that case.
            StringBuilder result = new StringBuilder();
            
            result.append(strings[9]);
            
            result.append(recE.getMessage());
            
            JOptionPane.showMessageDialog(null, result.toString());
        
            return true;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            
            return false;
        }
    }

    /**
     * Returns the exception unchanged; throwing its result passes the exception to the enclosing
     * catch.
     */
    private static Exception handleException(Exception e)
    {
        return e;
    }

    /**
     * Holds 29 entries indexed directly by the methods above; it is assigned once, when the class
     * loads.
     */
    private static final String[] strings;
    
    // decodes the string table
    static
    {
    	// Each pass reads one segment of part starting just after pos, with offset as its length.
    	// The next character after the segment gives the length of the following segment.
    	String[] table = new String[29];
    	
    	int index = 0;
    	
    	String part = "";
    	
    	int partLength = part.length();
    	
    	int modulus = 7;
    	
    	int pos = -1;
    	
    	int offset = 10;
    	
    	int cont = -1;
    	
    	int key = 28;
    	
    	mainloop:
    	while (partLength > 0)
    	{
    	    pos++;
    	    
    	    // The substring throws if a stored length runs past the end of part.
    	    char[] values = getValues(part.substring(pos, pos + offset));
    	    
    	    for (int i = 0; i < values.length; i++)
    	    {
    	        // Each character is XORed with key ^ getMask(i % 7), so position 8 of a segment
    	        // uses the same mask slot as position 1.
    	        values[i] = (char)(values[i] ^ (key ^ getMask(i % modulus)));
    	    }
	        
	        table[index++] = new String(values).intern();
	        
	        pos += offset;
	        
	        // cont -1 marks the first part: when it runs out, the loop moves to the second part
	        // with new length, key and mode. cont 0 marks the second part: when it runs out, the
	        // loop stops.
	        switch (cont)
	        {
	            case 0:
	                
        	        if ( pos < partLength )
        	        {
        	            offset = part.charAt(pos);
        	        }
        	        else break mainloop;
        	        
        	        break;
	                
    	        default:
    	            
    	            if ( pos < partLength )
    	            {
    	                offset = part.charAt(pos);
    	            }
    	            else
    	            {
    	                part = "";
    	                
    	                partLength = part.length();
    	                
    	                offset = 18;
    	                
    	                pos = -1;
    	                
    	                cont = 0;
    	                
    	                key = 98;
    	            }
    	            
    	            break;
	        }
    	}
    	
    	// Entries that no segment reached stay null.
    	strings = table;
    }

    /**
     * Called only with slots 0 to 6 (i % 7); slot 6 and anything else fall through to the default.
     */
    private static int getMask(int slot)
    {
    	switch (slot)
    	{
    	    case 0:
    	        return 23;
    	    case 1:
    	        return 63;
    	    case 2:
    	        return 105;
    	    case 3:
    	        return 53;
    	    case 4:
    	        return 45;
    	    case 5:
    	        return 36;
    	    default:
    	        return 51;
    	}
    }

    /**
     * Copies the characters of input into a new array of the same length, so the loop in the
     * static block can change them in place.
     */
    private static char[] getValues(String input)
    {
    	char[] values = new char[input.length()];
    	
    	for (int i = 0; i < values.length; i++)
    	{
    	    values[i] = input.charAt(i);
    	}
    	
    	return values;
    }
}
