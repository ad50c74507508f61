/*
 * Shows a vertical wizard page of explanatory HTML text and two radio buttons in one ButtonGroup,
 * letting the user choose between the AlwaysUseDeepestRefractor and JustUseIntermediateDatum
 * refractor modes of the shared DelayTimeSettings2. reset copies the settings' mode into the
 * radios and onLeave writes the selected radio back, so the settings object carries the choice
 * between pages. The item, action and show callbacks do nothing. Label and description text comes
 * from a static table decoded once when the class loads.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.Wizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings2;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings2.RefractorMode;
import com.BrasaLin.Windows.Shared.HtmlTextBuilder;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

/**
 * refractor mode wizard page.
 */
public class RefractorModePage extends LinearLayoutWidget implements ItemListener, ActionListener, WizardPage
{
	// fields
	protected DelayTimeSettings2 settings;

	/**
	 * The group makes the two radios mutually exclusive, so onLeave can match at most one branch.
	 */
	protected ButtonGroup group = new ButtonGroup();
	protected JRadioButton deepestRadio;
	protected JRadioButton intermediateRadio;

	/**
	 * initialize.
	 * @param settings settings
	 */
	public RefractorModePage(DelayTimeSettings2 settings)
	{
		super(LinearLayoutWidget.Direction.Vertical, 3, null);

		try
		{
			String[] labels = RefractorModePage.labels;

			HtmlTextBuilder builder = new HtmlTextBuilder();

			builder.addLine(labels[2]);
			builder.addLine(labels[3]);
			builder.addLine(labels[7]);

			// Each HtmlTextBuilder is rendered to HTML and placed in a JLabel, which Swing shows
			// as multi-line text.
			this.addComponent(new JLabel(builder.toHtml()), 0);

			this.createGapLabel(10);

			builder = new HtmlTextBuilder();
			builder.addLine(labels[1]);

			this.addComponent(new JLabel(builder.toHtml()), 0);

			this.createGapLabel(20);

			deepestRadio = new JRadioButton(labels[14]);
			intermediateRadio = new JRadioButton(labels[0]);

			group.add(deepestRadio);
			group.add(intermediateRadio);

			// Deepest refractor is preselected, so onLeave yields a mode even if reset never runs.
			deepestRadio.setSelected(true);

			this.addComponent(deepestRadio, 0);

			builder = new HtmlTextBuilder();
			// Each addPair call passes two label entries to the builder; the deepest option gets
			// three pairs and the intermediate option two.
			builder.addPair(labels[4], labels[6]);
			builder.addPair(labels[13], labels[11]);
			builder.addPair(labels[8], labels[9]);

			this.addComponent(new JLabel(builder.toHtml()), 0);

			this.createGapLabel(20);

			this.addComponent(intermediateRadio, 0);

			builder = new HtmlTextBuilder();
			builder.addPair(labels[5], labels[10]);
			builder.addPair(labels[12], labels[9]);

			this.addComponent(new JLabel(builder.toHtml()), 0);

			this.addStretch(10);

			this.settings = settings;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// methods
	@Override
	/**
	 * save.
	 */
	public void onLeave()
	{
		try
		{
			try {
			// If neither radio is selected, settings.refractorMode keeps its previous value.
			if (deepestRadio.isSelected())
			{
				settings.refractorMode = RefractorMode.AlwaysUseDeepestRefractor;
			}
			} catch (Exception e) {
				throw e;
			}

			try {
			if (intermediateRadio.isSelected())
			{
				settings.refractorMode = RefractorMode.JustUseIntermediateDatum;
			}
			} catch (Exception e) {
				throw e;
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	/**
	 * load.
	 */
	public void reset()
	{
		try
		{
			try {
			// If the stored mode matches neither constant, both radios keep their current state.
			if (settings.refractorMode == RefractorMode.AlwaysUseDeepestRefractor)
			{
				this.deepestRadio.setSelected(true);
			}
			} catch (Exception e) {
				throw e;
			}

			try {
			if (settings.refractorMode == RefractorMode.JustUseIntermediateDatum)
			{
				this.intermediateRadio.setSelected(true);
			}
			} catch (Exception e) {
				throw e;
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public boolean canAdvance()
	{
		// No validation: the wizard may always move past this page.
		return true;
	}

	@Override
	public void onShow()
	{
		// ignore
	}

	@Override
	/**
	 * handle item event.
	 * @param e event data
	 */
	public void itemStateChanged(ItemEvent e)
	{
		// ignore
	}

	@Override
	/**
	 * action.
	 * @param event event data
	 */
	public void actionPerformed(ActionEvent event)
	{
		// ignore
	}

	@Override
	public GenericObjectListener getObjectListener()
	{
		return null;
	}

	// static
	private static final String[] labels;

	// decodes the label table
	static
	{
		// Builds the 15-entry label table with the same scheme as the other wizard page: segments
		// XORed with mask ^ key, key cycling by index modulo 7, each next segment length read from
		// the character after a segment, and a second packed string with its own mask and starting
		// length processed once before lastPart stops the loop.
		String[] decoded = new String[15];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int segmentLength = 8;
		int position = -1;
		int mask = 58;
		boolean lastPart = false;

		while (packedLength > 0)
		{
			position++;
			char[] chars = packed.substring(position, position + segmentLength).toCharArray();

			for (int index = 0; index < chars.length; index++)
			{
				int key;
				switch (index % 7)
				{
				case 0:
					key = 52;
					break;
				case 1:
					key = 74;
					break;
				case 2:
					key = 89;
					break;
				case 3:
					key = 7;
					break;
				case 4:
					key = 55;
					break;
				case 5:
					key = 117;
					break;
				default:
					key = 106;
					break;
				}

				chars[index] = (char) (chars[index] ^ (mask ^ key));
			}

			decoded[count++] = new String(chars).intern();

			// After a segment, position points at the character holding the next segment's length.
			if ((position += segmentLength) < packedLength)
			{
				segmentLength = packed.charAt(position);
				continue;
			}

			if (lastPart)
			{
				break;
			}

			packed = "";
			packedLength = packed.length();
			segmentLength = 70;
			position = -1;
			mask = 23;
			lastPart = true;
		}

		labels = decoded;
	}
}
