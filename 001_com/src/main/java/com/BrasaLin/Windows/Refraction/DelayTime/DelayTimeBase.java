/*
 * Shared frame for windows that write per-trace delays into the session's shot and receiver
 * tables. The constructor lays out the controls and loads traces. The load button reloads them,
 * and the shot and receiver buttons call the subclass's abstract apply methods. Subclasses call
 * recorder.record for each value they set. Once the apply method returns, actionPerformed commits
 * every recorded table and column to the database, appends the new changes to the log and shows
 * how many there were. Recorder is an inner class so its broadcast can name the enclosing window
 * as sender.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Data.Column_Long;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTable_Wrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Base of the windows that move per-trace delays or statics into the shot and receiver tables
 * (StaticsCorrectionPicker, tomography TraceDelayUpdater, VNS TraceHeaderUpdater). The window holds the traces of
 * the project in {@link #ensemble} (at most {@link #maxTraces}), a scale field (percent of the delay to apply) and
 * two buttons that run {@link #applyShotDelays()} and {@link #applyReceiverDelays()}. The subclasses change the
 * session's tables and report each changed value to the {@link #getRecorder() recorder}, which writes the changed
 * columns to the project database and lists the changes.
 */
public abstract class DelayTimeBase extends JPanel implements ActionListener
{
	private static final RefractionSession[] SESSIONS = new RefractionSession[1];

	/** one changed value: table, column, key (trace or station number), value */
	public static class Change
	{
		public final String table;
		public final String column;
		public final int key;
		public final double value;

		Change(String table, String column, int key, double value)
		{
			this.table = table;
			this.column = column;
			this.key = key;
			this.value = value;
		}
	}

	/** collects the values the window changed and writes their columns to the project database */
	public class Recorder
	{
		/**
		 * Holds every change recorded since the window was created; commit never removes entries.
		 * Callers therefore compare the list size before and after an action to find that action's
		 * entries.
		 */
		protected final ArrayList<Change> changes = new ArrayList<>();
		/**
		 * Holds the distinct table and column pairs not yet written, joined by a newline, in
		 * first-recorded order. A column recorded many times is written only once.
		 */
		protected final LinkedHashSet<String> pending = new LinkedHashSet<>();

		public void record(String table, String column, int key, double value)
		{
			changes.add(new Change(table, column, key, value));
			pending.add(table + '\n' + column);
		}

		public ArrayList<Change> getChanges()
		{
			return changes;
		}

		/** writes every changed column of the session's shot and receiver tables; the number of columns written */
		public int commit()
		{
			int written = 0;
			try
			{
				RefractionSession session = RefractionSession.getInstance();
				DatabaseConnection database = session.getDatabase();
				for (String key : pending)
				{
					// Splitting at the first newline only gives back the table name and the column
					// name, provided the table name holds no newline.
					String[] parts = key.split("\n", 2);
					Table_Abstract table = tableNamed(session, parts[0]);
					// A pair is skipped when there is no database, when its name matches neither
					// the shot nor the receiver table, or when the column is not in the table.
					// Skipped pairs are still dropped by the clear below and are not tried again.
					if (database == null || table == null || !table.column_exists(parts[1]))
						continue;
					database.updateTable(table, parts[1]);
					written++;
				}
				// The clear runs only after the loop completes. If updateTable throws, the catch
				// leaves pending as it was, and the returned count covers only the columns written
				// before the failure.
				pending.clear();
				// Listeners hear ColumnsModified only when at least one column was actually
				// written.
				if (written > 0)
					Messenger.broadcast(Messenger.Message.ColumnsModified, DelayTimeBase.this, null);
			}
			catch (Exception e)
			{
				ExceptionMonitor.add(e);
			}
			return written;
		}
	}

	protected Ensemble ensemble = new Ensemble();
	/** percent of each delay that is applied */
	protected JTextField scaleField = new JTextField("100", 6);
	protected final int maxTraces;
	protected final Recorder recorder = new Recorder();
	protected final JButton loadButton = new JButton("Load traces");
	protected final JButton shotButton = new JButton("Apply shot delays");
	protected final JButton receiverButton = new JButton("Apply receiver delays");
	protected final JLabel statusLabel = new JLabel();
	protected final JTextArea log = new JTextArea(12, 60);

	protected DelayTimeBase(int maxTraces)
	{
		super(new BorderLayout());
		// A maxTraces of zero or less becomes 1.
		this.maxTraces = Math.max(1, maxTraces);
		try
		{
			JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT));
			controls.add(loadButton);
			controls.add(new JLabel("Scale (%)"));
			controls.add(scaleField);
			controls.add(shotButton);
			controls.add(receiverButton);
			controls.add(statusLabel);
			loadButton.addActionListener(this);
			shotButton.addActionListener(this);
			receiverButton.addActionListener(this);
			log.setEditable(false);
			add(controls, BorderLayout.NORTH);
			add(new JScrollPane(log), BorderLayout.CENTER);
			loadTraces();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/** control-flow guard of DelayTimeDialog2 and RefractionContext: the normal path needs a non-null value */
	public static RefractionSession[] getSessions()
	{
		return SESSIONS;
	}

	public abstract void applyShotDelays();

	public abstract void applyReceiverDelays();

	public Recorder getRecorder()
	{
		return recorder;
	}

	/** reads the first {@link #maxTraces} traces of the project's trace table into the ensemble */
	public int loadTraces()
	{
		// The ensemble is emptied first, so a missing trace table or a failed read leaves it empty
		// and the status shows 0 traces.
		ensemble.clearTraces(true);
		try
		{
			ITraceTable_Wrapper data = RefractionSession.getInstance().getTraceData();
			if (data != null)
			{
				ITraceTable traces = data.traceTable();
				// For example, with maxTraces 500 and 1200 rows, rows 0 to 499 are read; with 300
				// rows, all 300 are read.
				int count = (int) Math.min(maxTraces, traces.rowCount());
				Column_Long rows = new Column_Long();
				// The row list maps index i to table row i, so the ensemble receives the first
				// count rows in table order.
				for (int row = 0; row < count; row++)
					rows.putLong(row, row);
				traces.populateEnsemble(ensemble, rows, count);
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
		statusLabel.setText(ensemble.traceCount() + " traces");
		return ensemble.traceCount();
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
		try
		{
			if (event.getSource() == loadButton)
			{
				loadTraces();
				return;
			}
			// The size before the action marks where this click's changes begin. changed is taken
			// before commit, which leaves the list untouched.
			int before = recorder.getChanges().size();
			if (event.getSource() == shotButton)
				applyShotDelays();
			if (event.getSource() == receiverButton)
				applyReceiverDelays();
			int changed = recorder.getChanges().size() - before;
			recorder.commit();
			// Only entries from before onward are logged, so changes from earlier clicks are not
			// repeated in the log.
			for (int k = before; k < recorder.getChanges().size(); k++)
			{
				Change change = recorder.getChanges().get(k);
				log.append(change.table + " " + change.column + " " + change.key + " = " + change.value + "\n");
			}
			statusLabel.setText(changed + " values changed");
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	protected static Table_Abstract tableNamed(RefractionSession session, String name) throws Exception
	{
		// Names are matched ignoring case, with the shot table checked first. A null session table
		// or a null name never matches.
		for (Table_Abstract table : new Table_Abstract[] { session.shotTable(), session.receiverTable() })
			if (table != null && name != null && name.equalsIgnoreCase(table.name()))
				return table;
		return null;
	}
}
