/*
 * Builds the application window, which holds a single SyntheticDataPanel in a border layout, and
 * starts it from main. main first passes the command-line arguments to
 * WorkstationLauncher.checkLicense and returns without showing anything if that check fails.
 * Otherwise the frame is built and shown on the Swing event thread. Any exception in the
 * constructor is handed to ExceptionMonitor instead of being thrown, so the frame can still be
 * shown after a failed build.
 */
package com.BrasaLin.Windows.Synthetic;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.JFrame;

public class SyntheticMainFrame extends JFrame {
	
	// *****************************************************************
	// 	CLASS VARIABLES
	// *****************************************************************
	
	protected SyntheticDataPanel mainPanel;
	
	
	
	// *****************************************************************
	// ENCODED STRINGS
	// *****************************************************************
	
	private static final String[] strings = getStrings();
	/**
	 * Fills the table block by block: k is the length of the current block, each char is XORed
	 * with m and a key chosen by its position mod 7, and the char that follows a block gives the
	 * length of the next one.
	 */
	private static String[] getStrings() {
		
		String[] s = new String[2];
		int n = 0;
		String v = "";
		int length = v.length();
		char k = '%';
		int i = -1;
		int m = 65;

		if(length == 0) return s;
		while(true) {

			i++;
			char[] c = v.substring(i, i + k).toCharArray();
			
			for(int f = 0; f < c.length; f++) {

				int x;
				switch (f % 7) {
					case 0:
						x = 65;
						break;
					case 1:
						x = 98;
						break;
					case 2:
						x = 58;
						break;
					case 3:
						x = 31;
						break;
					case 4:
						x = 82;
						break;
					case 5:
						x = 73;
						break;
					default:
						x = 57;
						break;
				}
				c[f] = (char) (c[f] ^ (m ^ x));
			}

			s[n++] = new String(c).intern();

			if((i += k) < length) {

				k = v.charAt(i);
			} else {

				return s;
			}
		}
	}	
	
	
	
	// *****************************************************************
	// 	CONSTRUCTOR
	// *****************************************************************	

	public SyntheticMainFrame() {
		
		try {
			
			this.mainPanel = new SyntheticDataPanel();
			
			getContentPane().setLayout(new BorderLayout());
			Container contentPane = getContentPane();
			contentPane.add(mainPanel, strings[1]);
			
			// The frame has a fixed size before centering, because setLocationRelativeTo(null)
			// centers the window using its current size.
			setSize(1100,950);
			setLocationRelativeTo(null);
			setTitle(strings[0]);
			// Closing this frame ends the whole JVM, not just the window.
			setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			
		}
		catch(Exception ex) {
			
			ExceptionMonitor.add(ex);
		}		
	}	
	

	public static void main(String[] args) {
		if (!com.BrasaLin.Windows.ApplicationFrames.WorkstationLauncher.checkLicense(args))
			return;
		// invokeLater builds and shows the frame on the event dispatch thread, as Swing requires.
		javax.swing.SwingUtilities.invokeLater(() -> new SyntheticMainFrame().setVisible(true));
	}
}
