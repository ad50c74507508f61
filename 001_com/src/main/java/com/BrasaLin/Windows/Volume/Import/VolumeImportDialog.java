/*
 * Collects a volume name, a format choice and a source file, checks them on every change, and on
 * OK passes them as string parameters to a SegyImport action run through the VolumeManager
 * singleton. The name widget and the format radio widget call back through
 * handleGenericObjectListener, and the browse, OK and Cancel buttons call back through
 * actionPerformed. Both paths end in refreshState. It enables OK only when the name check, the
 * file-field check and the Segy check on the file-chooser path all pass. Texts come from the
 * STRINGS table, which the static initializer fills before any instance field is built.
 */
package com.BrasaLin.Windows.Volume.Import;

import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Import.SegyImport;
import com.BrasaLin.Tools.ButtonDirection;
import com.BrasaLin.Volume.VolumeManager;
import com.BrasaLin.Windows.Shared.FileChooserWidget;
import com.BrasaLin.Windows.Shared.RadioChoiceWidget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

public class VolumeImportDialog extends JDialog implements ActionListener, GenericObjectListener.Listener {
	/**
	 * Holds label, title and parameter-key texts by index. Static initialization runs before the
	 * instance field initializers below read entries from it.
	 */
	private static final String[] STRINGS = new String[20];

	static {
		// The count returned for the first block is the start index for the second, so the two
		// blocks fill consecutive slots.
		int count = unpack("", 14, 64, 0);
		unpack("", 10, 99, count);
	}

	protected JButton okButton           = null;
	protected JButton cancelButton       = null;
	protected VolumeNameWidget nameWidget = new VolumeNameWidget(3);
	protected FileChooserWidget fileWidget = null;
	protected RadioChoiceWidget formatWidget = new RadioChoiceWidget(3,STRINGS[16]);
	/**
	 * Not editable by the user; actionPerformed sets it from the browse chooser.
	 */
	protected JTextField fileField = null;
	protected JButton browseButton = null;
	protected JLabel messageLabel  = new JLabel(" ");

	// Decodes one packed block of texts into STRINGS; the first entry has the given length,
	// every following entry is preceded by a char holding its length.
	private static int unpack(String packed, int length, int key, int index) {
		int pos = 0;
		if (packed.length() == 0) return index;
		while (true) {
			char[] chars = packed.substring(pos, pos + length).toCharArray();
			for (int n = 0; n < chars.length; n++) {
				// Each char is XORed with the key and with a mask chosen by its place in the
				// entry. n restarts at zero for each entry, so mask(0) applies to the first char
				// of every entry.
				chars[n] = (char) (chars[n] ^ (key ^ mask(n)));
			}
			STRINGS[index++] = new String(chars).intern();
			pos += length;
			if (pos >= packed.length()) {
				return index;
			}
			// The char after an entry is read as the next entry's length, not as text. The loop
			// ends when an entry reaches the end of the packed string.
			length = packed.charAt(pos);
			pos++;
		}
	}

	/**
	 * Mask with period 7: position 9 gives 9 % 7 = 2, so it returns 125, the same as position 2.
	 */
	private static int mask(int position) {
		switch (position % 7) {
			case 0:
				return 59;
			case 1:
				return 46;
			case 2:
				return 125;
			case 3:
				return 75;
			case 4:
				return 4;
			case 5:
				return 106;
			default:
				return 19;
		}
	}

	public VolumeImportDialog() {
		okButton = new JButton(STRINGS[11]);
		cancelButton = new JButton(STRINGS[14]);
		
		try {
			this.getContentPane().setLayout(new BorderLayout());
			LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,3,null);
			layout.addComponent(nameWidget,0);
			layout.addComponent(formatWidget,0);
			// A format switch re-runs refreshState, because the post-stack check in validateInput
			// depends on the selected format.
			formatWidget.getListeners().addListener(this);
			layout.addComponent(this.buildFilePanel(),0);
		    // The dialog is passed as this widget's listener, so its events arrive here too.
		    fileWidget = new FileChooserWidget(false,3,STRINGS[12],this);
		    layout.addComponent(fileWidget,10);
		    
		    nameWidget.getChangeListener().addListener(this);		   
		    
		    LinearLayoutWidget layout2 = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,3,null);
			layout2.addComponent(okButton,0);
			layout2.addComponent(cancelButton,0);
			okButton.addActionListener(this);
			cancelButton.addActionListener(this);
			layout2.addStretch(10);
		
			// STRINGS[5] and STRINGS[6] are passed as BorderLayout constraints, which place the
			// form and the button row.
			this.getContentPane().add(layout,STRINGS[5]);
			this.getContentPane().add(layout2,STRINGS[6]);
		
		
			this.refreshState();
		    	 
	 		this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
	 		this.setDefaultCloseOperation(VolumeImportDialog.HIDE_ON_CLOSE);
	 		this.pack();
	 		// Keeps the height that pack computed but fixes the width at 650 pixels.
	 		this.setSize(650,this.getSize().height);
	 		this.setTitle(STRINGS[9]);
	 	    this.setLocationRelativeTo(null);  

