/*
 * Builds a wizard page where three mutually exclusive radio buttons pick the delay mode stored in
 * the shared DelayTimeSettings2 object. A row holding a target combo box is created hidden and is
 * shown only while the tie-to-another button is selected. Clicks update the mode at once. onLeave
 * writes the mode and the selected target back into the settings. reset reloads the combo's target
 * names in sorted order. All captions, and the key used to look up the targets, come from the
 * static labels table.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.Wizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings2;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.RefractionUtils;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class DelayTimeOptionsPage extends LinearLayoutWidget implements ItemListener, ActionListener, WizardPage, DocumentListener 
{
	/**
	 * Supplied by the caller; this page writes only its delayMode and tieTarget fields.
	 */
	protected DelayTimeSettings2 settings;
	
	protected JRadioButton noneButton;
	protected JRadioButton zeroMeanButton;
	protected JRadioButton tieToAnotherButton;
	
	/**
	 * The group keeps at most one of the three buttons selected, so at most one of the mode checks
	 * below can match.
	 */
	protected ButtonGroup buttonGroup;
	
	protected LinearLayoutWidget tieOptionsRow;
	protected ComboStringListWrapper targetList;
	
	public DelayTimeOptionsPage(DelayTimeSettings2 settings) 
	{
		super(LinearLayoutWidget.Direction.Vertical, 3, null);
		
		// Only labels[0], [1], [3] and [4] are used as captions; labels[2] is the lookup key in
		// loadTargets.
		this.noneButton = new JRadioButton(labels[3]);
		this.zeroMeanButton = new JRadioButton(labels[4]);	
		this.tieToAnotherButton = new JRadioButton(labels[0]);
		this.buttonGroup = new ButtonGroup();
		
		// A failure here is only reported. For example, a null settings throws at the delayMode
		// assignment, so the listeners and the target row are never set up.
		try 
		{
			// set settings
			
			this.settings = settings;
			
			// create lines
			
			addComponent(noneButton, 0);
			addComponent(zeroMeanButton, 0);
			addComponent(this.tieToAnotherButton, 0);
			
			// button group
			
			this.buttonGroup.add(this.noneButton);
			this.buttonGroup.add(this.zeroMeanButton);
			this.buttonGroup.add(this.tieToAnotherButton);
			
			// select none by default
			
			this.noneButton.setSelected(true);
			// Matching the default button, so the settings are valid even if the page is left
			// without a click.
			this.settings.delayMode = DelayTimeSettings2.DelayMode.None;
			
			// set listeners
			
			this.noneButton.addActionListener(this);
			this.zeroMeanButton.addActionListener(this);
			this.tieToAnotherButton.addActionListener(this);
			
			// target list
			
			this.targetList = new ComboStringListWrapper();
			
			// The combo gets stretch weight 10 against the label's 0, so it takes the extra width.
			this.tieOptionsRow = createHorizontal(3, null, 0);
			this.tieOptionsRow.addComponent(new JLabel(labels[1]), 0);
			this.tieOptionsRow.addComponent(this.targetList, 10);
			
			this.tieOptionsRow.setVisible(false);
			
			addStretch(10);
		}
		catch(Exception exception)
		{
			ExceptionMonitor.add(exception);
		}
	}
	
	/**
	 * Empty until reset calls this. Refreshes RefractionUtils, fetches the list named by
	 * labels[2], sorts it and replaces the combo's contents.
	 */
	protected void loadTargets()
	{
		try 
		{
			// do reload
			
			RefractionUtils.refresh();
			
			// get targets
			
			ArrayList<String> targets = RefractionUtils.getStringList(labels[2]);
			
			// Natural String order is case-sensitive, so "Zeta" sorts before "alpha".
			Collections.sort(targets);
			
			this.targetList.setStringArray(targets);
		}
		catch(Exception exception)
		{
			ExceptionMonitor.add(exception);
		}
	}
	
	@Override
	public void onShow() 
	{
		
	}
	
	/**
	 * Shared by all three buttons; the source is ignored and the mode is re-derived from whichever
	 * button is selected.
	 */
	@Override
	public void actionPerformed(ActionEvent e) 
	{
		try 
		{
			// update mode
			
			if(this.noneButton.isSelected())
				this.settings.delayMode = DelayTimeSettings2.DelayMode.None;
			
			if(this.zeroMeanButton.isSelected())
				this.settings.delayMode = DelayTimeSettings2.DelayMode.ZeroMean;
			
			if(this.tieToAnotherButton.isSelected())
				this.settings.delayMode = DelayTimeSettings2.DelayMode.TieToAnother;
			
			// show tie options if needed
			
			this.tieOptionsRow.setVisible(this.tieToAnotherButton.isSelected());
		}
		catch(Exception exception)
		{
			ExceptionMonitor.add(exception);
		}
	}
	
	@Override
	public void itemStateChanged(ItemEvent e) 
	{
		
	}

	/**
	 * No object listener is offered to the wizard.
	 */
	@Override
	public GenericObjectListener getObjectListener() 
	{
		return null;
	}

	/**
	 * No validation: the wizard may advance even in tie mode with no target chosen.
	 */
	@Override
	public boolean canAdvance() 
	{
		return true;
	}

	/**
	 * Re-reads the buttons rather than trusting the last click, so the settings reflect what is
	 * selected on exit.
	 */
	@Override
	public void onLeave() 
	{
		try 
		{
			// delay mode
			
			if(this.noneButton.isSelected())
				this.settings.delayMode = DelayTimeSettings2.DelayMode.None;
			
			if(this.zeroMeanButton.isSelected())
				this.settings.delayMode = DelayTimeSettings2.DelayMode.ZeroMean;
			
			if(this.tieToAnotherButton.isSelected())
				this.settings.delayMode = DelayTimeSettings2.DelayMode.TieToAnother;
			
			// Copied in every mode, not only in tie mode.
			this.settings.tieTarget = this.targetList.getSelectedString();
		}
		catch(Exception exception)
		{
			ExceptionMonitor.add(exception);
		}
	}

	@Override
	public void reset() 
	{
		try
		{
			// loadTargets already reports its own exceptions; this try only covers a failure in
			// the call itself.
			this.loadTargets();
		}
		catch(Exception exception)
		{
			ExceptionMonitor.add(exception);
		}
	}

	/**
	 * Empty; nothing in this class registers the page as a document listener.
	 */
	@Override
	public void insertUpdate(DocumentEvent e) 
	{
		
	}

	@Override
	public void removeUpdate(DocumentEvent e) 
	{
		
	}

	@Override
	public void changedUpdate(DocumentEvent e) 
	{
		
	}
	
	static private final String[] labels;
	
	// decodes the label table
	static						
	{
		// Fills a five-slot table. Each chunk's length is the character just before it. Every
		// character is XORed with the current key and a position-based salt, then interned and
		// stored in order.
		String[] decoded = new String[5];
		int count = 0;
		String source = "";
		int sourceLength = ""
				.length();
		char chunkLength = '>';
		int offset = -1;
		outer: while (true)
		{
			if (sourceLength == 0) { labels = decoded; break outer; }
			int key = 45;
			offset++;
			String chunk = source.substring(offset, offset + chunkLength);
			int stage = -1;
			while (true)
			{
				int currentStage = stage;
				int stageCopy = stage;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				char[] buffer = chars;
				int currentKey = key;
				int position = 0;
				while (true)
				{
					int remaining = charCount;
					char[] bufferCopy = buffer;
					int keyCopy = currentKey;
					charCount = remaining;
					if (remaining <= position)
					{
						String value = new String(buffer).intern();
						int countCopy = charCount;
						// Stage -1 covers the first source. When it runs out, the loop moves on to
						// a second source with key 93 and stage 0. Stage 0 assigns labels once its
						// own source is used up.
						switch (currentStage)
						{
							case 0:
								decoded[count++] = value;
								if ((offset += chunkLength) < sourceLength)
								{
									chunkLength = source.charAt(offset);
									break;
								}
								labels = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((offset += chunkLength) < sourceLength)
								{
									chunkLength = source.charAt(offset);
									continue outer;
								}
								source = "";
								sourceLength = ""
										.length();
								chunkLength = '\u001a';
								offset = -1;
								break;
						}
						key = 93;
						offset++;
						chunk = source.substring(offset, offset + chunkLength);
						stage = 0;
						break;
					}
					char[] target = buffer;
					int mixKey = currentKey;
					int charIndex = position;
					char original = target[charIndex];
					int salt;
					// The salt repeats every seven positions. Because XOR is its own inverse,
					// applying the same key and salt restores the character.
					switch (position % 7)
					{
						case 0:
							salt = 1;
							break;
						case 1:
							salt = 115;
							break;
						case 2:
							salt = 1;
							break;
						case 3:
							salt = 124;
							break;
						case 4:
							salt = 56;
							break;
						case 5:
							salt = 49;
							break;
						default:
							salt = 58;
							break;
					}
					target[charIndex] = (char) (original ^ (mixKey ^ salt));
					position++;
				}
			}
		}
	}
}
