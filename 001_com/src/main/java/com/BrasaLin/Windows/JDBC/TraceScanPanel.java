/*
 * Panel that counts trace rows into the cells of a grid created by the session, for rows whose
 * offset falls in a range the user types. The run button creates a new Guard, reads the offset
 * fields, and passes the session's trace table to ScanTask.scan, with this panel as progress
 * monitor. ScanTask.scanRow adds 1 to the cell under a row's midpoint. After a scan, or when the
 * enable box is toggled, listeners registered through getListener are notified. getGrid hands out
 * the last grid only while the enable box is checked.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.TraceTable.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TraceTable.TraceTableScanner;
import com.BrasaLin.Math.Guard;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

public class TraceScanPanel extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener, ITraceTableScannerMonitor
{
	/**
	 * Broadcasts carry this panel as sender and a null parameter, so receivers must call getGrid
	 * to get the result.
	 */
	protected GenericObjectListener listener = new GenericObjectListener();

	protected JCheckBox enableCheckBox = new JCheckBox(strings[2]);
	protected JTextField minValueField = new JTextField("");
	protected JTextField maxValueField = new JTextField(strings[1]);
	protected JCheckBox forceCheckBox = new JCheckBox(strings[3]);
	protected JButton runButton;

	protected JProgressBar progressBar = new JProgressBar();

	/**
	 * Replaced on every run and null until the first scan.
	 */
	protected Guard grid;

	public GenericObjectListener getListener()
	{
		return listener;
	}

	public TraceScanPanel()
	{
		super(Direction.Vertical, 0, null);

		try
		{
			addComponent(enableCheckBox, 0);
			enableCheckBox.addActionListener(this);

			GridLayoutWidget checkLayout = createGridLayoutWidget(0, 0);
			checkLayout.addSimple(0, new JLabel(strings[0]), minValueField);
			checkLayout.addSimple(1, new JLabel(strings[4]), maxValueField);
			checkLayout.addSimple(2, new JLabel(" "), forceCheckBox);

			runButton = createButton(strings[5], this, 0);

			addComponent(progressBar, 0);
			// A range of 0 to 1000 gives tenth-of-a-percent steps, matched by the factor of 10 in
			// setPercentDone.
			progressBar.setMaximum(1000);
			progressBar.setMinimum(0);

			addStretch(10);
		}
		catch (Exception ex)
		{
            ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Example: 37.5 percent becomes value 375 of 1000. paintImmediately repaints the bar at once
	 * instead of waiting for a queued repaint.
	 */
	@Override
	public void setPercentDone(double percent)
	{
		try
		{
			if (progressBar != null)
			{
				progressBar.setValue((int) (10 * percent));
				progressBar.paintImmediately(0, 0, 777, 33);
			}
		}
		catch (Exception ex)
		{
            ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Scanner messages are discarded; only percent progress is shown.
	 */
	public void setMessage(String value)
	{
	}

	/**
	 * Returns null when the enable box is unchecked or before any scan, so callers must treat null
	 * as no grid.
	 */
	public Guard getGrid()
	{
		try
		{
			if (!enableCheckBox.isSelected())
			{
				return null;
			}

			return grid;
		}
		catch (Exception ex)
		{
            ExceptionMonitor.add(ex);
		}

		return null;
	}

	/**
	 * Selecting the enable box makes the new grid available through getGrid. The maximum field's
	 * last two arguments are built from minOffset, so the minimum must be parsed first. The bar
	 * reset and the broadcast run only after scan returns; an exception skips both.
	 */
	protected void runScan()
	{
		try
		{
			grid = RefractionSession.getInstance().createGuard();
			enableCheckBox.setSelected(true);

			double minOffset = Tools_Widget.extractDouble(minValueField, 0, 0, 100000);
			double maxOffset = Tools_Widget.extractDouble(maxValueField, 30000, minOffset + 1, minOffset + 100000);

			ScanTask task = new ScanTask(minOffset, maxOffset, forceCheckBox.isSelected(), grid);

			ITraceTable table = RefractionSession.getInstance().getTraceData().traceTable();
			task.scan(table, this);

			progressBar.setValue(0);
			listener.broadcast(this, null);
		}
		catch (Exception ex)
		{
            ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if (e.getSource() == runButton)
			{
				runScan();
			}
			else if (e.getSource() == enableCheckBox)
			{
				listener.broadcast(this, null);
			}
		}
		catch (Exception ex)
		{
            ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Required by the listener interface; the panel ignores incoming notifications.
	 */
	public void handleGenericObjectListener(Object sender, Object param)
	{
	}

	/**
	 * Scanner subclass holding the offset range, the fold filter and the target grid. finish does
	 * nothing, so the counts left in the grid are the result.
	 */
	protected class ScanTask extends TraceTableScanner
	{
		protected double minOffset;
		protected double maxOffset;
		protected Guard grid;
		protected boolean fullFoldOnly;

		public ScanTask(double minimumOffset, double maximumOffset, boolean foldOnly, Guard g)
		{
			try
			{
				minOffset = minimumOffset;
				maxOffset = maximumOffset;
				grid = g;
				fullFoldOnly = foldOnly;
			}
			catch (Exception ex)
			{
                ExceptionMonitor.add(ex);
			}
		}

		/**
		 * A row counts only if its offset lies in [minOffset, maxOffset) and, with fullFoldOnly
		 * set, its amplitude is at least 1. Example: with the range 0..30000, a row at offset
		 * 30000 is skipped and one at 29999 is counted. offset, amplitude, midX and midY are
		 * inherited from TraceTableScanner.
		 */
		@Override
		public void scanRow() throws Exception
		{
			try
			{
				if (offset < minOffset)
				{
					return;
				}

				if (offset >= maxOffset)
				{
					return;
				}

				if (fullFoldOnly && amplitude < 1)
				{
					return;
				}

				// The bin indexes are read only after setWorldLocation has placed the grid at the
				// row's midpoint.
				grid.setWorldLocation(midX, midY);
				float[][] values = grid.getValues();
				int gi = grid.inlineBinIndex;
				int gx = grid.crosslineBinIndex;

				// An index outside 0..numInline-1 or 0..numCrossline-1 drops the row, so values is
				// only written inside the grid.
				if (gi < 0)
				{
					return;
				}

				if (gi >= grid.numInline())
				{
					return;
				}

				if (gx < 0)
				{
					return;
				}

				if (gx >= grid.numCrossline())
				{
					return;
				}

				values[gi][gx] += 1;
			}
			catch (Exception ex)
			{
                ExceptionMonitor.add(ex);
			}
		}

		@Override
		public void finish() throws Exception
		{
		}
	}

    private final static String[] strings;

    // Decodes the packed string table
    static
    {
        // Same chunked XOR scheme as in JdbcTransferDialog, here with seeds 59 and 100 and its own
        // seven masks; the empty check sits inside the loop rather than before it.
        String[] decoded = new String[6];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\n';
        int position = -1;
        outer:
        while (true)
        {
            if (packedLength == 0) { strings = decoded; break outer; }
            int seed = 59;
            position++;
            String chunk = packed.substring(position, position + chunkLength);
            int mode = -1;
            while (true)
            {
                int currentMode = mode;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int key = seed;
                int index = 0;
                while (true)
                {
                    if (charCount <= index)
                    {
                        String value = new String(chars).intern();
                        switch (currentMode)
                        {
                            case 0:
                                decoded[count++] = value;
                                if ((position += chunkLength) < packedLength)
                                {
                                    chunkLength = packed.charAt(position);
                                    break;
                                }
                                strings = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((position += chunkLength) < packedLength)
                                {
                                    chunkLength = packed.charAt(position);
                                    continue outer;
                                }
                                packed = "";
                                packedLength = "".length();
                                chunkLength = '\n';
                                position = -1;
                                break;
                        }
                        seed = 100;
                        position++;
                        chunk = packed.substring(position, position + chunkLength);
                        mode = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7)
                    {
                        case 0:
                            mask = 9;
                            break;
                        case 1:
                            mask = 88;
                            break;
                        case 2:
                            mask = 78;
                            break;
                        case 3:
                            mask = 74;
                            break;
                        case 4:
                            mask = 59;
                            break;
                        case 5:
                            mask = 38;
                            break;
                        default:
                            mask = 59;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
    }
}
