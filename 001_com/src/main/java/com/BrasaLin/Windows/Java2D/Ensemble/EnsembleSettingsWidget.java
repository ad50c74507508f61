/*
 * A Swing settings panel edits how an EnsemblePaintable is drawn: two checkboxes with colour
 * buttons, min and max text fields, enable, option and flag checkboxes, and a pair of radio
 * buttons with a count field. Each persistent control is registered in a LayoutOptions together
 * with a parameter name and a default, and that object loads, resets and stores their values
 * through a ParameterTree. applyTo copies the current state into a paintable, and every action
 * event ends in a broadcast on changeListener so that subscribers can re-apply it. Exceptions are
 * passed to ExceptionMonitor rather than thrown to the caller.
 */
package com.BrasaLin.Windows.Java2D.Ensemble;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Tools.ButtonDirection;
import com.BrasaLin.Windows.Java2D.Paintables.EnsemblePaintable;
import com.BrasaLin.Windows.Shared.LayoutOptions;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class EnsembleSettingsWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener
	{
	/**
	 * The field initializers read labels, which the static block fills during class initialization
	 * before any instance exists, so that block's later position in the file does no harm.
	 */
	protected JCheckBox firstCheckBox = new JCheckBox(labels[2]);
	protected JButton firstColorButton;
	/**
	 * The two colours are plain fields and are not part of settings, so load, reset and store
	 * leave them alone; only the colour chooser, setColors and applyTo touch them.
	 */
	protected Color firstColor = Color.BLACK;
	
	protected JCheckBox secondCheckBox = new JCheckBox(labels[1]);
	protected JButton secondColorButton;
	protected Color secondColor = Color.RED;
	protected JCheckBox enabledCheckBox = new JCheckBox(labels[7]);
	protected JCheckBox optionCheckBox = new JCheckBox(labels[24]);
	
	protected JTextField minField = new JTextField("");
	protected JTextField maxField = new JTextField("");
	/**
	 * Subscribers register through getChangeListener(); actionPerformed broadcasts with this panel
	 * as the sender and a null message.
	 */
	protected GenericObjectListener changeListener = new GenericObjectListener();
	
	public GenericObjectListener getChangeListener()
		{ return this.changeListener; }

	/********************************************************************************
	'
	' FUNCTION:	setMinMax()
	'
	********************************************************************************/
	public void
	setMinMax(double min, double max)
		{
		try
			{
			// Setting text from code fires no ActionEvent, so filling these fields causes no
			// broadcast; for example, min 0.5 shows as "0.5".
			this.minField.setText(Double.toString(min));
			this.maxField.setText(Double.toString(max));
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			}
		}

	protected JCheckBox flagCheckBox = new JCheckBox(labels[12]);
	
	protected JRadioButton firstRadioButton = new JRadioButton(labels[11]);
	protected JRadioButton secondRadioButton = new JRadioButton(labels[17]);
	/**
	 * The group makes the two radio buttons mutually exclusive, so selecting one clears the other.
	 */
	protected ButtonGroup radioGroup = new ButtonGroup();
	protected JTextField countField = new JTextField("");
	
	protected LayoutOptions settings = new LayoutOptions();
	
	/**
	 * This listener method is left empty, so any message it receives has no effect.
	 */
	public void
	handleGenericObjectListener(Object sender, Object message)
		{
		}
	
	/********************************************************************************
	'
	' FUNCTION:	EnsembleSettingsWidget - Constructor
	'
	********************************************************************************/
	public
	EnsembleSettingsWidget(String caption)
		{
		// The title comes from labels[0]; the caption argument only decides, further down, whether
		// a trailing stretch is added.
		super(LinearLayoutWidget.Direction.Vertical, 0, labels[0]);
		
		try
			{
			LinearLayoutWidget row1 = createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
			row1.addComponent(firstCheckBox, 0);
			firstCheckBox.setSelected(true);
			firstCheckBox.addActionListener(this);
			// The factory receives this panel as the listener, so colour button clicks arrive in
			// actionPerformed and are told apart by their source.
			firstColorButton = com.BrasaLin.Tools.ToolButtonFactory.createButton(row1, ButtonDirection.Color, labels[13], this);
			
			row1.addStretch(10);
			
			row1.addComponent(secondCheckBox, 0);
			secondCheckBox.setSelected(false);
			secondCheckBox.addActionListener(this);
			secondColorButton = com.BrasaLin.Tools.ToolButtonFactory.createButton(row1, ButtonDirection.Color, labels[18], this);
			
			LinearLayoutWidget row2 = createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
			row2.addComponent(new JLabel(labels[16]), 0);
			row2.addComponent(minField, 10);
			
			row2.addComponent(new JLabel(labels[5]), 0);
			row2.addComponent(maxField, 10);
			
			row2.addComponent(optionCheckBox, 0);
			// A text field fires its action only when Enter is pressed, so typing alone does not
			// broadcast; applyTo still reads whatever text is present.
			maxField.addActionListener(this);
			minField.addActionListener(this);
			optionCheckBox.addActionListener(this);
			// setSelected fires no ActionEvent, so these initial states do not trigger a broadcast
			// while the panel is being built.
			optionCheckBox.setSelected(true);

			this.addComponent(enabledCheckBox, 0);
			enabledCheckBox.addActionListener(this);
			enabledCheckBox.setSelected(true);

			this.addComponent(flagCheckBox, 0);
			flagCheckBox.addActionListener(this);
			flagCheckBox.setSelected(false);
			
			LinearLayoutWidget radios = createVertical(0, labels[3], 0);
				{
				radios.addComponent(firstRadioButton, 0);
				radios.addComponent(secondRadioButton, 0);
				firstRadioButton.addActionListener(this);
				radioGroup.add(firstRadioButton);
				secondRadioButton.addActionListener(this);
				radioGroup.add(secondRadioButton);
				firstRadioButton.setSelected(true);
				radios.addHorzPair(new JLabel(labels[6]), 0, countField, 10);
				countField.addActionListener(this);
				// The first radio button was just selected, so the count field starts disabled;
				// actionPerformed keeps it in step afterwards.
				countField.setEnabled(secondRadioButton.isSelected());
				}

			if (caption == null)
				this.addStretch(10);
		
			Tools_FontChanger.changeSizeOfFont(this, -2, null, true);

			// These checkbox defaults match the selections made above (true, false, true, true,
			// false), so resetSettings restores the state the panel had when it was built.
			settings.addParameter(labels[14], enabledCheckBox, true);
			settings.addParameter(labels[23], secondCheckBox, false);
			settings.addParameter(labels[19], firstCheckBox, true);
			settings.addParameter(labels[25], optionCheckBox, true);
			settings.addParameter(labels[26], flagCheckBox, false);
			settings.addParameter(labels[10], countField, "");
			settings.addParameter(labels[9], minField, labels[22]);
			settings.addParameter(labels[4], maxField, labels[20]);
			}
		catch (Exception e) { ExceptionMonitor.add(e); }
		}

	/********************************************************************************
	'
	' FUNCTION:	setEnabledFlag()
	'
	********************************************************************************/
	public void
	setEnabledFlag(boolean value)
		{
		try
			{
			this.enabledCheckBox.setSelected(value);
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			}
		}

	/**************************************************************************
	'
	' FUNCTION:	loadParameters
	'
	**************************************************************************/
	public void
	loadParameters(ParameterTree paramTree)
		{
		try
			{
			// Only the subtree under the labels[8] key is read; a failure here, such as a null
			// tree, is logged and the controls keep their current values.
			settings.load(paramTree.ParameterTree_get(labels[8]));
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			}
		}

	/********************************************************************************
	'
	' FUNCTION:	resetSettings
	'
	********************************************************************************/
	public void
	resetSettings()
		{
		try
			{
			// Reset fires no action, so subscribers are not told; callers that need a repaint must
			// call applyTo themselves.
			settings.reset();
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			}
		}

	/********************************************************************************
	'
	' FUNCTION:	selectSecondRadio()
	'
	********************************************************************************/
	public void
	selectSecondRadio()
		{
		try
			{
			// The ButtonGroup clears the first radio button, and the count field has to be enabled
			// here because setSelected does not reach actionPerformed.
			this.secondRadioButton.setSelected(true);
			this.countField.setEnabled(true);
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			}
		}

	/********************************************************************************
	'
	' FUNCTION:	setColorFlags()
	'
	********************************************************************************/
	public void
	setColorFlags(boolean second, boolean first)
		{
		// Unlike the other setters, this one has no try block, and it does not broadcast.
		this.secondCheckBox.setSelected(second);
		this.firstCheckBox.setSelected(first);
		}

	/********************************************************************************
	'
	' FUNCTION:	setOptionFlag()
	'
	********************************************************************************/
	public void
	setOptionFlag(boolean value)
		{
		try
			{
			this.optionCheckBox.setSelected(value);
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			}
		}

	/********************************************************************************
	'
	' FUNCTION:	applyTo
	'
	********************************************************************************/
	public void
	applyTo(EnsemblePaintable PP)
		{
		try
			{
			PP.optionEnabled	=	this.optionCheckBox.isSelected();
			// All assignments share one try, so if one extraction throws, the paintable keeps the
			// fields already written and the rest stay as they were.
			PP.maxValue			=	(float) Tools_Widget.extractDouble(this.maxField, 1.2, 1.0, 20.0);
			PP.minValue			=	(float) Tools_Widget.extractDouble(this.minField, 1.2, 0.5, 20.0);
			PP.enabled			=	this.enabledCheckBox.isSelected();
			PP.firstEnabled		=	this.firstCheckBox.isSelected();
			PP.firstColor		=	this.firstColor;
			PP.secondEnabled	=	this.secondCheckBox.isSelected();
			PP.secondColor		=	this.secondColor;
			PP.flagEnabled		=	this.flagCheckBox.isSelected();
			PP.firstRadioSelected	=	this.firstRadioButton.isSelected();
			PP.count			=	Tools_Widget.extractInteger(this.countField, 5, 2, 20);
			}
		catch (Exception e) { com.SoldeBex.Shared.ExceptionMonitor.add(e); }
		}

	/********************************************************************************
	'
	' FUNCTION:	setColors
	'
	********************************************************************************/
	public void
	setColors(Color C1, Color C2)
		{
		try
			{
			// No null check is made, so a null colour passes through applyTo unchanged.
			this.secondColor = C2;
			this.firstColor = C1;
			}
		catch (Exception e) { ExceptionMonitor.add(e); }
		}

	/********************************************************************************
	'
	' FUNCTION:	actionPerformed
	'
	********************************************************************************/
	@Override
	public void
	actionPerformed(ActionEvent evt)
		{
		try
			{
			if (evt.getSource() == this.secondColorButton)
				{
				// A null result means the dialog was cancelled; returning here skips the
				// broadcast, so a cancelled pick leaves the colour unchanged and notifies nobody.
				Color C = JColorChooser.showDialog(this, labels[21], this.secondColor);
				if (C == null)
					return;

				this.secondColor = C;
				}
			if (evt.getSource() == this.firstColorButton)
				{
				Color C = JColorChooser.showDialog(this, labels[15], this.firstColor);
				if (C == null)
					return;
				
				this.firstColor = C;
				}
			
			// Every other source, such as a checkbox, a radio button or Enter in a field, falls
			// through to here; the count field is usable only while the second radio button is
			// selected, and then subscribers are notified.
			countField.setEnabled(secondRadioButton.isSelected());
			changeListener.broadcast(this, null);
			}
		catch (Exception e) { com.SoldeBex.Shared.ExceptionMonitor.add(e); }
		}

	
	private static final String[] labels;

	// Decodes the encoded label table.
	static
		{
		// There are 27 slots, and each decoded chunk goes into the next one in the order it is
		// read.
		String[] strings = new String[27];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		// The first chunk's length is given here; every later chunk is preceded by one char
		// holding its length, which is read at pos before pos++ moves onto the chunk.
		char chunkLength = '\u0016';
		int pos = -1;
		// The outer loop walks the first data string with key 91; the default branch then switches
		// to a second string with key 50 and pass 0, and in that pass running out of data ends the
		// whole decode.
		decode: while (dataLength > 0)
			{
			int key = 91;
			pos++;
			String chunk = data.substring(pos, pos + chunkLength);
			int pass = -1;
			while (true)
				{
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int index = 0;
				while (true)
					{
					if (charCount <= index)
						{
						String decoded = new String(chars).intern();
						switch (pass)
							{
							case 0:
								strings[count++] = decoded;
								if ((pos += chunkLength) < dataLength)
									{
									chunkLength = data.charAt(pos);
									break;
									}
								break decode;
							default:
								strings[count++] = decoded;
								if ((pos += chunkLength) < dataLength)
									{
									chunkLength = data.charAt(pos);
									continue decode;
									}
								// The state is reset for the second string: chunk length 9, and
								// pos back at -1 so that the pos++ below starts at 0.
								data = "";
								dataLength = "".length();
								chunkLength = '\t';
								pos = -1;
								break;
							}
						key = 50;
						pos++;
						chunk = data.substring(pos, pos + chunkLength);
						pass = 0;
						break;
						}
					int mask;
					switch (index % 7)
						{
						case 0:
							mask = 1;
							break;
						case 1:
							mask = 50;
							break;
						case 2:
							mask = 95;
							break;
						case 3:
							mask = 33;
							break;
						case 4:
							mask = 90;
							break;
						case 5:
							mask = 121;
							break;
						default:
							mask = 31;
							break;
						}
					// Each char is XORed with key ^ mask, with mask cycling through seven values
					// by index % 7; for example, index 8 gives mask 50, so key 91 yields 91 ^ 50 =
					// 105, while key 50 yields 0 and leaves that char unchanged.
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
					}
				}
			}
		// The array is assigned once, after all chunks are read; the fields above index into it.
		labels = strings;
		}
	


	/** writes the widget's settings into the parameter tree last given to {@link #loadParameters} */
	public void storeParameters()
		{
		try
			{
			// Any failure is logged and not rethrown, so callers cannot tell whether the store
			// succeeded.
			settings.storeParameters();
			}
		catch (Exception e) { ExceptionMonitor.add(e); }
		}
}
