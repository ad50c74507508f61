/*
 * Builds a vertical wizard page of Swing controls for echo import options, and copies the control
 * values into an EchoImportSettings object when the page is left. The constructor stacks a main
 * group, holding a master check, numeric fields and a grid of entry rows, above a velocity group
 * and a depth group. Every group checkbox routes its action through actionPerformed and
 * handleGenericObjectListener to updateEnabledState. That method recomputes which controls are
 * enabled and refills each row combo box from the settings' data file through populateNameCombo.
 * onShow runs the same refresh, and onLeave writes every field back into the shared settings
 * object.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardEchos;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyImportSettings.Layout;
import com.BrasaLin.Windows.Wizard.WizardPage;

public class EchoImportPanel extends LinearLayoutWidget implements 
									       	   WizardPage,
									   	ActionListener,
									   	GenericObjectListener.Listener
{

		
/*******************************************
 * STRINGS
 *******************************************/
private static final String strings[];
//Decodes the string table: two blocks of length-prefixed chunks, each with its own key
static {
	// Fills a 34-slot table. Each character of a chunk is XORed with key XOR a mask chosen by the
	// character's position modulo 7, so the eighth character reuses the first character's mask.
	String[] decoded = new String[34];
	int counter1 = 0;
	String data = "";
	int strLen = data.length();
	int chunkLength = 27;
	int key = 36;
	boolean lastBlock = false;
	int idx = -1;
	// idx starts at -1 and is incremented at the top of the loop, so after each length character
	// it points at the first character of the next chunk; for example, a first chunk at 0..26
	// leaves idx at 27, which is read as the next length.
	while (strLen > 0) {
		idx++;
		char[] chars = data.substring(idx, idx + chunkLength).toCharArray();
		for (int x = 0; x < chars.length; x++) {
			int mask;
			switch (x % 7) {
				case 0:
					mask = 6;
					break;
				case 1:
					mask = 67;
					break;
				case 2:
					mask = 105;
					break;
				case 3:
					mask = 110;
					break;
				case 4:
					mask = 92;
					break;
				case 5:
					mask = 81;
					break;
				default:
					mask = 125;
					break;
			}
			chars[x] = (char) (chars[x] ^ (key ^ mask));
		}
		decoded[counter1++] = new String(chars).intern();
		idx += chunkLength;
		if (idx < strLen) {
			chunkLength = data.charAt(idx);
			continue;
		}
		// lastBlock lets the loop switch blocks only once, so at most two blocks are read into the
		// table.
		if (lastBlock) {
			break;
		}
		data = "";
		strLen = data.length();
		chunkLength = 11;
		key = 24;
		idx = -1;
		lastBlock = true;
	}
	strings = decoded;
}

public EchoImportPanel(EchoImportSettings settings) {
	
	super(Direction.Vertical,3,null);
	try {

	
		// The settings reference is stored before anything else because updateEnabledState,
		// populateNameCombo and onLeave all read it later.
		this.settings = settings;
		
		// buildMainPanel must run before any refresh, because it allocates the row arrays that
		// updateEnabledState and onLeave walk.
		addComponent(buildMainPanel(),0);
		
		addComponent(buildVelocityPanel(),0);
		
		addComponent(buildDepthPanel(),0);
		
		addStretch(10);
		
		
	}
	catch(Exception e) {

			
			// A failure is recorded and the page keeps whatever components were added up to that
			// point.
			ExceptionMonitor.add(e);
			
	}

	
}

