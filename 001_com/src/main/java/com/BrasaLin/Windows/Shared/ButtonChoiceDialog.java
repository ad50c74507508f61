/*
 * Shows a modal dialog with one button per given name, laid out along the given direction, and
 * records which button was pressed. The constructor builds and packs the buttons. showDialog
 * resets selectedIndex to 0 and blocks in setVisible until a button press disposes the dialog,
 * after which the caller reads selectedIndex.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;

public class ButtonChoiceDialog extends JDialog implements ActionListener {
	
	public ButtonChoiceDialog(LinearLayoutWidget.Direction direction, Frame framePtr, String title, String... names) {
		
		// The true argument makes the dialog modal, so setVisible(true) in showDialog does not
		// return until the dialog is disposed.
		super(framePtr, title, true);
		int flag = RunFlags.getPrimary();
		try {
			this.selectedIndex = 0;
			this.getContentPane().setLayout(new BorderLayout());
			this.buttonLayout = new LinearLayoutWidget(direction, 3, null);
			for(String name : names) {
				
				JButton button = new JButton(name);
				button.addActionListener(this);
				this.buttons.add(button);
				this.buttonLayout.addComponent(button, 0);
				if(flag == 0) {
					
					return;
				}
			}
			this.getContentPane().add(this.buttonLayout, ButtonChoiceDialog.layoutConstraint);
			// Value 2 is DISPOSE_ON_CLOSE, so closing the window also ends the modal wait and
			// leaves selectedIndex at 0, the same as pressing the first button.
			this.setDefaultCloseOperation(2);
			this.pack();
			this.setLocationRelativeTo(null);
		}
		catch(Exception exception) {
			
			ExceptionMonitor.add(exception);
		}
		
		return;
	}
	
	public void showDialog() {
		
		try {
			
			this.selectedIndex = 0;
			this.setVisible(true);
			this.requestFocus();
		}
		catch(Exception exception) {
			
			ExceptionMonitor.add(exception);
		}
		
		return;
	}
	
	@Override public void actionPerformed(ActionEvent event) {
		
		int flag = RunFlags.getSecondary();
		try {
			// Compares the event source with each button by reference; for names A, B, C, pressing
			// B sets selectedIndex to 1.
			for(int i = 0; i < this.buttons.size() && flag == 0; i++) {
				
				try {
					
					if(event.getSource() != this.buttons.get(i)) {
						
						continue;
					}
				}
				catch(Exception exception) {
					
					throw exception;
				}
				
				this.selectedIndex = i;
				this.dispose();
				return;
			}
		}
		catch(Exception exception) {
			
			ExceptionMonitor.add(exception);
		}
		
		return;
	}
	
	protected LinearLayoutWidget buttonLayout;
	protected ArrayList<JButton> buttons = new ArrayList<JButton>();
	
	public int selectedIndex;
	
	private static final String layoutConstraint;
	
	// Decodes the encrypted layout constraint
	static {
		
		char[] chars = "".toCharArray();
		int length = chars.length;
		int seed = 114;
		for(int index = 0; index < length; index++) {
			
			int key;
			switch(index % 7) {
				
				case 0:
					key = 11;
					break;
				case 1:
					key = 68;
					break;
				case 2:
					key = 108;
					break;
				case 3:
					key = 127;
					break;
				case 4:
					key = 10;
					break;
				case 5:
					key = 102;
					break;
				default:
					key = 87;
					break;
			}
			// Each character is XORed with 114 combined with a key chosen by its index modulo 7,
			// so the key pattern repeats every seven characters.
			chars[index] = (char)(chars[index] ^ (seed ^ key));
		}
		layoutConstraint = new String(chars).intern();
	}
}
