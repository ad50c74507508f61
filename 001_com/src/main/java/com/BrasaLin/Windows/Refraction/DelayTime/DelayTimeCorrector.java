/*
 * Computes refraction statics from delay times and applies them to the traces. The form is filled
 * from three session parameters. apply() reads the refractor and the three numbers and stores them
 * back as parameters. It then computes a static per station into the settings' statics column of
 * the shot and receiver tables, writes that column to the database, and corrects the trace table
 * from both station tables. The station step must come first, because the trace step reads the
 * same column the station step fills.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Data.TraceTable.ITraceTable_Wrapper;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_Widget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.DelayTime.DelayTimeCalculator;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Delay-time statics (DelayTimeMenu): from the delay times of one refractor, the weathering velocity, a datum
 * elevation and a replacement velocity, computes the static of every shot and receiver station
 * ({@link DelayTimeCalculator#computeStatics}) into the station tables, and applies their sum to every trace of the
 * trace table ({@link DelayTimeCalculator#applyStaticsToTraces}).
 */
public class DelayTimeCorrector extends JPanel implements ApplicationFrame, ActionListener
{
	/**
	 * Session-parameter keys that keep the last datum and velocities, so the form reopens with the
	 * values last applied.
	 */
	public static final String KEY_DATUM = "delay_time.statics.datum";
	public static final String KEY_WEATHERING_VELOCITY = "delay_time.statics.weathering_velocity";
	public static final String KEY_REPLACEMENT_VELOCITY = "delay_time.statics.replacement_velocity";

	protected final JSpinner layerSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 9, 1));
	protected final JTextField datumField = new JTextField(8);
	protected final JTextField weatheringField = new JTextField(8);
	protected final JTextField replacementField = new JTextField(8);
	protected final JButton applyButton = new JButton("Compute and apply statics");
	protected final JLabel statusLabel = new JLabel(" ");

	public DelayTimeCorrector()
	{
		super(new BorderLayout());
		try
		{
			RefractionSession session = RefractionSession.getInstance();
			// The defaults here (0, 800, 2000) match the fallbacks apply() passes when reading the
			// fields.
			datumField.setText(Double.toString(session.getParameters().double_get(KEY_DATUM, 0.0)));
			weatheringField.setText(Double.toString(session.getParameters().double_get(KEY_WEATHERING_VELOCITY, 800.0)));
			replacementField.setText(Double.toString(session.getParameters().double_get(KEY_REPLACEMENT_VELOCITY, 2000.0)));
			JPanel form = new JPanel(new GridLayout(0, 2, 6, 4));
			form.add(new JLabel("Refractor"));
			form.add(layerSpinner);
			form.add(new JLabel("Datum elevation"));
			form.add(datumField);
			form.add(new JLabel("Weathering velocity"));
			form.add(weatheringField);
			form.add(new JLabel("Replacement velocity"));
			form.add(replacementField);
			JPanel bottom = new JPanel(new BorderLayout());
			bottom.add(applyButton, BorderLayout.WEST);
			bottom.add(statusLabel, BorderLayout.CENTER);
			applyButton.addActionListener(this);
			add(form, BorderLayout.NORTH);
			add(bottom, BorderLayout.SOUTH);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public String getTitle()
	{
		return "Delay-time statics";
	}

	@Override
	public String getSubtitle()
	{
		return "Statics from delay times";
	}

	@Override
	public String getDescription()
	{
		return "Computes shot and receiver statics from the delay times and applies them to the traces";
	}

	@Override
	public boolean isClosable()
	{
		return true;
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
		if (event.getSource() == applyButton)
			apply();
	}

	/** computes the station statics and applies them to the traces; the number of traces corrected */
	public long apply()
	{
		try
		{
			RefractionSession session = RefractionSession.getInstance();
			int layer = (Integer) layerSpinner.getValue();
			// Each field is read with its fallback and allowed range: the datum within ±10000,
			// both velocities between 10 and 20000.
			double datum = Tools_Widget.extractDouble(datumField, 0.0, -10000.0, 10000.0);
			double weathering = Tools_Widget.extractDouble(weatheringField, 800.0, 10.0, 20000.0);
			double replacement = Tools_Widget.extractDouble(replacementField, 2000.0, 10.0, 20000.0);
			// Parameters are stored before any computation, so they persist even if a later step
			// fails.
			session.getParameters().double_put(KEY_DATUM, datum);
			session.getParameters().double_put(KEY_WEATHERING_VELOCITY, weathering);
			session.getParameters().double_put(KEY_REPLACEMENT_VELOCITY, replacement);
			DelayTimeSettings settings = RefractionSession.getDelayTimeSettings();
			String column = settings.getStaticsColumn();
			DatabaseConnection database = session.getDatabase();
			int stations = 0;
			// A missing shot or receiver table is skipped. The station count sums what
			// computeStatics reports for each table present.
			for (com.SoldeBex.Data.Table_Abstract table : new com.SoldeBex.Data.Table_Abstract[] { session.shotTable(),
					session.receiverTable() })
			{
				if (table == null)
					continue;
				stations += DelayTimeCalculator.computeStatics(table, layer, datum, weathering, replacement, column);
				// The column is written to the database only when it exists in the table after
				// computeStatics. addColumnIfMissing runs first so that updateTable has a database
				// column to write to.
				if (database != null && table.column_exists(column))
				{
					database.addColumnIfMissing(table.name(), column, com.SoldeBex.Data.DataType.Double);
					database.updateTable(table, column);
				}
			}
			long traces = 0;
			ITraceTable_Wrapper data = session.getTraceData();
			// Without trace data no trace is corrected and the status reports 0 traces, while the
			// station statics are still computed and the session saved.
			if (data != null && data.traceTable() != null)
				traces = DelayTimeCalculator.applyStaticsToTraces(data.traceTable(), session.shotTable(),
						session.receiverTable(), settings, column);
			session.saveSession();
			statusLabel.setText(stations + " station statics, " + traces + " traces corrected");
			Messenger.broadcast(Messenger.Message.ColumnsModified, this, null);
			return traces;
		}
		catch (Exception e)
		{
			// On any failure the exception's message replaces the status text and 0 is returned,
			// even if some station tables were already updated.
			ExceptionMonitor.add(e);
			statusLabel.setText(e.getMessage());
			return 0;
		}
	}
}
