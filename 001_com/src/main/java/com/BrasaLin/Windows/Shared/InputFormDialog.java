package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class InputFormDialog extends JDialog implements ActionListener {
	
	public GridLayoutWidget getFormGrid() {
		
		return this.formGrid;
	}
	
	public int getFieldCount() {
		
		return this.fieldCount;
	}
	
	public InputFormDialog(Frame framePtr, String title, String... labelNames) {
		
		super(framePtr, title, true);
		int flag = RunFlags.getSecondary();
		
		try {
			this.getContentPane().setLayout(new BorderLayout());
			
			this.fieldCount = 0;
			for(String labelName : labelNames) {
				
				JLabel label = new JLabel(labelName);
				this.labels.add(label);
				JTextField field = new JTextField("");
				this.textFields.add(field);
				this.formGrid.addSimple(this.fieldCount++, label, field);
				if(flag != 0) {
					
					return;
				}
			}
			this.getContentPane().add(this.formGrid, strings[1]);
			this.okButton.addActionListener(this);
			this.cancelButton.addActionListener(this);
			this.buttonLayout.addComponent(this.okButton, 0);
			this.buttonLayout.addComponent(this.cancelButton, 0);
			this.buttonLayout.addStretch(10);
			this.getContentPane().add(this.buttonLayout, strings[2]);
			this.setDefaultCloseOperation(2);
			this.pack();
			this.setSize(this.getSize().width + 250, this.getSize().height);
			this.setLocationRelativeTo(null);
		}
		catch(Exception exception) {
			
			ExceptionMonitor.add(exception);
		}
		
		return;
	}
	
	public void showWithButtonText(String buttonText) {
		
		try {
			
			this.okButton.setText(buttonText);
			this.confirmed = false;
			this.setVisible(true);
			this.requestFocus();
		}
		catch(Exception exception) {
			
			ExceptionMonitor.add(exception);
		}
		
		return;
	}
	
	public void setFieldText(int i, String string) throws Exception {
		
		try {
			
			this.textFields.get(i).setText(string);
		}
		catch(Exception exception) {
			
			ExceptionMonitor.add(exception);
			throw exception;
		}
		
		return;
	}
	
	public String getFieldText(int i) throws Exception {
		
		try {
			
			return this.textFields.get(i).getText();
		}
		catch(Exception exception) {
			
			ExceptionMonitor.add(exception);
			throw exception;
		}
	}
	
	public double getFieldDouble(int i, double defaultValue, double min, double max) throws Exception {
		
		try {
			
			return Tools_Widget.extractDouble(this.textFields.get(i), defaultValue, min, max);
		}
		catch(Exception exception) {
			
			ExceptionMonitor.add(exception);
			throw exception;
		}
	}
	
	public int getFieldInteger(int i, int defaultValue, int min, int max) throws Exception {
		
		try {
			
			return Tools_Widget.extractInteger(this.textFields.get(i), defaultValue, min, max);
		}
		catch(Exception exception) {
			
			ExceptionMonitor.add(exception);
			throw exception;
		}
	}
	
	public void display() {
		
		try {
			
			this.confirmed = false;
			this.setVisible(true);
			this.requestFocus();
		}
		catch(Exception exception) {
			
			ExceptionMonitor.add(exception);
		}
		
		return;
	}
	
	@Override
	public void actionPerformed(ActionEvent event) {
		
		try {
			
			if(event.getSource() == this.okButton) {
				
				this.confirmed = true;
				this.dispose();
			}
			
			if(event.getSource() == this.cancelButton) {
				
				this.dispose();
			}
		}
		catch(Exception exception) {
			
			ExceptionMonitor.add(exception);
		}
		
		return;
	}
	
	protected GridLayoutWidget formGrid = new GridLayoutWidget(3, null);
	protected LinearLayoutWidget buttonLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
	protected int fieldCount = 0;
	protected JButton okButton = new JButton(strings[0]);
	protected JButton cancelButton = new JButton(strings[3]);
	
	public boolean confirmed;
	
	protected ArrayList<JLabel> labels = new ArrayList<JLabel>();
	protected ArrayList<JTextField> textFields = new ArrayList<JTextField>();
	
	private static final String[] strings;
	
	// Decodes the encrypted string table in chunks, each prefixed by its length
	static {
		
		String[] decoded = new String[4];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '\u0010';
		int position = -1;
		
		outer:
		while(true) {
			
			if(dataLength == 0) { strings = decoded; break; }
			int seed = 28;
			position++;
			String chunk = data.substring(position, position + chunkLength);
			int stage = -1;
			
			while(true) {
				
				char[] chars = chunk.toCharArray();
				for(int index = 0; index < chars.length; index++) {
					
					int key;
					switch(index % 7) {
						
						case 0:
							key = 51;
							break;
						case 1:
							key = 35;
							break;
						case 2:
							key = 105;
							break;
						case 3:
							key = 126;
							break;
						case 4:
							key = 32;
							break;
						case 5:
							key = 25;
							break;
						default:
							key = 115;
							break;
					}
					chars[index] = (char)(chars[index] ^ (seed ^ key));
				}
				
				decoded[count++] = new String(chars).intern();
				position += chunkLength;
				
				if(position < dataLength) {
					
					chunkLength = data.charAt(position);
					if(stage != 0) {
						
						continue outer;
					}
				}
				else if(stage == 0) {
					
					strings = decoded;
					break outer;
				}
				else {
					
					data = "";
					dataLength = "".length();
					chunkLength = '\u0005';
					position = -1;
				}
				
				seed = 74;
				position++;
				chunk = data.substring(position, position + chunkLength);
				stage = 0;
			}
		}
	}
}
