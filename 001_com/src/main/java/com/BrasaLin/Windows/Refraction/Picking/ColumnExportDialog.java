package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.TraceTable.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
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

public class ColumnExportDialog extends JDialog implements ActionListener {
	private static final String[] strings;
	
	static {
		// decodes the obfuscated label texts, stored as length-prefixed chunks
		String[] decoded = new String[7];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char chunkLength = '\u0005';
		int pos = -1;
		int key = 113;
		boolean secondPart = false;
		while (dataLength > 0) {
			pos++;
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				switch (i % 7) {
					case 0:
						mask = 4;
						break;
					case 1:
						mask = 112;
						break;
					case 2:
						mask = 112;
						break;
					case 3:
						mask = 126;
						break;
					case 4:
						mask = 90;
						break;
					case 5:
						mask = 30;
						break;
					default:
						mask = 19;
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
			chunkLength = '\u0006';
			pos = -1;
			key = 117;
			secondPart = true;
		}
		strings = decoded;
	}
	
	protected JButton exportButton;
	protected JButton cancelButton;
	protected ComboStringListWrapper columnCombo;
    
  public boolean exported;
	
  public ColumnExportDialog( ) {
  	super();
	
		this.exportButton = new JButton(strings[2]);
		this.cancelButton = new JButton(strings[6]);
		this.columnCombo = new ComboStringListWrapper();
		this.exported = false;

		try {			
		  // create the main layoutWidget
			getContentPane().setLayout(new BorderLayout());

	  	// make the vertical layoutWidget
		  LinearLayoutWidget linearLayoutWidget = new LinearLayoutWidget( 
					LinearLayoutWidget.Direction.Vertical, 
					3,
					null);
  	
			GridLayoutWidget 
			  curveParams = 
			   linearLayoutWidget.createGridLayoutWidget( 
							3, 
							0) ;
			
			int hcPos=0;
			
			// column to be exported
			curveParams.addSimple(hcPos++, 
					new JLabel( strings[4]  ),  
					this.columnCombo);
			columnCombo.setPreferredSelected( strings[1] );
			
			linearLayoutWidget.addStretch(10);
			LinearLayoutWidget buttonLayout = new LinearLayoutWidget(
					LinearLayoutWidget.Direction.Horizontal, 
					3,
					null);
      buttonLayout.addComponent(this.exportButton, 0);
      buttonLayout.addComponent(this.cancelButton, 0);
			
			this.exportButton.addActionListener(this);
			this.cancelButton.addActionListener(this);

			buttonLayout.addStretch(10);
			
      this.getContentPane().add(linearLayoutWidget, strings[5]);
      this.getContentPane().add(buttonLayout, strings[0]);
			
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL); 
      setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			pack();
			
			setSize(getSize().width+ 100  , getSize().height );
			this.setTitle(strings[3]) ;
			this.setLocationRelativeTo(null);
			
		} catch (Exception e) { ExceptionMonitor.add(e); }
	}
	
	// opens the dialog
	public void open() {
		try {
			this.exported = false;
				
			ITraceTable dataTraces = RefractionSession.getInstance().getTraceData().traceTable() ;  							
			ArrayList<String> a = dataTraces.columns() ; 
			
			this.columnCombo.setStringArray(a);
			this.setVisible(true);
  			this.requestFocus();
			} catch (Exception e) { ExceptionMonitor.add(e); }
	}
	
	protected boolean canExport() {
		return true;
	}
	
	
	@Override
	public void actionPerformed(ActionEvent evt) {
		try {
			if ( evt.getSource() == this.exportButton ) {
				RefractionSession.getInstance().getTraceData().traceTable();				
				String targetColumnName = columnCombo.getSelectedString() ;
				
				this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				RefractionSession.getInstance().getTraceData()
				  .exportColumn( 
						  targetColumnName, false);
				this.setCursor(Cursor.getDefaultCursor());
				
				this.exported = true;
				this.dispose();
				
			} 
			if ( evt.getSource() == this.cancelButton) {
					this.dispose();  	
			}		
		} 
		catch (Exception e) { 
			this.setCursor(Cursor.getDefaultCursor());
			ExceptionMonitor.add(e); 
		}
	}
}