@Override
public void onLeave() {
	
	try {


		//Build row entries
		try {
			// Entries are cleared first, so an unchecked master check leaves an empty list rather
			// than stale rows from an earlier visit.
			settings.entries.clear();
			if (masterCheck.isSelected()== true) {
				for (int iRow=0;iRow<rowCount;iRow++) {
					// Only rows whose own checkbox is ticked become entries, and each carries its
					// combo selection text and two integers.
					if (rowCheckBoxes[iRow].isSelected()) {
  
						Layout entry = new Layout();
						entry.note = rowCombos[iRow].getSelectedItem().toString();
						entry.traceCount = Tools_Widget.extractInteger(rowStartFields[iRow],
												1,
												-999999999,
												999999999);
						entry.sampleCount = Tools_Widget.extractInteger(rowEndFields[iRow],
									    1,
									    -999999999,
									    999999999);
						settings.entries.add(entry);
					
					
					}

				}
		
		
			}
		}
		catch(Exception e) {
			
			// Row errors are caught here so the remaining settings below are still written;
			// entries added before the failure stay in the list.
			e.printStackTrace();
			
		}
		

		//Size
		settings.strict = sizeCheck.isSelected();
		settings.fold = Tools_Widget.extractInteger(sizeField,
							2,
							2,
							50);		
		settings.visible = masterCheck.isSelected();
		settings.maxOffset = (float)Tools_Widget.extractDouble(frequencyField,
										   2000.0f,
										   	200.0f,
										   	10000.0f);
		settings.spacing = (float)Tools_Widget.extractDouble(ratioField,
									     	4.0f,
									     	2.0f,
									     	8.0f);
		
		
		//Offset limits
		settings.smooth = limitCheck.isSelected();
		settings.minValue = (float)Tools_Widget.extractDouble(minOffsetField,
										0.0f,
										0.0f,
										50000.0f);

		settings.maxValue = (float)Tools_Widget.extractDouble(maxOffsetField,
										20000.0f,
										0.0f,
										510000.0f);
		

		//Build Velocity Cat
		settings.reverse= velocityCheck.isSelected();
		// The step field value is halved before it is stored, so a reading of 200 becomes a
		// minOffset of 100.
		settings.minOffset = 0.5f*(float)Tools_Widget.extractDouble(velocityStepField,
										200.0f,
										40.0f,
										1000.0f);
		settings.maxTime = (float)Tools_Widget.extractDouble(velocityField,
										5000.0f,
										800.0f,
										10000.0f);
		
		
		//Build Depth Cat
		settings.sorted = depthCheck.isSelected();
		settings.stepX = (float)Tools_Widget.extractDouble(depthField,
									100.0f,
									40.0f,
									1000.0f);
		
		settings.stepY = (float)Tools_Widget.extractDouble(spacingField,
									    10.0f,
									    1.0f,
									    99.0f);
		
		
	}
	catch(Exception e) {

		
		ExceptionMonitor.add(e);
		
	}
	

}

/**
 * Builds the depth group. Its checkbox and both fields start disabled until updateEnabledState
 * enables the checkbox while the master check is selected.
 */
protected JComponent buildDepthPanel() {
	
	try {

	
		JLabel depthLabel = new JLabel(strings[25]);
		depthLabel.setForeground(Color.red);
		
		LinearLayoutWidget depthPanel = LinearLayoutWidget.vert(3, strings[29]);
		depthPanel.addComponent(depthLabel,0);
		depthPanel.addComponent(depthCheck,0);
		depthPanel.addHorzPair(new JLabel(strings[14]), 0,
					 depthField, 	10);		
		depthPanel.addHorzPair(new JLabel(strings[9]), 0,
					     spacingField, 		10);
				
		
		//State transitions
		depthField.setEnabled(false);
		spacingField.setEnabled(false);

		// Registering this panel means a click on the depth checkbox reruns updateEnabledState,
		// which toggles the two depth fields.
		depthCheck.addActionListener(this);
		depthCheck.setEnabled(false);
		
		return depthPanel;
		
	}
	catch(Exception e) {

		
		ExceptionMonitor.add(e);
		
		return null;
		
	}
	
}


/**
 * Builds the velocity group. Its checkbox only becomes usable when updateEnabledState finds both
 * the matching description and a selected master check.
 */
protected JComponent buildVelocityPanel() {
	
	try {
		
	
		
		JLabel warnLabel = new JLabel(strings[26]);
		warnLabel.setForeground(Color.red);
		
	       LinearLayoutWidget velocityPanel = LinearLayoutWidget.vert( 
		 	    3,
		 	    			strings[13]);
	    
	       	velocityPanel.addComponent(warnLabel,0);
	       	
	       	
	               velocityPanel.addComponent(
	               		    			new JLabel( 
					            		    		strings[2]),		0);
	               
		       	velocityPanel.addComponent(velocityCheck,0);
		        velocityPanel.addHorzPair( 	new JLabel(
		        					    	strings[0]),              0, 
		        					    	velocityField, 	10);	
		       		       	
		        
		        velocityPanel.addHorzPair(new JLabel( 
		        				    strings[33]), 0, 
		        			    velocityStepField, 		10);	
		        
		        
		        //State Transitions
		        velocityField.setEnabled(false);
		        velocityStepField.setEnabled(false);
		        
		        velocityCheck.addActionListener(this);
		        velocityCheck.setEnabled(false);
		        
		        return velocityPanel;
	        
	}
	catch(Exception e) {

		
		ExceptionMonitor.add(e);
		
		return null;
		
	}

       
}

