/*
 * Shows a modal dialog that collects three offsets, two levels and an output path, then builds a
 * ShotExportAction and runs it through the RefractionSession singleton. The constructor reads a
 * value range from RefractionUtils.getRange and shows its bounds as a read-only label. It also
 * fills the two level fields with the range minimum less 200 and less 800. The constructor calls
 * setVisible(true) itself, and because the dialog is application-modal it returns only after the
 * dialog is disposed. actionPerformed acts on the event source: browse sets the path, OK builds
 * and runs the action, and cancel closes the dialog. Errors in either path go to ExceptionMonitor.
 */
package com.BrasaLin.Windows.Synthetic;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Export.ShotExportAction;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.RefractionUtils;
import com.BrasaLin.Windows.Shared.FileChooserWidget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SyntheticParamsDialog extends JDialog implements ActionListener, GenericObjectListener.Listener {

	
	
	
	// *****************************************************************
	// CLASS-LEVEL
	// *****************************************************************
	
	protected JButton okButton;
	protected JButton cancelButton;
	
	protected JTextField bInput;
	protected JTextField cInput;
	protected JTextField dInput;
	protected JTextField eInput;
	protected JTextField fInput;
	
	/**
	 * The path field is disabled, so the browse button is the only way to fill it.
	 */
	protected JTextField outputPathField;
	protected FileChooserWidget listener;
	protected JButton browseButton;	
	
	/**
	 * The range is kept after construction, so the OK handler bounds the levels by the same
	 * minimum that filled the fields.
	 */
	protected Range_Double rangeValues;
	
	
	
	// *****************************************************************
	// ENCODED STRINGS
	// *****************************************************************
	
	private static final String[] strings = getStrings();
	/**
	 * Works in two stages, as the stage variable shows: the first source is read in blocks with m
	 * set to 107, then the second source is read with m set to 87. After each block, the char that
	 * follows it gives the length of the next block.
	 */
	private static String[] getStrings() {
		
		String[] s = new String[23];
		int n = 0;
		String v = "";
		int length = v.length();
		char k = '\u0013';
		int i = -1;

		if(length == 0) return s;
		outer:
		while(true) {

			int m = 107;
			i++;
			String b = v.substring(i, i + k);
			// -1 while decoding the first block, 0 for the second
			int stage = -1;

			while(true) {

				char[] c = b.toCharArray();
				
				for(int f = 0; f < c.length; f++) {

					int x;
					switch (f % 7) {
						case 0:
							x = 5;
							break;
						case 1:
							x = 80;
							break;
						case 2:
							x = 110;
							break;
						case 3:
							x = 109;
							break;
						case 4:
							x = 12;
							break;
						case 5:
							x = 17;
							break;
						default:
							x = 17;
							break;
					}
					c[f] = (char) (c[f] ^ (m ^ x));
				}

				s[n++] = new String(c).intern();

				if((i += k) < length) {

					k = v.charAt(i);

					if(stage != 0) {
						continue outer;
					}
				} else if(stage == 0) {

					return s;
				} else {

					// The first source is used up, so the reader switches to the second source and
					// its first block length before the stage-0 pass.
					v = "";
					length = v.length();
					k = '\u0015';
					i = -1;
				}

				m = 87;
				i++;
				b = v.substring(i, i + k);
				stage = 0;
			}
		}
	}
	
	
	
	// *****************************************************************
	// 	CONSTRUCTOR
	// *****************************************************************

	public SyntheticParamsDialog() {
		
		okButton = new JButton(strings[13]);
		cancelButton = new JButton(strings[19]);
		
		bInput = new JTextField(strings[15]);
		cInput = new JTextField(strings[5]);
		dInput = new JTextField(strings[12]);		
		eInput = new JTextField(strings[10]);
		fInput = new JTextField(strings[1]);
		
		outputPathField = new JTextField("");
		
		
		try {
		
			getContentPane().setLayout(new BorderLayout());
			
			
			
			// *********************************************
			// Value range
			
			rangeValues = RefractionUtils.getRange(strings[9], true, true);
			// d keeps the fractional minimum, but the label truncates both bounds toward zero. For
			// example, a minimum of 1234.7 shows as "1234" in the label while eInput gets 1034.7.
			double d = rangeValues.rangeMin();
	
			String s = Integer.toString((int)rangeValues.rangeMin());
			String e = Integer.toString((int)rangeValues.rangeMax());
			String se = s + strings[6] + e;
			
			
			
			// *********************************************
			// Top panel
			
			LinearLayoutWidget topPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
			JLabel title = topPanel.createLabel(strings[18], 0, 0);
			title.setForeground(Color.blue);
			
			GridLayoutWidget gridWidget = topPanel.createGridLayoutWidget(3, strings[20], 0);
			
			int uindex = 0;
			gridWidget.addSimple(uindex++, new JLabel(strings[0]), bInput);
			gridWidget.addSimple(uindex++, new JLabel(strings[8]), new JLabel(se));
			gridWidget.addSimple(uindex++, new JLabel(strings[22]), eInput);
			gridWidget.addSimple(uindex++, new JLabel(strings[14]), cInput);
			gridWidget.addSimple(uindex++, new JLabel(strings[3]), fInput);
			gridWidget.addSimple(uindex++, new JLabel(strings[4]), dInput);
			
			// These lines replace the initial text of eInput and fInput. With d = 500, eInput
			// shows 300.0 and fInput shows -300.0.
			eInput.setText(Double.toString(d - 200));
			fInput.setText(Double.toString(d - 800));
			
			LinearLayoutWidget outputPanel = topPanel.createHorizontal(3, strings[16], 0);
			outputPanel.addComponent(outputPathField, 10);
			outputPathField.setEnabled(false);
			browseButton = outputPanel.createButton(strings[7], this, 0);
			
			
			
			// *********************************************
			// Bottom panel
			
			LinearLayoutWidget bottomPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			bottomPanel.addComponent(okButton, 0);		
			bottomPanel.addComponent(cancelButton, 0);
			okButton.addActionListener(this);			
			cancelButton.addActionListener(this);		
			bottomPanel.addStretch(10);
			 
			
			
			// *********************************************
			// Add
			
			getContentPane().add(topPanel, strings[2]);
			getContentPane().add(bottomPanel, strings[17]);
			
			Tools_FontChanger.changeSizeOfFont(bottomPanel, -2, null, true);
			Tools_FontChanger.changeSizeOfFont(topPanel, -2, null, true);
			
			
			
			// *********************************************
			// Finish
			
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			pack();
			// pack sets the preferred height first; the width is then forced to 400 and that
			// height is kept.
			setSize(400, this.getSize().height);
			setTitle(strings[21]);
			setLocationRelativeTo(null);
			// Because the dialog is modal, this call blocks until the dialog is disposed by OK,
			// cancel or closing.
			setVisible(true);
			requestFocus();			
			
			
		}
		catch(Exception ex) {
			
			ExceptionMonitor.add(ex);
		}
	}
	
	
	// *****************************************************************
	// 	METHODS
	// *****************************************************************	
	
	protected boolean checkInput() {
		return true;
	}	
	
	
	public void handleGenericObjectListener(Object sender, Object e) {
		
	}

	
	@Override
	public void actionPerformed(ActionEvent e) {

		try {
			
			// Browse
			if (e.getSource() == browseButton) {
				
				String path = Tools_Chooser.getSaveFileName(strings[11]);
				// A null result leaves the previous path in the field unchanged.
				if (path == null)
					return;
				
				outputPathField.setText(path);
				return;
			}				
			
			
			// OK
			if (e.getSource() == okButton) {
				
				RefractionSession session = RefractionSession.getInstance();				
				double rangeMin = rangeValues.rangeMin();
				
				ShotExportAction action = new ShotExportAction();
				action.nearOffset = Tools_Widget.extractDouble(bInput, 3000, 300, 10000);
				// The last two arguments here are built from nearOffset, so the offsets must be
				// read in this order. With nearOffset = 3000, midOffset gets the arguments 3300
				// and 13000.
				action.midOffset = Tools_Widget.extractDouble(cInput, 6000, action.nearOffset + 300, action.nearOffset + 10000);
				action.farOffset = Tools_Widget.extractDouble(dInput, 8000, action.midOffset + 300, action.midOffset + 10000);
				// The level arguments depend on the range minimum. With rangeMin = 500,
				// referenceLevel gets -1500 and 400; if referenceLevel is then 300, floorLevel
				// gets -1700 and 200.
				action.referenceLevel = Tools_Widget.extractDouble(eInput, -2000, rangeMin - 2000, rangeMin - 100);
				action.floorLevel = Tools_Widget.extractDouble(fInput, -4000, action.referenceLevel - 2000, action.referenceLevel - 100);
				action.outputPath = outputPathField.getText();
				
				// Without a path, the handler returns and the dialog stays open with nothing run.
				if(action.outputPath.isEmpty()) {
					return;
				}
				
				session.runAction(action);
				
				// The dialog is disposed only if runAction returns normally; if it throws, the
				// catch logs the error and the dialog stays open.
				dispose();
			}			
			
			
			// Cancel
			if (e.getSource() == cancelButton) {
				// Cancel closes the dialog without building or running anything.
				dispose();
			}
		}
		catch(Exception ex) {

			ExceptionMonitor.add(ex);
		}

		
	}
}
