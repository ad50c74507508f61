/*
 * Horizontal settings strip with two check boxes and a color button that control how picked traces
 * and stations are highlighted in an Ensemble. Each check box toggle and each accepted color
 * choice is broadcast through the widget's GenericObjectListener, with the widget as source. The
 * LayoutOptions object ties both check boxes to parameter names, so loadSettings restores them
 * from a child of a ParameterTree and saveSettings writes the color back into its store.
 * applyToEnsemble copies the current state onto an ensemble: every trace's highlight flag, the
 * highlight color, station highlighting and the station label.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Shared.LayoutOptions;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;

public class PickingSettingsWidget extends LinearLayoutWidget implements ActionListener {
	
	protected JCheckBox traceCheckBox;
	protected JCheckBox shotCheckBox;
	protected JButton colorButton;
	/**
	 * Current highlight color; starts as (255,255,210) and is replaced by the color chooser or by
	 * loadSettings.
	 */
	protected Color color;
	protected LayoutOptions settings;
	/**
	 * Broadcast with this widget as source and a null value, so receivers must read the new state
	 * back from the widget.
	 */
	protected GenericObjectListener listener;
	
	public PickingSettingsWidget(String layoutString) {
		super(Direction.Horizontal,0,layoutString);
		this.traceCheckBox = new JCheckBox(STRINGS[0]);
		this.shotCheckBox = new JCheckBox(STRINGS[9]);
		this.color = new Color(255,255,210);
		this.settings = new LayoutOptions();
		this.listener = new GenericObjectListener();
		try{
			this.addComponent(traceCheckBox,1);
			this.traceCheckBox.addActionListener(this);
			this.addComponent(shotCheckBox,1);
			this.shotCheckBox.addActionListener(this);
			// The button gets this widget as its action listener, so clicks arrive in
			// actionPerformed, where they are told apart from the check boxes by event source.
			this.colorButton = this.createButton(STRINGS[10],this,10);
			this.colorButton.setBackground(this.color);
			this.colorButton.setBorderPainted(false);
			Tools_FontChanger.changeSizeOfFont(this,-2,null,true);
			// Both check boxes are registered with false as the third argument, which lets
			// settings.load set their selection from the tree.
			this.settings.addParameter(STRINGS[3],shotCheckBox,false);
			this.settings.addParameter(STRINGS[5],traceCheckBox,false);
		}catch(Exception e){ExceptionMonitor.add(e);}
	}
	
	public void loadSettings(ParameterTree tree) {
		try{
			// A null tree throws here, and the exception is caught below, so the previous check
			// box states and color stay as they were.
			this.settings.load(tree.ParameterTree_get(STRINGS[7]));
			// If the store has no entry, the fallback (255,255,200) is used instead.
			this.color = this.settings.getStore().color_get(STRINGS[8],new Color(255,255,200));
		}catch(Exception e){ExceptionMonitor.add(e);}
	}
	
	public void saveSettings() {
		try{
			// The store is reset before writing, and nothing is written if the reset leaves no
			// store.
			this.settings.reset();
			if(this.settings.getStore()==null)return;
			this.settings.getStore().color_put(STRINGS[1],this.color);
		}catch(Exception e){ExceptionMonitor.add(e);}
	}
	
	public void applyToEnsemble(Ensemble e) {
		RefractionSession[] _this = RefractionContext.getSessions();
		try{
			if(e==null)return;
			boolean _isshot=false;
			// Leaving the trace loop early skips the shot check
			traces:{
				// The same checkbox value goes to every trace; an ensemble with no traces skips
				// the loop but still reaches the shot check.
				for(int istate=0;istate<e.traceCount();istate++){EnsembleTrace i=e.trace(istate);try{
					i.paintInfo.highlighted=this.traceCheckBox.isSelected();
					if(_this==null)break traces;
				}catch(Exception x){throw(x);}}
				try{
					// A negative result means not a shot ensemble; zero or more counts as one.
					if(Tools_Ensemble.isShotEnsemble(e)>=0)
						_isshot=true;
				}catch(Exception x){throw(x);}
			}
			boolean _isrec=false;
			try{
				if(Tools_Ensemble.isReceiverEnsemble(e)>=0)
					_isrec=true;
			}catch(Exception x){throw(x);}
			try{
				e.highlightColor=this.color;
				// Station highlighting follows the shot check box only for shot or receiver
				// ensembles; any other ensemble is forced to false, whatever the box shows.
				if(_isshot||_isrec){try{e.highlightStation=(this.shotCheckBox.isSelected());}catch(Exception c){throw(c);}}
				else e.highlightStation=false;
			}catch(Exception m){throw(m);}
			try{
				if(_isrec)e.stationLabel=STRINGS[2];
			}catch(Exception m){throw(m);}
			try{
				// Runs after the receiver label, so an ensemble that tests as both shot and
				// receiver ends up with the shot label.
				if(_isshot)e.stationLabel=STRINGS[4];
			}catch(Exception m){throw(m);}
		}catch(Exception exc){ExceptionMonitor.add(exc);}
	}
	
	public GenericObjectListener getListener() {
		return this.listener;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		try{
			if(e.getSource()==this.colorButton){
				// The chooser returns null on cancel, which leaves the color and button unchanged
				// and sends no broadcast.
				Color c = JColorChooser.showDialog(this,STRINGS[6],this.color);
				try{
					if(c!=null){
						this.color=c;
						this.colorButton.setBackground(this.color);
						this.listener.broadcast(this,null);
					}
				}catch(Exception z){throw(z);}
			}
			try{
				if(e.getSource()==this.shotCheckBox)this.listener.broadcast(this,null);
			}catch(Exception y){throw(y);}
			try{
				if(e.getSource()==this.traceCheckBox)this.listener.broadcast(this,null);
			}catch(Exception x){throw(x);}
		}catch(Exception ex){ExceptionMonitor.add(ex);}
	}
	private static final String[] STRINGS;	// String Resources
	static{								// XOR-encoded string data, decoded in length-prefixed segments
		String[] strings = new String[11];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char segmentLength = '\r';
		int position = -1;
		int key = 21;
		boolean lastPart = false;
		while(dataLength>0){
			position++;
			// Each segment's length comes from the char that follows the previous segment; when
			// the first data string is used up, a second one is processed with its own key and
			// starting length, and the loop then stops.
			char[] chars = data.substring(position,position+segmentLength).toCharArray();
			for(int index=0;index<chars.length;index++){
				int mask;
				switch(index%7){
					case 0: mask=107; break;
					case 1: mask=59; break;
					case 2: mask=57; break;
					case 3: mask=102; break;
					case 4: mask=116; break;
					case 5: mask=65; break;
					default: mask=6; break;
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
			segmentLength='\u0010';
			position=-1;
			key=52;
		}
		STRINGS=strings;
	}
}