/**
 * Lays out the main group as a seven-row grid of label and control pairs, followed by a second
 * grid with one header row and rowCount entry rows.
 */
protected JComponent buildMainPanel() {
	

	try {
	
	
	    LinearLayoutWidget main = LinearLayoutWidget.vert( 
			     	   3, 
			     		strings[4]);
	
	
	    	main.addComponent( 
	    		new JLabel( 
		   			    strings[10]), 
		   	   	    			0); 
	    	main.addComponent(masterCheck,0);
	    	
	    
	    	GridLayoutWidget gridLayout = main.createGridLayoutWidget(	0,
	    							  		0);
	    	
	    	int iRow = 0;
	    	gridLayout.addSimple( 	iRow++, 
	    			    	new JLabel( 
	    			    			strings[5]), 
	    			    	frequencyField);
	    	
	    	


	    	gridLayout.addSimple( 	iRow++, 
	    			    	new JLabel( 
	    			    			strings[15]), 
	    			    		ratioField);
	    	
	
	    	gridLayout.addSimple( 	iRow++, 
	    			    	new JLabel(
	    			    			" "), 
	    			    		limitCheck);
	    	

	    	gridLayout.addSimple( 	iRow++, 
	    				    	new JLabel(
	    				    			strings[24]), 
	    			    		minOffsetField);
	    	
		
	    	gridLayout.addSimple( 	iRow++, 
					new JLabel(
					    		strings[30]), 
		    			    		maxOffsetField);
		

	    	gridLayout.addSimple( 	iRow++, 
	    				    	new JLabel(
	    				    			" "), 
	    			    		sizeCheck);
	    	

	    	gridLayout.addSimple( 	iRow++, 
	    				    	new JLabel(
	    				    			strings[16]), 
	    			    		sizeField);

	    	
	    	//State transitions
	    	sizeField.setEnabled(sizeCheck.isSelected());
	    	
	    	frequencyField.setEnabled(false);
	    	ratioField.setEnabled(false);
	    	
	    	minOffsetField.setEnabled(false);
	    	maxOffsetField.setEnabled(false);
	    	
	    	sizeCheck.addActionListener(this);
	    	
	    	masterCheck.addActionListener(this);
	    	
	    	limitCheck.addActionListener(this);

	    	
//Row controls
		
		rowCheckBoxes = new JCheckBox[rowCount];
		rowCombos = new JComboBox[rowCount];
		rowStartFields = new JTextField[rowCount];
		rowEndFields = new JTextField[rowCount];
		
		headerGrid = main.createGridLayoutWidget(	0,
							strings[11],   	0);
	
	     
	    
		iRow = 0;
		headerGrid.addSimple( 	iRow++,	
					new JLabel(""),
					new JLabel( 
						strings[27]), 
					new JLabel( 
						strings[12]),
					new JLabel(
						strings[19]),
					1,
					2,2,2);
			    
		
//Instantiate, save to members and add controls below the header row
		
		for(int iEntry = 0;
		   		   iEntry<rowCount;
		   		   iEntry++) {
	
		rowCheckBoxes[iEntry] = new JCheckBox(
					    	strings[32]);
	
		rowCombos[iEntry] = new JComboBox();
		rowStartFields[iEntry] = new JTextField("");
		rowEndFields[iEntry] = new JTextField("");

		// Entry rows are placed at grid rows 1 through rowCount, below the header in row 0.
		headerGrid.addSimple( 	iRow++,
					    rowCheckBoxes[iEntry],
					    rowCombos[iEntry],
					    rowStartFields[iEntry],
					    rowEndFields[iEntry],
					    0,
					    2,2,2);


		}
		
//Rows follow the master check
		
	
		for(iRow = 0;
		   		   iRow<rowCount;
		   		   iRow++) {
		
		rowCheckBoxes[iRow].setEnabled(masterCheck.isSelected());
		rowCombos[iRow].setEnabled(masterCheck.isSelected());
		rowStartFields[iRow].setEnabled(masterCheck.isSelected());
		rowEndFields[iRow].setEnabled(masterCheck.isSelected());
	
		}
		
	        return main;
	      
	}
	catch(Exception e) {

		
		ExceptionMonitor.add(e);
		
		return null;
		
	}

   }

@Override

