/*
 * Shows a pick plane for one ensemble next to a column of controls: a distance readout, auto-pick,
 * apply, outlier removal with a threshold, and a session-wide checkbox. Events from the embedded
 * PickPlaneWidget are passed on through this widget's own broadcaster, so listeners only need to
 * watch this widget. Button clicks act on the ensemble last given to setEnsemble, through the
 * RefractionSession singleton. The checkbox mirrors RefractionSession.updateBranchOption in both
 * directions through the global Messenger. Every label, header name and column name comes by index
 * from the static strings table.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Data.Column_Int;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayTimeCalculator;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class DelayTimePickWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener, Messenger.Listener {
    protected PickPlaneWidget pickWidget;
    protected JButton autoPickButton;
    protected JButton applyButton;
    protected JLabel distanceLabel = new JLabel("", SwingConstants.CENTER);
    protected Ensemble ensemble;
    protected PickPlaneEnum pickPlane;

	protected JTextField thresholdField;
	protected JButton removeButton;
	
	protected JCheckBox optionCheckBox;
	/**
	 * Listeners on this object are told when the pick plane changes or when outliers have been
	 * removed; the broadcast carries this widget and a null value.
	 */
	protected GenericObjectListener broadcaster;
	
	public GenericObjectListener getBroadcaster() {
		return broadcaster;
	}
	
	public DelayTimePickWidget() {
		super(Direction.Horizontal, 0, null);
		
		// These three are built before the try block, so they exist even if building the layout
		// below throws.
		thresholdField = new JTextField(strings[6]);
		optionCheckBox = new JCheckBox(strings[4]);
		broadcaster = new GenericObjectListener();
		
		try {
			RefractionSession rs = RefractionSession.getInstance();
			
			pickWidget = new PickPlaneWidget();
			pickWidget.getBroadcaster().addListener(this);
			
			// The pick plane gets stretch weight 10, and the control column added after it gets
			// none, so the plane takes the spare horizontal room.
			addComponent(pickWidget, 10);
			
			LinearLayoutWidget vb = createVertical(4, null, 0);
			
			vb.addComponent(distanceLabel, 0);
			distanceLabel.setForeground(Color.blue);
			distanceLabel.setBorder(BorderFactory.createRaisedBevelBorder());
			
			autoPickButton = vb.createButton(strings[0], this, 0);
			applyButton = vb.createButton(strings[7], this, 0);
			
			LinearLayoutWidget alignmentVertical = vb.createVertical(0,  null, 0);
			alignmentVertical.setBorder(BorderFactory.createRaisedBevelBorder());
			
			removeButton = alignmentVertical.createButton(strings[2], this, 0);
			
			alignmentVertical.addHorzPair(new JLabel(strings[9]), 0, thresholdField, 9);

			vb.addStretch(10);
			vb.createLabel(strings[1], SwingConstants.LEFT, 0);
			
			vb.addStretch(10);
			
			LinearLayoutWidget checkBoxes = vb.createVertical(0, null, 0);
			
			JLabel l = new JLabel(strings[5]);
			
			checkBoxes.addComponent(l, 0);
			
			JLabel l2 = new JLabel(strings[8]);
			
			checkBoxes.addComponent(l2, 0);
			
			checkBoxes.addComponent(optionCheckBox, 0);
			optionCheckBox.addActionListener(this);
			// Starts from the session's current value; later changes arrive through
			// handleMessenger.
			optionCheckBox.setSelected(rs.updateBranchOption);
			
	        Tools_FontChanger.changeSizeOfFont(this, -2, null, true);

			// Registered last, so a message can only reach this widget after the checkbox exists.
			Messenger.singleton().addListener(this);
			
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	public void handleMessenger(Messenger.Message message, Object arg0, Object arg1) {
		try {
			
			if (message == Messenger.Message.UpdateBranchOptionChanged) {
				
			   	RefractionSession rs = RefractionSession.getInstance();
		    	// Reads the value back from the session rather than from the message arguments, so
		    	// the checkbox always matches the shared flag.
		    	optionCheckBox.setSelected(rs.updateBranchOption);
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	// an event from the pick widget
	// forward it to any listeners
	public void handleGenericObjectListener(Object object, Object newValue) {
		try {
			
			if (object == pickWidget)
				broadcaster.broadcast(this, null);
	
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}	
	
	public void setPickPlane(PickPlaneEnum p) {
		pickPlane = p;
		// Also passed to the pick widget, which draws the picks for that plane.
		pickWidget.setPickPlane(p);
		repaint();
	}
	
	public void setEnsemble(Ensemble ensemble) {
		
		try {
			this.ensemble = ensemble;
			
			pickWidget.setEnsemble(ensemble);
			
			if (this.ensemble != null) {
				Ensemble.PredictedCoordinates pc = this.ensemble.predictedCoordinates();
				
				// Straight-line distance of the predicted offset; the 1e-6 keeps the square root's
				// argument above zero when both deltas are zero. For deltaX 3 and deltaY 4 this is
				// sqrt(25.000001), about 5.0.
				double distance = Math.sqrt(1e-6 + pc.deltaX * pc.deltaX + pc.deltaY * pc.deltaY);
				
				// note atan2 param order
				// angle in degrees
				double heading = 180.0 * Math.atan2(pc.deltaY, pc.deltaX)/3.1416;
				
				// Adding 0.5 before truncating rounds to the nearest whole number, so 4.6 shows as
				// 5 and 4.4 as 4.
				String s = Integer.toString((int)(0.5 + distance)) ;
				
				distanceLabel.setText(strings[11] + s + strings[3]);
			} else
				distanceLabel.setText(" ");
			
			repaint();
			
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}		
	}
	
	public void removeOutliers() {
		
		try {
			// if ensemble not valid, don't do anything
			
			if (ensemble == null)
				return;
			
			Column_Int goodTraces = new Column_Int();
			
			// The threshold is read from the text field each time this runs, so edits take effect
			// on the next click without any further step.
			float threshold = (float)(Tools_Widget.extractDouble(thresholdField, 20, 5, 500));
			
			int goodTraceCount = 0;

			EnsembleHeaderDictionary d = ensemble.dictionary();
			
			int pickErrorIndex = d.getEntryIndex(strings[10], strings[12]);
			
			int offsetIndex = ensemble.dictionary().getEntryIndex(strings[14], strings[13]);

			// Runs before the loop, which then reads each trace's pick error data.
			DelayTimeCalculator.getInstance().calculate(ensemble);

			for (int t = 0;t < ensemble.traceCount();t++) {

				EnsembleTrace.DelayTimePickError pde = ensemble.trace(t).delayTimePickErrorData();
				
				// Only traces with a source index of at least 1 and a pick error strictly above
				// the threshold are rejected. Their pick error header is set to -9999, and the
				// header value at offsetIndex is collected so the same rows can be found in the
				// trace table.
				if (pde.sourceIndex >= 1 && pde.pickError > threshold) {
					ensemble.trace(t).header().putFloat(pickErrorIndex, -9999.0F);
			
					long s = ensemble.trace(t).header().getLong(offsetIndex);
					
					goodTraces.putLong(goodTraceCount++, s);
				}
			}
			
			// When no trace was rejected, the table is not touched, nothing is saved and no
			// broadcast is sent.
			if (goodTraceCount > 0) {
				
				RefractionSession rs = RefractionSession.getInstance();
				
				int fbpIndex = rs.getTraceData().traceTable().column_indexOfColumn(strings[15]);
				
				// With fewer than two entries there is nothing to sort.
				if (goodTraceCount >= 2)
					goodTraces.sort(goodTraceCount);
				
				for (int t = 0;t < goodTraceCount;t++) {
					
					long id = goodTraces.getLong(t);
					
					// Each collected id selects a row in the session trace table, where the column
					// found by name gets -9999.
					rs.getTraceData().traceTable().putFloat(id, fbpIndex, -9999.0F);
				}
				
		    	// Saves the edited table section once, after every row has been written, rather
		    	// than once per row.
		    	rs.getTraceData().traceTable().saveCurrentSection();
				
				broadcaster.broadcast(this, null);			
			}
				
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}	

	@Override
    public void actionPerformed(ActionEvent event) {
		
		try {
			RefractionSession rs = RefractionSession.getInstance();
			
			if (event.getSource() == optionCheckBox) {
				rs.updateBranchOption = optionCheckBox.isSelected();
				
				// Lets other widgets that show this option update themselves from the session
				// value.
				Messenger.broadcast(Messenger.Message.UpdateBranchOptionChanged, this, null);
				
			} else if (event.getSource() == removeButton) {
				
				removeOutliers(); 
				
			} else if (event.getSource() == applyButton) {
				
				int shotIndex = Tools_Ensemble.isShotEnsemble(ensemble);
				int receiverIndex = Tools_Ensemble.isReceiverEnsemble(ensemble);
				
				// The two checks are independent, so an ensemble recognised as both a shot and a
				// receiver ensemble is applied both ways.
				if (shotIndex >= 1)
					rs.applyShotEnsemble(ensemble, shotIndex);
				
				if (receiverIndex >= 1)
					rs.applyReceiverEnsemble(ensemble, receiverIndex);				
				
			} else if (event.getSource() == autoPickButton) {
				
				Ensemble.PredictedCoordinates pc = ensemble.predictedCoordinates();
				
				// The predicted pick point is the original position moved by the predicted delta;
				// for originalX 100 and deltaX 25, h is 125.
				double h = pc.originalX + pc.deltaX;
				double v = pc.originalY + pc.deltaY;
				
				int shotIndex = Tools_Ensemble.isShotEnsemble(ensemble);
				int receiverIndex = Tools_Ensemble.isReceiverEnsemble(ensemble);
				
				// Unlike apply, this checks receiver first and only falls back to shot when the
				// ensemble is not a receiver ensemble.
				if (receiverIndex >= 1)
					rs.autoPickReceiver(receiverIndex, h, v);
				else if (shotIndex >= 1)
					rs.autoPickShot(shotIndex, h, v);
				
			}

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	

	/**
	 * Filled once by the static block below; the constructor and methods read it only by fixed
	 * index.
	 */
	private static final String[] strings;
	
	// decodes the string table used for labels and header lookups
	static {
		String[] decoded = new String[16];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		// length of the next encoded string
		int partLength = 26;
		int pos = -1;
		// xor base of the current data segment
		int base = 120;
		boolean lastSegment = false;
		while (dataLength > 0)
		{
			pos++;
			// Each piece is taken from just after the current position, and its length was read
			// from the preceding character.
			char[] assembledArray = data.substring(pos, pos + partLength).toCharArray();
			for (int j = 0; j < assembledArray.length; j++)
			{
				int v;
				switch (j % 7)
				{
				case 0:
					v = 58;
					break;
				case 1:
					v = 97;
					break;
				case 2:
					v = 16;
					break;
				case 3:
					v = 31;
					break;
				case 4:
					v = 64;
					break;
				case 5:
					v = 83;
					break;
				default:
					v = 11;
				}
				// Each character is XORed with the segment base combined with one of seven values,
				// chosen by the character's position modulo 7.
				assembledArray[j] = (char) (assembledArray[j] ^ (base ^ v));
			}
			decoded[count++] = new String(assembledArray).intern();

			pos += partLength;
			if (pos < dataLength) {
				// The character right after a piece gives the length of the next piece.
				partLength = data.charAt(pos);
				continue;
			}
			if (lastSegment)
				break;
			// switch to the second data segment
			data = "";
			dataLength = data.length();
			// The second segment starts with its own first length and its own base; lastSegment
			// makes the loop stop once that segment is used up.
			partLength = 5;
			pos = -1;
			base = 92;
			lastSegment = true;
		}
		strings = decoded;
	}
}
