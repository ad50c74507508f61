/*
 * Vertical panel that lets the user choose between two targets with a four-option radio group,
 * above two labelled content panels. isFirstSelected and isSecondSelected turn the group's
 * selected index into the two choices, and setTrace only stores the trace for later use.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.RadioButtonGroupWidget;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class TraceSelectorWidget extends LinearLayoutWidget {

	protected RadioButtonGroupWidget selector;
	protected EnsembleTrace trace;
	protected ContentPanel firstPanel;
	protected ContentPanel secondPanel;
	
	/**
	 * Only index 1 counts as the first target; every other index, including 0 and 3, returns false
	 * here.
	 */
	public boolean isFirstSelected() {
		return (this.selector.getSelectedIndex()==1);
	}
	
	public boolean isSecondSelected() {
		return (this.selector.getSelectedIndex()==2);
	}
	
	/**
	 * Empty JPanel subclass used for the two content areas below their headings.
	 */
	protected class ContentPanel extends JPanel {}
	
	public void setTrace(EnsembleTrace e) {
		// Only stores the trace; no panel or label is updated.
		try{this.trace=e;
		}catch(Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	public TraceSelectorWidget() {
		super(Direction.Vertical,0,null);
		this.firstPanel = new ContentPanel();
		this.secondPanel = new ContentPanel();
		try{
			// The four option labels are passed in the order that the selected index refers to.
			this.selector = new RadioButtonGroupWidget(Direction.Vertical,
					STRINGS[5],STRINGS[2],STRINGS[0],STRINGS[1]);
			this.addComponent(this.selector,0);
			JLabel lab = new JLabel(STRINGS[3]);
			// Both headings get their font enlarged by 3 and are colored blue.
			Tools_FontChanger.changeSizeOfFont(lab,3);
			lab.setForeground(Color.blue);
			this.addComponent(lab,0);
			this.addComponent(this.firstPanel,10);
				// The same local variable is reused for the second heading, the first label being
				// already added.
				lab = new JLabel(STRINGS[4]);
				Tools_FontChanger.changeSizeOfFont(lab,3);
				lab.setForeground(Color.blue);
			this.addComponent(lab,0);
			this.addComponent(this.secondPanel,10);
		}catch(Exception e) {ExceptionMonitor.add(e);}
	}
	private static final String[] STRINGS;	// String Resources
	static{								// XOR-encoded string data, decoded in length-prefixed segments
		String[] strings = new String[6];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char segmentLength = '\u001c';
		int position = -1;
		int key = 34;
		boolean lastPart = false;
		while(dataLength>0){
			position++;
			// Chars of each segment are combined with the key and a mask chosen by index%7, so the
			// mask repeats every seven chars.
			char[] chars = data.substring(position,position+segmentLength).toCharArray();
			for(int index=0;index<chars.length;index++){
				int mask;
				switch(index%7){
					case 0: mask=1; break;
					case 1: mask=87; break;
					case 2: mask=118; break;
					case 3: mask=103; break;
					case 4: mask=4; break;
					case 5: mask=93; break;
					default: mask=90; break;
				}
				chars[index]=(char)(chars[index]^(key^mask));
			}
			strings[count++]=new String(chars).intern();
			position+=segmentLength;
			if(position<dataLength){
				segmentLength=data.charAt(position);
				continue;
			}
			if(lastPart)break;
			lastPart=true;
			data="";
			dataLength=data.length();
			segmentLength=' ';
			position=-1;
			key=17;
		}
		STRINGS=strings;
	}
}