public void handleGenericObjectListener(Object arg0, Object arg1) {
	
	try {
			

		updateEnabledState();	
	
	}
	catch(Exception e) {

		
		ExceptionMonitor.add(e);
		
	}

}
/**
 * Recomputes every enabled state from the current checkbox values and then repopulates all row
 * combos. It runs on show and after every group checkbox click.
 */
protected void updateEnabledState() {

	try {

	
		
		// The description comparison ignores case and decides whether the velocity group can be
		// used at all.
		boolean walkIsDesired = settings.description.equalsIgnoreCase(strings[6]);
		boolean visibility = masterCheck.isSelected();
	
	//Rows follow the master check
		for(int iRow = 0;
		   			   iRow<rowCount;
		   			   iRow++) {
		
			rowCheckBoxes[iRow].setEnabled( masterCheck
								    .isSelected());
				
			rowCombos[iRow].setEnabled( masterCheck
								.isSelected());
					
			rowStartFields[iRow].setEnabled( masterCheck
								     .isSelected());
							
			rowEndFields[iRow].setEnabled( masterCheck
									 .isSelected());

			}
	
	//Fields of the main group
		frequencyField.setEnabled( masterCheck
						   .isSelected());
		
	        ratioField.setEnabled( masterCheck
					       .isSelected());	
	        
	        sizeField.setEnabled( sizeCheck
					  .isSelected());		
	    
	//Offset limits need both checks
		minOffsetField.setEnabled( limitCheck.isSelected()
					           &&  masterCheck.isSelected());	
		
	        maxOffsetField.setEnabled( limitCheck.isSelected()
					           &&  masterCheck.isSelected());			
	        
	//Velocity check
		if(!(walkIsDesired && visibility)) {
		
			// Clearing the velocity selection before the velocity fields are evaluated below keeps
			// those fields disabled whenever the check itself is unavailable.
			velocityCheck.setSelected(false);
			velocityCheck.setEnabled(false);
			
		}
	
		else velocityCheck.setEnabled(true);
	           
	//Velocity complements and step
		velocityField.setEnabled( walkIsDesired
					  &&  velocityCheck.isSelected());
		
		// Because velocityCheck was deselected above when the master check is off, these fields in
		// effect also require the master check.
		velocityStepField.setEnabled( walkIsDesired
						&&  velocityCheck.isSelected());
		
	        
	//Depth category follows the master check
		depthCheck.setEnabled(visibility);
		
		// Deselecting here, before the depth fields are evaluated, disables the depth fields in
		// the same pass when the master check is cleared.
		if(!visibility)  depthCheck.setSelected(false);
		
	//Depth elements
		spacingField.setEnabled(depthCheck.isSelected());
		
		depthField.setEnabled(depthCheck.isSelected());
		
			
		
	//Refresh row name lists
		ArrayList<float[]> skips = new ArrayList<float[]>();	
			for(int iCheck = 0;
					iCheck<skips.size();
					iCheck++) {
					
				float[] pair = skips.get(iCheck);
					
			}
			
		for(int iRow = 0;
		    		   iRow<rowCount;
		    		   iRow++) 	
		
		populateNameCombo(rowCombos[iRow]);
			  	 
			
	}
	catch(Exception e) {

		
		ExceptionMonitor.add(e);
		
	}

}

/**
 * Rebuilds one combo box from the data file's header names, sorted, with one name left out, and
 * then tries to keep the previous choice.
 */
