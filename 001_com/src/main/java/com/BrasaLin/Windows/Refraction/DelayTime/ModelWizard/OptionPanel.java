package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class OptionPanel extends JPanel implements ItemListener
{
	LinearLayoutWidget layout;
	JCheckBox firstCheck;
	JCheckBox secondCheck;
	JCheckBox thirdCheck;
	
	
	public OptionPanel ()
	{
		try
		{
			setLayout(new BorderLayout());
			layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			add(layout,labels[1]);
			firstCheck = layout.createCheckBox(labels[0], 5, null);
			secondCheck = layout.createCheckBox("", 5, null);
			thirdCheck = layout.createCheckBox("", 5, null);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void itemStateChanged (ItemEvent evt)
	{
		
	}
	
	private static final String [] labels;
	
	// decodes the label table from its encoded, length-prefixed chunks
	static
	{
		final String source = "";
		final int[] mask = {95, 96, 12, 72, 103, 31, 13};
		String[] decoded = new String[2];
		int count = 0;
		int length = source.length();
		int chunkLength = '\u0002';
		int pos = 0;
		while (length > 0)
		{
			char[] chars = source.substring(pos, pos + chunkLength).toCharArray();
			for (int i=0;i<chars.length;i++)
				chars[i] = (char) (chars[i] ^ (95 ^ mask[i % 7]));
			decoded[count++] = new String(chars).intern();
			pos += chunkLength;
			if (pos >= length)
				break;
			chunkLength = source.charAt(pos);
			pos++;
		}
		labels = decoded;
	}
}
