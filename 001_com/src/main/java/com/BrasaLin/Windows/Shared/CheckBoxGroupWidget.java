/*
 * Builds a vertical panel of three check boxes whose enabled state follows the refraction setting
 * of the RefractionSession singleton, with a status label whose text follows that same setting.
 * The constructor creates the label and boxes, adds the boxes to the layout, then calls
 * updateEnabled once so the first state matches the session. Callers call updateEnabled again
 * whenever that setting may have changed, and read the user's choices through the three selection
 * getters. All visible text comes from the static labels table.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class CheckBoxGroupWidget extends LinearLayoutWidget {
	protected JLabel statusLabel;
	protected JCheckBox firstCheckBox;
	protected JCheckBox secondCheckBox;
	protected JCheckBox thirdCheckBox;

	public CheckBoxGroupWidget() {
		// labels is filled by the static block when the class loads, so it is ready before any
		// constructor indexes it; entry 4 becomes the panel title.
		super(Direction.Vertical, 0, CheckBoxGroupWidget.labels[4]);
		statusLabel = new JLabel(CheckBoxGroupWidget.labels[1]);
		firstCheckBox = new JCheckBox(CheckBoxGroupWidget.labels[6]);
		secondCheckBox = new JCheckBox(CheckBoxGroupWidget.labels[0]);
		thirdCheckBox = new JCheckBox(CheckBoxGroupWidget.labels[2]);
	
		try {
			this.addComponent(firstCheckBox, 0);
			this.addComponent(secondCheckBox, 0);
			this.addComponent(thirdCheckBox, 0);
			// Runs only after all three boxes exist and are added, because it touches each of them
			// and the label.
			this.updateEnabled();
		} catch (Exception error) {
			// A failure is recorded in ExceptionMonitor instead of thrown, so the widget is still
			// constructed.
			ExceptionMonitor.add(error);
		}
	} // CheckBoxGroupWidget()
	
	public boolean isThirdSelected() {
		return thirdCheckBox.isSelected();
	}
	
	public boolean isSecondSelected() {
		return secondCheckBox.isSelected();
	}
	
	public boolean isFirstSelected() {
		return firstCheckBox.isSelected();
	}
	
	public void updateEnabled() {
		try {
			// One read of the flag drives all three boxes and the label, so they cannot disagree
			// within one call.
			boolean value = RefractionSession.getInstance().getDisplay().isRefractionEnabled();
			firstCheckBox.setEnabled(value);
			secondCheckBox.setEnabled(value);
			thirdCheckBox.setEnabled(value);
			// labels[5] is shown while the boxes are enabled and labels[3] while they are
			// disabled.
			if(value)statusLabel.setText(CheckBoxGroupWidget.labels[5]);
			else statusLabel.setText(CheckBoxGroupWidget.labels[3]);
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	} // updateEnabled()

	private static final String[] labels;
	static {
		// Strings are stored as XOR-encoded chunks in two blocks with different keys;
		// every chunk after the first of a block is preceded by its length
		String[] array = new String[7];
		int s = 0;
		String str = "";
		
		int previous = 74;
		int len = str.length();
		int size = 31;
		boolean secondBlock = false;
		
		// Starts at -1 because the loop adds one before each slice; after a chunk, current points
		// at that chunk's length char and the next increment steps past it, e.g. a first chunk of
		// 31 chars spans 0 to 30, the length sits at 31 and the next chunk starts at 32.
		int current = -1;
		while (len > 0) {
			current++;
			String piece = str.substring(current, current + size);
			char[] chars;
			int c = (chars = piece.toCharArray()).length;
			int n = 0;
			while (n < c) {
				// Each char is XORed with previous and one of seven constants picked by its
				// position within the chunk, so the key pattern repeats every seven chars and
				// restarts at every chunk.
				switch(n % 7) {
					case 0: chars[n] ^= previous ^ 0x05; break;
					case 1: chars[n] ^= previous ^ 0x04; break;
					case 2: chars[n] ^= previous ^ 0x5D; break;
					case 3: chars[n] ^= previous ^ 0x3A; break;
					case 4: chars[n] ^= previous ^ 0x69; break;
					case 5: chars[n] ^= previous ^ 0x62; break;
					default: chars[n] ^= previous ^ 0x26; break;
				}
				n++;
			}
			array[s++] = new String(chars).intern();
			// A length char is read only when text remains; it sets how many chars the next slice
			// takes.
			if ((current += size) < len) {
				size = str.charAt(current);
				continue;
			}
			// The second block is loaded only once; after its last chunk the loop ends.
			if (secondBlock) {
				break;
			}
			str = "";
			len = str.length();
			size = 20;
			current = -1;
			previous = 109;
			secondBlock = true;
		}
		labels = array;
	}
}
