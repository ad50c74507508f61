/*
 * Shows a modal dialog that fills a chosen trace-table column, row by row, with first + factor ×
 * second taken from two other chosen columns. A single shared instance is built lazily; open()
 * reloads the column lists and resets the flags, then blocks while the dialog is shown. The run
 * button asks for confirmation, writes every row and updates the progress bar through
 * setPercentDone. The cancel button closes the dialog and, if a run finished since opening, tells
 * the refraction manager to refresh its delay times.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.TraceTable.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionManager;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

public class ColumnCombineDialog extends JDialog implements ActionListener, ITraceTableScannerMonitor {
	/**
	 * Holds the button, label, title and layout-constraint texts, which the constructor and the
	 * handlers look up by index.
	 */
	private static final String[] strings;
	
	static {
		// decodes the obfuscated label texts, stored as length-prefixed chunks
		String[] decoded = new String[19];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char chunkLength = '\n';
		int pos = -1;
		int key = 82;
		boolean secondPart = false;
		while (dataLength > 0) {
			pos++;
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				switch (i % 7) {
					case 0:
						mask = 61;
						break;
					case 1:
						mask = 124;
						break;
					case 2:
						mask = 89;
						break;
					case 3:
						mask = 53;
						break;
					case 4:
						mask = 37;
						break;
					case 5:
						mask = 21;
						break;
					default:
						mask = 2;
						break;
				}
				chars[i] = (char) (chars[i] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			if ((pos += chunkLength) < dataLength) {
				chunkLength = data.charAt(pos);
				continue;
			}
			if (secondPart)
				break;
			data = "";
			dataLength = data.length();
			chunkLength = '!';
			pos = -1;
			key = 8;
			secondPart = true;
		}
		strings = decoded;
		instance = null;
	}
	
	protected JButton runButton,cancelButton;
	protected JTextField factorField,defaultField;
	protected ComboStringListWrapper 
	  firstColumnCombo,
	  secondColumnCombo,
	  targetColumnCombo
	;
	protected JProgressBar progressBar;
	protected JCheckBox skipNonPositiveBox;
	
	/**
	 * Set true only after a run finishes writing all rows and reset by open(), so a caller can
	 * read it once the modal dialog returns.
	 */
	public boolean accepted;
	
	protected static ColumnCombineDialog instance;
	/**
	 * Marks a finished run since the last open(); the cancel path uses it to decide whether delay
	 * times must be refreshed.
	 */
	protected boolean computed;
	
  
	/**
	 * Creates the dialog on the first call and returns that same object afterwards; returns null
	 * only if construction throws.
	 */
	public static ColumnCombineDialog getInstance() {
		try {
			if (instance == null)
				instance = new ColumnCombineDialog(  ) ;
			return instance;
		} catch (Exception e) { e.printStackTrace();  }
		return null;
		
	}
	
	protected ColumnCombineDialog() {
		super();
					
		this.runButton = new JButton(strings[16]);
		this.cancelButton = new JButton(strings[6]);
		this.factorField = new JTextField(strings[15]);
		this.defaultField = new JTextField("");
		this.firstColumnCombo = new ComboStringListWrapper();
		this.secondColumnCombo = new ComboStringListWrapper();
		this.targetColumnCombo = new ComboStringListWrapper();
		this.progressBar = new JProgressBar();
 		this.skipNonPositiveBox = new JCheckBox(strings[17]); 
 		this.accepted = false;  		
		this.computed = false;    	
		
		try { 
		  getContentPane().setLayout(new BorderLayout());

			LinearLayoutWidget linearWidget = new LinearLayoutWidget( 
					LinearLayoutWidget.Direction.Vertical,
					3, 
					null);

			GridLayoutWidget gridWidget = linearWidget.createGridLayoutWidget( 3, strings[3], 0);
			int hcPos = 0;
			gridWidget.addSimple(hcPos++ , new JLabel(strings[1]), firstColumnCombo);			
			gridWidget.addSimple(hcPos++ , new JLabel(strings[0]), secondColumnCombo);
			gridWidget.addSimple(hcPos++ , new JLabel(strings[13]), factorField);
			gridWidget.addSimple(hcPos++ , new JLabel(strings[9]), targetColumnCombo);
			gridWidget.addSimple(hcPos++ , new JLabel(strings[14]), defaultField);
		
			linearWidget.createLabel(strings[10], 2, 0);
			
			linearWidget.addComponent(this.skipNonPositiveBox, 0);			
			skipNonPositiveBox.setSelected(true);									
			
			// The bar counts in tenths of a percent, so 1000 steps cover 0 to 100 %.
			this.progressBar.setMaximum(1000);			
			linearWidget.addComponent(this.progressBar, 0);
						
			LinearLayoutWidget buttonLayout = new LinearLayoutWidget(
					LinearLayoutWidget.Direction.Horizontal,
		      3,
					null);
			buttonLayout.addComponent(this.runButton, 0);
			buttonLayout.addComponent(this.cancelButton, 0);
			this.runButton.addActionListener(this);
			this.cancelButton.addActionListener(this);

			buttonLayout.addStretch(10);
			
      getContentPane().add(linearWidget, strings[5]);
      getContentPane().add(buttonLayout, strings[18]);
					  					
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL); 
      // Closing the window hides it without running the cancel branch, so no delay-time refresh
      // happens on that path.
      setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);					
			pack();
			
			// Widens the packed size by 100 pixels and keeps its height.
			setSize(getSize().width+100, getSize().height );
			setTitle(strings[7]);
			
			this.setLocationRelativeTo(null);
		} 		
		catch (Exception e) {	ExceptionMonitor.add(e); }
				
	}
	
	
	/**
	 * Execute the action
	 * @param event     specifies the event description.
	 */
	@Override
	public void actionPerformed(ActionEvent event) {
		RefractionSession[] sa=RefractionSessions.getSessions();
		try {
			if ( event.getSource() == this.cancelButton) {
		    	// The refresh runs only if a run completed since open(), because otherwise no
		    	// column was changed.
		    	if (this.computed)
				    RefractionManager.getInstance().refreshDelayTime();
				this.computed = false; 
				dispose();
				return; 
			}

			// Both numbers are parsed for any source other than cancel, falling back to 0 and
			// limited to ±2e7. For example, factor 0.5 with f1 = 10 and f2 = 4 writes 12 into the
			// target column.
			double doubleFactor = Tools_Widget.extractDouble(factorField, 0. , -2.e7,  2.e7 );			
			float factor = (float) doubleFactor;
			double defaultDoubleValue = Tools_Widget.extractDouble(defaultField, 0.0, -2.e7, 2.e7) ;
			float defaultFloatValue = (float) defaultDoubleValue;			
			
			if ( event.getSource() != this.runButton)
				return; 
				
			boolean onlyPositiveValues =  skipNonPositiveBox.isSelected();
			
			ITraceTable dataTraces = RefractionSession.getInstance().getTraceData().traceTable();
			
			String firstColumnName  = firstColumnCombo.getSelectedString();
			String secondColumnName = secondColumnCombo.getSelectedString();
			String targetColumnName = targetColumnCombo.getSelectedString() ;
			
			int response = JOptionPane.showConfirmDialog(this , 
					strings[2] +  targetColumnName + "",
		      strings[4], 
		      JOptionPane.OK_CANCEL_OPTION,
		      JOptionPane.WARNING_MESSAGE, null);

			// OK_CANCEL_OPTION returns OK_OPTION, which has the same value as YES_OPTION, so only
			// OK goes on.
			if (response != JOptionPane.YES_OPTION)
				return;
			
		  setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		   			
 			// Columns are resolved by name once, before the loop, so each row uses plain index
 			// access.
 			int firstIndex = dataTraces.column_indexOfColumn(firstColumnName); 
 			int secondIndex = dataTraces.column_indexOfColumn(secondColumnName);
 			int targetIndex = dataTraces.column_indexOfColumn(targetColumnName);
  					  			 			
 			computation: {
 			for (long i=0; i< dataTraces.rowCount(); i++) {
					// Every row first gets the default value and is overwritten only when the
					// positivity test passes. With the box checked, f1 = 3 and f2 = 0 leaves the
					// default in place.
					float f1 =  dataTraces.getFloat(i,firstIndex);
					float f2 =  dataTraces.getFloat(i,secondIndex);
					float f = defaultFloatValue;
					if (sa==null)
						break computation;
					// rows with a non-positive (or undefined) value keep the default value
					if ( onlyPositiveValues == false ||
							 ( f1 > 0.f && f2 > 0.f) )
						f = f1 + factor * f2 ;
				  dataTraces.putFloat(i, targetIndex , f);
				  // The progress bar is updated every 100000 rows. For example, row 300000 of
				  // 1200000 reports 25 %, which the bar shows as value 250.
				  if (i%100000 == 0 ) 
						setPercentDone((100.*i) / dataTraces.rowCount() ) ;
				 
			}
					
 			// Reached only when the loop runs over all rows without leaving the labeled block
 			// early.
 			computed = true;  
 			accepted = true;
 			this.setCursor(Cursor.getDefaultCursor());
			progressBar.setValue(0) ;
 			}
			// Shown both after a full run and after an early break out of the labeled block.
			JOptionPane.showMessageDialog(null, strings[12] +  targetColumnName  
          ,
						strings[8], JOptionPane.ERROR_MESSAGE);
			
			return;
		}
		catch (Exception e) { ExceptionMonitor.add(e); }
	}
	

	/**
	 * Define the percent value for the progress bar
	 * @param percent
	 */
	@Override
	public void setPercentDone(double percent) {
		try {
			// Clamping to 0 to 99.99 keeps the scaled value at most 999, inside the bar's maximum
			// of 1000.
			percent = Math.max(percent , 0.) ;
			percent = Math.min(percent , 99.99 ); 
			progressBar.setValue( (int) (10. * percent) );
			// The loop runs inside the button handler on the Swing event thread, so the bar is
			// repainted at once over a 500 × 30 pixel area.
			progressBar.paintImmediately(0, 0, 500, 30);
  	} catch (Exception e) {  ExceptionMonitor.add(e); }
	}

	
	public void setMessage(String message) {
	}

	
	/**
	 * Refresh the list of available columns 
	 */
	 protected void refreshColumns() {
		try {
			ITraceTable dataTraces = RefractionSession.getInstance().getTraceData().traceTable();
			// All three combo boxes receive the same list object, so they offer the same choices.
			ArrayList<String> a = dataTraces.columns(strings[11]);
			this.firstColumnCombo.setStringArray(a);
			this.secondColumnCombo.setStringArray(a);
			this.targetColumnCombo.setStringArray(a);
			
		} catch (Exception e) { ExceptionMonitor.add(e); }
	 }
	 
	 
	 /**
	  * Open the dialog window after refreshing its column lists.
	  * @param mode      not used.
	  */
	 public void open(String mode) {
			try {
				// Clears the flags from any earlier run, so a cancel right after opening skips the
				// delay-time refresh.
				this.computed = false;
				this.accepted = false;			 
        // tells the currently opened column names to the combo box
				this.refreshColumns();
				this.progressBar.setValue(0);
				// Because the dialog is application-modal, this call returns only after the dialog
				// is disposed or hidden.
				this.setVisible(true);
  			this.requestFocus();
			} catch (Exception e) { ExceptionMonitor.add(e); }	 
	 }
	
}
