/*
 * Edits the sequence settings held by the RefractionSession singleton in an application-modal
 * dialog. The constructor loads the session values into check boxes and text fields and adds a
 * SequenceWidget built around the session's sequence worker. It then shows the dialog, so
 * construction blocks until the dialog closes. Pressing OK range-checks each field, writes every
 * value back to the session, saves it and disposes the dialog; closing the window leaves the
 * session unchanged. Angles are shown in degrees but stored in radians.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Ensemble.Sequence.SequenceWidget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.Timer;

public class SequenceSettingsDialog extends JDialog implements ActionListener
{
	
	protected SequenceWidget sequenceWidget;
	protected JCheckBox flagBox;
	protected JTextField valueField;
	protected JTextField maxField;
	protected JCheckBox angleFlagBox;
	protected JTextField startAngleField;
	protected JTextField endAngleField;
	protected JCheckBox enableBox;
	protected JButton okButton;
	protected Timer timer;
	
	public SequenceSettingsDialog()
	{
		flagBox = new JCheckBox(strings[11]);
		valueField = new JTextField("");
		maxField = new JTextField(strings[15]);
		angleFlagBox = new JCheckBox(strings[14]);
		startAngleField = new JTextField(strings[13]);
		endAngleField = new JTextField(strings[7]);
		enableBox = new JCheckBox(strings[1]);
		// Registered with this as listener, so every one-second tick reaches actionPerformed,
		// where the timer branch does nothing.
		timer = new Timer(1000, this);
		
		try
		{
			RefractionSession session = RefractionSession.getInstance();
			
			
			LinearLayoutWidget layout = LinearLayoutWidget.vert(5, null);
			
			
			getContentPane().setLayout(new BorderLayout());
			
			
			EnsembleWorker_Sequence sequenceWorker = RefractionSession.getInstance().getSequenceWorker();
			
			// Listeners already registered on the shared worker are removed before a new
			// SequenceWidget is attached to it.
			sequenceWorker.removeAllListeners();
			
			sequenceWidget = new SequenceWidget(sequenceWorker);
			
			sequenceWorker.setSelectedIndex(0);
			
			enableBox.setSelected(session.isSequenceEnabled());
			layout.addComponent(enableBox, 0);
			
			GridLayoutWidget sequenceLayout0 = layout.createGridLayoutWidget(0, strings[8], 0);
			
			sequenceLayout0.addSimple(0, new JLabel(""), flagBox);
			
			sequenceLayout0.addSimple(1, new JLabel(strings[12]), valueField);
			
			sequenceLayout0.addSimple(2, new JLabel(strings[5]), maxField);
			
			flagBox.setSelected(session.isFlagSet());
			valueField.setText(Double.toString(session.getValue()));
			maxField.setText(Double.toString(session.getMax()));
			
			GridLayoutWidget sequenceLayout1 = layout.createGridLayoutWidget(0, strings[4], 0);
			
			sequenceLayout1.addSimple(0, new JLabel(""), angleFlagBox);
			
			sequenceLayout1.addSimple(1, new JLabel(strings[10]), startAngleField);
			
			sequenceLayout1.addSimple(2, new JLabel(strings[2]), endAngleField);
			
			angleFlagBox.setSelected(session.isAngleFlag());
			// Converts radians to degrees for display; a stored PI/4 shows as 180*(PI/4)/PI =
			// 45.0.
			startAngleField.setText(Double.toString(180.0*session.getStartAngle()/Math.PI));
			endAngleField.setText(Double.toString(180.0*session.getEndAngle()/Math.PI));
			
			layout.addComponent(sequenceWidget, 10);
			sequenceWidget.setBorder(BorderFactory.createLineBorder(Color.black));
			
			getContentPane().add(layout, strings[6]);
			
			
			LinearLayoutWidget buttonsLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			
			buttonsLayout.addStretch(10);
			
			okButton = buttonsLayout.createButton(strings[9], this, 0);
			
			buttonsLayout.addStretch(10);
			
			getContentPane().add(buttonsLayout, strings[3]);
			
			
			// The modality is set before setVisible, so the call below blocks the constructor
			// until the dialog is disposed.
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			
			pack();
			setSize(getSize().width+190, getSize().height+500);
			setTitle(strings[0]);
			setLocationRelativeTo(null);
			
			// Started before setVisible because the modal call does not return until the dialog
			// closes.
			timer.start();
			
			setVisible(true);
			requestFocus();
		}
		catch(Exception exception)
		{
			ExceptionMonitor.add(exception);
		}
		
		return;
	}
	
	
	
	
	
	// -- OVERRIDDEN METHOD --------------------------------------------------------------------------------------------
	
	
	@Override
	public void actionPerformed(ActionEvent actionEvent)
	{
		try
		{
			double value;
			double max;
			double startAngle;
			double endAngle;
			
			
			RefractionSession session = RefractionSession.getInstance();
			
			
			// The OK and timer checks are separate ifs on the event source; a timer tick fails
			// this test and falls through.
			if(actionEvent.getSource() == okButton)
			{
				session.setSequenceEnabled(enableBox.isSelected());
				
				session.setFlag(flagBox.isSelected());
				
				// extractDouble takes a default, a minimum and a maximum; here the default is 0
				// and the range is 0 to 30000.
				value = Tools_Widget.extractDouble(valueField, 0.0, 0.0, 30000.0);
				// The default and the lower limit are both value + 100, so with value 250 both are
				// 350; the upper limit stays 30000.
				max = Tools_Widget.extractDouble(maxField, value + 100.0, value + 100.0, 30000.0);
				
				session.setValue(value);
				session.setMax(max);
				
				// Degrees become radians after the range check: start uses default 0 within -360
				// to 360, end default 45 within 2 to 90, so an end of 90 is stored as PI/2.
				startAngle = Math.PI*Tools_Widget.extractDouble(startAngleField, 0.0, -360.0, 360.0)/180.0;
				endAngle = Math.PI*Tools_Widget.extractDouble(endAngleField, 45.0, 2.0, 90.0)/180.0;
				
				session.setAngleFlag(angleFlagBox.isSelected());
				session.setStartAngle(startAngle);
				session.setEndAngle(endAngle);
				// If any earlier step throws, the catch logs it and skips dispose, so the dialog
				// stays open, and setters that already ran have changed the session.
				session.saveSession();
				
				this.dispose();
			}
			
			
			if(actionEvent.getSource() == timer) //Timer Expired
			{
				
			}
			
			
			return;
		}
		catch(Exception exception)
		{
			ExceptionMonitor.add(exception);
			return;
		}
	}
	
	
	
	
	
	// -- STATIC CONSTANTS --------------------------------------------------------------------------------------------
	
	
	private static final String[] strings;
	
	// Decodes the encrypted string table in chunks, each prefixed by its length
	static
	{
		String[] decoded = new String[16];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = ' ';
		int position = -1;
		
		outer:
		while(true)
		{
			if(dataLength == 0) { strings = decoded; break; }
			int seed = 67;
			position++;
			// Each chunk starts one character past position and spans chunkLength characters; the
			// character right after a chunk gives the next chunk's length.
			String chunk = data.substring(position, position + chunkLength);
			int stage = -1;
			
			while(true)
			{
				char[] chars = chunk.toCharArray();
				for(int index = 0; index < chars.length; index++)
				{
					int key;
					switch(index % 7)
					{
					case 0:
						key = 77;
						break;
						
					case 1:
						key = 49;
						break;
						
					case 2:
						key = 70;
						break;
						
					case 3:
						key = 46;
						break;
						
					case 4:
						key = 77;
						break;
						
					case 5:
						key = 108;
						break;
						
					default:
						key = 93;
						break;
					}
					
					// Each character is XORed with the seed combined with a key chosen by its
					// index modulo 7; the seed is 67 for the first block and 84 for the second.
					chars[index] = (char)(chars[index] ^ (seed ^ key));
				}
				
				decoded[count++] = new String(chars).intern();
				position += chunkLength;
				
				if(position < dataLength)
				{
					chunkLength = data.charAt(position);
					if(stage != 0)
					{
						continue outer;
					}
				}
				else if(stage == 0)
				{
					strings = decoded;
					break outer;
				}
				else
				{
					// Once the first block is used up, decoding moves to a second block whose
					// first chunk is 20 characters long; stage 0 makes the end of that block
					// finish the table.
					data = "";
					dataLength = "".length();
					chunkLength = '\u0014';
					position = -1;
				}
				
				seed = 84;
				position++;
				chunk = data.substring(position, position + chunkLength);
				stage = 0;
			}
		}
	}
	
}