void populateNameCombo(JComboBox ComboBox) {
	
	try {
		
		//Remember selection
		Object prevObject = ComboBox.getSelectedItem();
		
		//Initialize
		ComboBox.removeAllItems();
		
		// With no data file the combo stays empty, and nothing is opened or closed.
		if(settings.dataFile != null) {
			
			settings.dataFile.openPecosRAF();
			
	//count names
		int offsetCount = settings.dataFile
					  .getHeaderTable()
					  .getCount();
	//internal sortable list
		ArrayList<String> offsets = new ArrayList<String>();
		
		for(int iEntry = 0;
		     		   iEntry<offsetCount;
		     		   iEntry++) {
			
			String offsetLabel = settings.dataFile
							 .getHeaderTable()
							 .getName(iEntry);	
			
			offsets.add(offsetLabel);

			
		}
			
		
	//sort
		Collections.sort(offsets);
		offsetCount = offsets.size();
		
	//skip the excluded name
		int suppressIndex = -1;
		for(int iEntry = 0;
		    		   iEntry<offsetCount;
		    		   iEntry++) {
			
			String offsetLabel = offsets.get(iEntry);
			
	 	// The exclusion compares case-insensitively against a table entry, so any casing of that
	 	// name is dropped.
	 	boolean isSuppression = offsetLabel.equalsIgnoreCase(	strings[21]);
			
	 	if(!isSuppression)  
			
	 		ComboBox.addItem(offsetLabel);

			
		}


	//restore selection (Object retained from entry) 
			if(prevObject != null) {
				
				int end = ComboBox.getItemCount();
				for(int iRow = 0;
			       	   iRow<end;
			       	   iRow++) {
					
	//find common item
					String testString = ComboBox.getItemAt(iRow)
				                .toString();
			
		// The previous item is matched by string equality; if several items match, the last one
		// wins.
		boolean equals = testString.equals(prevObject);
			                
		if(equals)   suppressIndex = iRow;
					
			                
				}
					
			}

					
	//reselect: 1) chosen, 2)first, none
		int itemCount = ComboBox.getItemCount();
			if(itemCount>0) {
			
				// If the previous choice survives it is reselected; otherwise the first item is
				// chosen. With a previous value of c and items a, b, c, index 2 is selected, while
				// a missing c selects index 0, which is a.
				if(suppressIndex>=0)
	
					ComboBox.setSelectedIndex(suppressIndex);
			
	
				else ComboBox.setSelectedIndex(0);
			
			}
				
		settings.dataFile.closePecosRAF();
		
			
		}
			
			

	}
	catch(Exception e) {
	
		ExceptionMonitor.add(e);
			
	}
				
}


@Override
public void actionPerformed(ActionEvent e) {
	
	try {
		
	
		// Every checkbox action funnels into the same refresh used by the generic listener.
		handleGenericObjectListener(null, null);
			
			
	}
	catch(Exception ex) {
	
		ExceptionMonitor.add(ex);
			
	}
		
}

@Override
public void reset() {
	
}

@Override
public GenericObjectListener getObjectListener() {
	
	return null;
	
}

@Override
public boolean canAdvance() {
	
	// The page never blocks the wizard from moving on, so values are validated only as onLeave
	// reads them.
	return true;
	
}

@Override
public void onShow() {
	
	try {
		
		// Refreshing on show fills the combos from whatever data file the settings hold at that
		// moment.
		updateEnabledState();
		
	}
	catch(Exception e) {
	
		ExceptionMonitor.add(e);
			
	}
	
}

/*******************************************
 * MEMBERS
 *******************************************/


//Settings edited by this page
protected EchoImportSettings		settings;

//Controls
protected JCheckBox masterCheck = new JCheckBox(strings[20]); 		

/**
 * Default texts for fields come from the string table, and fields without a table entry start
 * empty.
 */
protected JTextField frequencyField = new JTextField(strings[28]);		
protected JTextField ratioField = new JTextField("");		

/**
 * limitCheck gates the two offset fields, together with the master check.
 */
protected JCheckBox limitCheck = new JCheckBox(strings[7]); 		
protected JTextField minOffsetField = new JTextField("");    
protected JTextField maxOffsetField = new JTextField(strings[22]); 

	
/**
 * sizeCheck alone decides whether sizeField is editable, independent of the master check.
 */
protected JCheckBox sizeCheck = new JCheckBox(strings[8]); 	
protected JTextField sizeField = new JTextField(""); 		
	


/**
 * velocityCheck and its two fields are controlled in updateEnabledState by the description match
 * and the master check.
 */
protected JCheckBox velocityCheck = new JCheckBox(strings[3]); 
		
protected JTextField  velocityField = new JTextField(strings[18]);	    
protected JTextField  velocityStepField = new JTextField(strings[1]); 	

    	    	
/**
 * depthCheck is enabled only while the master check is selected and is cleared whenever the master
 * check is not selected.
 */
protected JCheckBox  depthCheck = new JCheckBox(strings[23]); 	
protected JTextField depthField = new JTextField(strings[31]);	
protected JTextField spacingField = new JTextField(strings[17]);		


/**
 * These four arrays are parallel, holding one element per entry row at the same index, and are
 * allocated in buildMainPanel.
 */
protected JCheckBox[] rowCheckBoxes ;

protected JComboBox[] rowCombos;
protected JTextField[] rowStartFields;
protected JTextField[] rowEndFields;

/**
 * headerGrid holds the header row and the entry rows.
 */
protected GridLayoutWidget headerGrid;

//Number of rows
protected int rowCount = 3;

}
