/*
 * A wizard page that lets the user pick the SEG-Y dictionary file for an import, either by
 * creating a new one filled with default entries or by opening an existing one, and that shows
 * whether the wizard may move on. The constructor builds a bevelled heading, a read-only path
 * field, the open and new buttons, a message label, and a row with the next button and a status
 * label. Each file button changes the shared settings' dictionary and then calls canAdvance, which
 * checks the dictionary again and sets the next button's state and the label text and colours.
 * onShow runs the same check each time the page is displayed. Pressing next broadcasts on the
 * page's listener, which the wizard gets from getObjectListener.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

public class SegyImportPage extends LinearLayoutWidget implements WizardPage, ActionListener {
	/**
	 * Settings shared with the caller; this page changes its dictionary in place, so any other
	 * holder of the same settings object sees the chosen file.
	 */
	protected SegyImportSettings settings;
	/**
	 * Returned by getObjectListener; actionPerformed broadcasts on it only when the next button is
	 * pressed.
	 */
	protected GenericObjectListener listener = new GenericObjectListener();
	protected JTextField pathField = new JTextField("");
	protected JButton newButton;
	protected JButton openButton;
	protected JButton nextButton;
	protected JLabel statusLabel = new JLabel(" ");
	protected JLabel messageLabel = new JLabel(" ");
	
	public SegyImportPage(SegyImportSettings settings) {
		super(Direction.Vertical, 3, null);

		try {
			this.settings = settings;
			
			JLabel label = new JLabel(prompts[8]);
			label.setBorder(BorderFactory.createRaisedBevelBorder());
			this.addComponent(label, 0);
			this.createGapLabel(30);
			// Each createHorizontal call starts a new row, and subPanel is reassigned to it, so
			// the components added after each call go into the newest row.
			LinearLayoutWidget subPanel = this.createHorizontal(0, prompts[7], 0);
			subPanel.addComponent(this.pathField, 10);
			// Read-only, so its text changes only when one of the file buttons sets it.
			this.pathField.setEditable(false);
			subPanel = this.createHorizontal(0, null, 0);
			// The page is the ActionListener for all three buttons, and actionPerformed tells them
			// apart by comparing references.
			this.openButton = subPanel.createButton(prompts[1], this, 0);
			this.newButton = subPanel.createButton(prompts[9], this, 0);
			subPanel.addStretch(10);
			this.addComponent(this.messageLabel, 0);
			
			this.createGapLabel(30);
			subPanel = this.createHorizontal(0,prompts[2], 0);
			this.nextButton = subPanel.createButton(prompts[0], this, 0);
			subPanel.addComponent(this.statusLabel, 10);

			this.addStretch(10);
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void onLeave() {
		// Do nothing
	}

	@Override
	public GenericObjectListener getObjectListener() {
		return(this.listener);
	}

	@Override
	public boolean canAdvance() {
		try {
			boolean b;
			boolean ready = true;
			// The mode is a static value in SegyImportSettings, so it is the same for every
			// settings instance.
			int mode = SegyImportSettings.getMode();
			this.nextButton.setEnabled(false);
			this.statusLabel.setText("");

			b = this.settings.dictionary.isFileNameValid();
			if(!b) {
				ready = false;
				this.messageLabel.setForeground(Color.red);
				this.messageLabel.setText(prompts[4]);
			}
			else {
				// Sets the message label back to the single space it starts with.
				this.messageLabel.setText(" ");
				b = this.settings.dictionary.isValidPreStack();
				if(!b) {
					ready = false;
					this.statusLabel.setForeground(Color.red);
					this.statusLabel.setText(prompts[6]);
				}
				else {
					this.nextButton.setEnabled(true);
					this.statusLabel.setForeground(Color.blue);
					this.statusLabel.setText(prompts[11]);
					// A non-zero mode replaces the status text and colour set just above.
					if(mode != 0) {
						this.statusLabel.setForeground(Color.red);
						this.statusLabel.setText(prompts[6]);
					}

					} // If it is a pre-stack
				}
			return(ready);
			}
		catch(Exception e) {
			ExceptionMonitor.add(e);
		}
		return(false);
	
	}

	@Override
	public void reset() {
		// Do nothing
	}

	@Override
	public void onShow() {
		try {
			// Re-running the check makes the button and labels match the dictionary's current
			// state every time the page appears.
			this.canAdvance();
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
		}
		
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		try {
			if(event.getSource() == this.nextButton) {
				this.listener.broadcast(this, prompts[10]);
				return;
				}
			else {
				if(event.getSource() == this.newButton) {
					// A null name ends the handler without touching the dictionary or the path
					// field.
					String fileName = Tools_Chooser.getSaveFileName(Segy_Dictionary.FILE_EXTENSION);
					if(fileName == null) return;
					// Clearing first means the new dictionary holds only the default entries and
					// none left over from an earlier file.
					this.settings.dictionary.removeAll();
					this.settings.dictionary.addDefaultEntries();
					this.settings.dictionary.setFileName(fileName);
					this.pathField.setText(fileName);
					this.canAdvance();
					return;
					}
				else if(event.getSource() == this.openButton) {
					FileNameExtensionFilter filter = new FileNameExtensionFilter(prompts[5], Segy_Dictionary.FILE_EXTENSION);
					String temp = Tools_Chooser.getFileName(prompts[3], filter);
					if(temp == null) return;
					this.settings.dictionary.setOpenFileName(temp);
					// The field shows the name the dictionary reports after opening, not the raw
					// string the chooser returned.
					this.pathField.setText(this.settings.dictionary.getFileName());
					this.canAdvance();
					return;
					}
				}
			}
		catch(Exception e) {
			// Errors from a chooser or the dictionary are logged, and the page keeps its current
			// state.
			ExceptionMonitor.add(e);
			}
		return;
		
	}
	
	/********************************************************************************************************/
	// Constants and Definitions

	private static final String[] prompts;

	// Decodes the prompt strings
	static {
		// Fills the 12 prompt slots from a packed string. The character before each chunk gives
		// that chunk's length, and each character is XORed with key ^ mask, where mask cycles
		// through seven values by position. A second pass then runs with its own key and first
		// chunk length.
		String[] decoded = new String[12];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '\u0010';
		int pos = -1;
		outer: while(true) {
			if (dataLength == 0) { prompts = decoded; break; }
			int key = 35;
			pos++;
			String chunk = data.substring(pos, pos + chunkLength);
			int stage = -1;
			while(true) {
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int index = 0;
				while(true) {
					if(charCount <= index) {
						String text = new String(chars).intern();
						switch(stage) {
							case 0:
								decoded[count++] = text;
								if((pos += chunkLength) < dataLength) {
									chunkLength = data.charAt(pos);
									break;
								}
								prompts = decoded;
								break outer;
							default:
								decoded[count++] = text;
								if((pos += chunkLength) < dataLength) {
									chunkLength = data.charAt(pos);
									continue outer;
								}
								data = "";
								dataLength = "".length();
								chunkLength = '\f';
								pos = -1;
								break;
						}
						key = 82;
						pos++;
						chunk = data.substring(pos, pos + chunkLength);
						stage = 0;
						break;
					}
					int mask;
					switch(index % 7) {
						case 0:
							mask = 80;
							break;
						case 1:
							mask = 104;
							break;
						case 2:
							mask = 10;
							break;
						case 3:
							mask = 59;
							break;
						case 4:
							mask = 24;
							break;
						case 5:
							mask = 115;
							break;
						default:
							mask = 26;
							break;
					}
					chars[index] = (char)(chars[index] ^ (key ^ mask));
					index++;
				}
			}
		}
	}

}
