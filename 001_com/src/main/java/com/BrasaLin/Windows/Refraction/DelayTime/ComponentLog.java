/*
 * Shows a read-only text report of the delay-time layer list and of the latest per-refractor
 * results held by DelayTimeCalculator. The constructor puts a Refresh button above a scrolling
 * text area, registers the panel as a listener of the session's DelayTimeList and fills the text
 * once. After that, the button and every list notification both rebuild the whole report through
 * refresh(), which calls the static report().
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.BrasaLin.Refraction.DelayTime.DelayTimeCalculator;
import com.BrasaLin.Refraction.DelayTime.DelayTimeList;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The delay-time log (DelayTimeMenu): the refractor layers of the project and, for each refractor of the last
 * delay-time computation, its velocity, number of picks and mean misfit. Follows changes of the layers.
 */
public class ComponentLog extends JPanel implements ApplicationFrame, ActionListener, GenericObjectListener.Listener
{
	protected final JTextArea text = new JTextArea(20, 70);
	protected final JButton refreshButton = new JButton("Refresh");

	public ComponentLog()
	{
		super(new BorderLayout());
		try
		{
			text.setEditable(false);
			JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT));
			controls.add(refreshButton);
			refreshButton.addActionListener(this);
			add(controls, BorderLayout.NORTH);
			add(new JScrollPane(text), BorderLayout.CENTER);
			// The panel is registered before the first refresh, so a layer change while the window
			// is open always rebuilds the text. A failure here or earlier only goes to
			// ExceptionMonitor, and the panel is left without its first report.
			RefractionSession.getDelayTimeSettings().getDelayTimeList().addListener(this);
			refresh();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public String getTitle()
	{
		return "Delay-time log";
	}

	@Override
	public String getSubtitle()
	{
		return "Delay-time results";
	}

	@Override
	public String getDescription()
	{
		return "Lists the refractor layers and the results of the last delay-time computation";
	}

	@Override
	public boolean isClosable()
	{
		return true;
	}

	/** the text the log shows */
	public static String report()
	{
		StringBuilder out = new StringBuilder();
		DelayTimeList layers = RefractionSession.getDelayTimeSettings().getDelayTimeList();
		out.append("Refractor layers: ").append(layers.getLayerCount()).append('\n');
		// Layers are numbered from 1 to getLayerCount() inclusive, so three layers print as "1:",
		// "2:" and "3:". With zero layers only the header line is written.
		for (int layer = 1; layer <= layers.getLayerCount(); layer++)
		{
			DelayTimeList.Layer entry = layers.getLayer(layer);
			out.append(String.format(Locale.ROOT, "  %d: offsets %.1f - %.1f, velocity %.1f%n", layer, entry.minOffset,
					entry.maxOffset, entry.velocity));
		}
		// An inconsistent list still prints all its layers, and the list's own error message is
		// added beneath them.
		if (!layers.isConsistent())
			out.append("  ").append(layers.errorMessage).append('\n');
		out.append("Last computation:\n");
		// The "none" line and the result loop never both write. An empty result list gives only
		// "none"; otherwise there is one line per refractor, whose station count is the size of
		// its delays collection.
		if (DelayTimeCalculator.getInstance().getLayers().isEmpty())
			out.append("  none\n");
		for (DelayTimeCalculator.Layer result : DelayTimeCalculator.getInstance().getLayers())
			out.append(String.format(Locale.ROOT, "  refractor %d: velocity %.1f, %d picks, mean misfit %.3f ms, %d stations%n",
					result.layer, result.velocity, result.pickCount, result.meanError, result.delays.size()));
		return out.toString();
	}

	public void refresh()
	{
		text.setText(report());
		// Moving the caret to the start keeps the view at the top after the text is replaced.
		text.setCaretPosition(0);
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
		refresh();
	}

	@Override
	public void handleGenericObjectListener(Object sender, Object data)
	{
		refresh();
	}
}