	 	    this.refreshState();    
		} catch(Exception e) {
			// On failure the exception is reported and the dialog is left as far as it was built.
			ExceptionMonitor.add(e);
		}
	}
	
	protected JComponent buildFilePanel() {
		try {
			LinearLayoutWidget list = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,3,STRINGS[3]);
			LinearLayoutWidget layout = list.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,3,null,0);
			fileField = layout.createTextField("",null,10);
			fileField.setEditable(false);
			// The dialog is the button's action listener; actionPerformed tells its clicks apart
			// by comparing the event source with browseButton.
			browseButton = com.BrasaLin.Tools.ToolButtonFactory.createButton(layout,ButtonDirection.FileOpen,"",this);
			layout = list.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,3,null,0);
			layout.addComponent(messageLabel,10);
			return list;
		} catch (Exception e) {
			// On failure the caller receives null and fileField or browseButton may still be null.
			ExceptionMonitor.add(e);
			return null;
		}
	}
	
	/**
	 * Checks the file field in order: empty, missing file, name rejected by the dictionary, then
	 * format mismatch. It stops at the first failure with a red message, and passing all four
	 * gives a blue message and true.
	 */
	protected boolean validateInput() {
		try {
			String path = this.fileField.getText();
			this.messageLabel.setText(" ");
			
			if (path.isEmpty()) {
				this.messageLabel.setForeground(Color.red);
				this.messageLabel.setText(STRINGS[19]);
				return false;
			}
			
			if (!Tools_FileSystem.exists_file(path)) {
				this.messageLabel.setForeground(Color.red);
				this.messageLabel.setText(STRINGS[1]);
				return false;			
			}
			
			Segy_Dictionary dictionary = new Segy_Dictionary();			
			dictionary.setOpenFileName(path);
			if (!dictionary.isFileNameValid()) {
				this.messageLabel.setForeground(Color.red);
				this.messageLabel.setText(STRINGS[4]);
				return false;							
			}
			
			// Example: if the selected radio text equals STRINGS[17], ignoring case, isPostStack
			// is true. Any other selection checks the file as not post-stack.
			boolean isPostStack = this.formatWidget.getSelectedText().equalsIgnoreCase(STRINGS[17]);
			
			if (!dictionary.isValidPostStack(isPostStack)) {
				this.messageLabel.setForeground(Color.red);
				// Shows the dictionary's own error text, set by the check that failed.
				this.messageLabel.setText(dictionary.errorMessage);
				return false;											
			}
			
			this.messageLabel.setForeground(Color.blue);
			this.messageLabel.setText(STRINGS[7]);
			return true;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return false;
		}
	}
	
	public void display() {
		try {
			// With application modality, setVisible(true) blocks until the dialog is hidden or
			// disposed, so the calls after it run only then.
			this.setVisible(true);
			this.requestFocus();
			this.refreshState();	
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	protected boolean refreshState() {
		try {
			this.messageLabel.setText(" ");
			// OK is disabled first, so it stays off if a check throws. Every check then runs even
			// after one fails, so each widget updates its own message.
			this.okButton.setEnabled(false);
			
			boolean isOK = true;
			
			if (!this.nameWidget.validateName()) isOK = false;
			if (!this.validateInput()) isOK = false;
			
			// The Segy check reads the file widget's path, which is separate from the text in
			// fileField.
			Segy segy = new Segy();
			String fileName = this.fileWidget.getPath();
			segy.setFileName(fileName);
			if (!segy.isFileOK()) isOK = false;
					
			this.okButton.setEnabled(isOK);
			return isOK;		
		} catch(Exception e) {
			ExceptionMonitor.add(e);
			return false;
		}
	}
	
	@Override
	public void handleGenericObjectListener(Object sender,Object message) {
		try {
			this.refreshState();
		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent event) {
		try {
			// The three source checks are separate if statements. Browse returns early only when
			// the chooser gives null.
			if (event.getSource() == browseButton) {
				FileNameExtensionFilter filter = new FileNameExtensionFilter(STRINGS[2],Segy_Dictionary.FILE_EXTENSION);
				String fileName = Tools_Chooser.getFileName(STRINGS[13],filter);
				if (fileName == null) {
					return;
				}
				this.fileField.setText(fileName);
				this.refreshState();
			}
			
			if (event.getSource() == okButton) {
			    // Checks again at click time, so input that changed since the last refresh cannot
			    // start an import.
			    if (!this.refreshState()) {
			    	return;
			    }			
			    
			    SegyImport action = new SegyImport();
			    
			    String path = VolumeManager.getInstance().getVolumeDirectory();
			    
			    action.parameters.string_put(STRINGS[8],this.formatWidget.getSelectedText());
			    action.parameters.string_put(STRINGS[18],path);
			    action.parameters.string_put(STRINGS[15],this.nameWidget.getEnteredName());
			    action.parameters.string_put(STRINGS[0],this.fileField.getText());
			    action.parameters.string_put(STRINGS[10],this.fileWidget.getPath());
			    
			    VolumeManager.getInstance().runAction(action);
							    
			    // Closes the dialog only after the action has been handed to VolumeManager.
			    this.dispose();	
			}
			
			if (event.getSource() == this.cancelButton) {
				this.dispose();
				return;
			}
			
		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}
}
