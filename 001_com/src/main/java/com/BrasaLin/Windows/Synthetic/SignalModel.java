/*
 * Builds a synthetic gather as one float array per trace with its first-break times, edits those
 * samples, stores them in a binary file and paints them as wiggle traces. The generator setters
 * store parameters and call compute, which rebuilds every trace from scratch. applyDelay, addNoise
 * and applyGain change the computed samples in place, so a later compute drops noise and gain but
 * keeps the delay, which lives in delayMs. The changed flag is set by every edit and cleared after
 * pass 0 is painted, and it tells the canvas to render again. paint uses the peak that prepare
 * stores.
 */
package com.BrasaLin.Windows.Synthetic;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.BrasaLin.Windows.Java2D.DrawContext;
import com.BrasaLin.Windows.Java2D.Paintable;
import com.BrasaLin.Windows.Java2D.ViewTransform;
import com.BrasaLin.Windows.Java2D.Paintables.PolygonPaintable;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * A synthetic refraction gather and its wiggle display.
 * <p>
 * Receivers lie evenly spaced between the first and last trace position; one source stands at each
 * end of the source interval (one only when both ends coincide). Every trace holds a wavelet at its
 * first-break time t = |x - source| / velocity (the earliest over the sources) plus the static delay,
 * with an amplitude that falls off as d / offset beyond the divergence distance d. The wavelet is a
 * Ricker wavelet of the generator frequency (at most a quarter of the sampling rate) or, after
 * {@link #render}, a band-limited (low - high Hz) wavelet in a Hann window of the given width.
 * Noise and gain can be applied to the samples inside an outline drawn on the plot.
 * <p>
 * World coordinates of the display: x = receiver position (m), y = time (ms).
 */
public class SignalModel implements Paintable
{
	/**
	 * save writes this value first and load checks it first. A file that starts with another value
	 * is rejected with an IOException, which goes to the monitor.
	 */
	private static final int FILE_TAG = 0x53594e31;

	// geometry
	protected int traceCount = 48;
	protected double firstTraceX = 0, lastTraceX = 470;
	protected double firstSourceX = 0, lastSourceX = 0;
	protected double divergenceDistance = 2000;

	// generator
	protected double velocity = 5000;
	protected double frequency = 30;
	protected double lengthMs = 1000;
	protected double sampleRate = 1000;
	protected double delayMs = 0;

	// wavelet from render(): 0 band means Ricker
	protected double bandLow = 0, bandHigh = 0, pulseWidthMs = 0;
	/**
	 * addNoise starts a new Random from this seed on every call, so repeated calls add the same
	 * noise sequence.
	 */
	protected long seed = 1;

	// display
	public String title = "";
	public double excursion = 1.0;
	public Color traceColor = Color.black;
	public Color fillColor = Color.black;
	public Color firstBreakColor = new Color(220, 0, 0);

	// data
	protected float[][] samples = new float[0][];
	protected double[] firstBreaks = new double[0];
	protected double peak = 0;
	protected boolean changed = true;

	public int getTraceCount()
	{
		return samples.length;
	}

	public int getSampleCount()
	{
		// All traces have the same length, so the first trace gives the sample count.
		return samples.length == 0 ? 0 : samples[0].length;
	}

	/** sample interval in ms */
	public double getSampleInterval()
	{
		// For example, 1000 samples per second gives 1 ms, and 250 gives 4 ms.
		return 1000.0 / sampleRate;
	}

	public float getSample(int trace, int index)
	{
		return samples[trace][index];
	}

	/** first-break time of a trace in ms */
	public double getFirstBreak(int trace)
	{
		return firstBreaks[trace];
	}

	public double getTraceX(int trace)
	{
		if (traceCount < 2) return firstTraceX;
		// Even spacing: 48 traces from 0 to 470 m are 10 m apart, so trace 5 lies at 50 m. With
		// fewer than two traces every trace sits at the first position.
		return firstTraceX + trace * (lastTraceX - firstTraceX) / (traceCount - 1);
	}

	/**
	 * Sets the spread: receivers from startTraceX to endTraceX, sources at startSourceX and endSourceX,
	 * amplitudes falling off beyond the given distance. An existing gather is computed again.
	 */
	public void setGeometry(double startTraceX, double endTraceX, double startSourceX, double endSourceX, double distance)
	{
		firstTraceX = startTraceX;
		lastTraceX = endTraceX;
		firstSourceX = startSourceX;
		lastSourceX = endSourceX;
		// The floor keeps the distance positive, so d / offset in compute never divides by zero
		// and never turns negative.
		divergenceDistance = Math.max(1e-6, distance);
		// A new gather is computed only if one exists, so setting geometry before the first
		// generateSignal builds nothing.
		if (samples.length > 0) compute();
	}

	/**
	 * Computes the gather: refractor velocity (m/s), wavelet frequency (Hz), record length (ms) and
	 * sampling rate (samples per second).
	 */
	public void generateSignal(double velocity, double frequency, double length, double sampleRate)
	{
		// A non-positive argument keeps the previous value, so generateSignal(0, 0, 0, 0)
		// recomputes with the current parameters.
		if (velocity > 0) this.velocity = velocity;
		if (frequency > 0) this.frequency = frequency;
		if (length > 0) this.lengthMs = length;
		if (sampleRate > 0) this.sampleRate = sampleRate;
		compute();
	}

	/**
	 * Uses a band-limited wavelet and new display settings and computes the gather again.
	 *
	 * @param name       title of the display
	 * @param pulseWidth width of the wavelet window (ms), at most a quarter of the record
	 * @param fill       wiggle excursion of the largest amplitude in trace spacings
	 * @param low        low end of the wavelet band (Hz)
	 * @param high       high end of the wavelet band (Hz), at most the Nyquist frequency
	 * @param randomSeed seed of the noise that {@link #addNoise} adds
	 */
	public void render(String name, double pulseWidth, double fill, double low, double high, int randomSeed)
	{
		title = name == null ? "" : name;
		// At least two samples and at most a quarter of the record. With a 1000 ms record at 1 ms,
		// a width of 400 becomes 250 and a width of 1 becomes 2.
		pulseWidthMs = Math.max(2 * getSampleInterval(), Math.min(pulseWidth, lengthMs / 4));
		excursion = Math.max(0.1, Math.min(5.0, fill));
		bandLow = Math.max(0, Math.min(low, high));
		// The bounds are ordered and the top is capped at Nyquist: low 80, high 10 gives 10..80.
		// At 1000 samples per second, low 600, high 700 gives 600 and 500, so bandHigh > bandLow
		// fails and the Ricker wavelet is used.
		bandHigh = Math.min(Math.max(low, high), sampleRate / 2);
		seed = randomSeed;
		compute();
	}

	/** computes traces and first breaks from the current parameters */
	protected void compute()
	{
		double dt = getSampleInterval();
		// 1000 ms at 1 ms gives 1001 samples; there are never fewer than 2.
		int n = Math.max(2, (int) Math.round(lengthMs / dt) + 1);
		// New arrays replace the old ones, which discards earlier noise and gain edits.
		samples = new float[Math.max(1, traceCount)][n];
		firstBreaks = new double[samples.length];
		// Coinciding ends give a single source, so the earliest-time loop runs once.
		double[] sources = firstSourceX == lastSourceX ? new double[] {firstSourceX} : new double[] {firstSourceX, lastSourceX};
		for (int i = 0; i < samples.length; i++)
		{
			double x = getTraceX(i);
			double t = Double.MAX_VALUE, offset = 0;
			for (double s : sources)
			{
				// Time in ms: a receiver at 470 m, a source at 0 m and 5000 m/s give 94 ms.
				double ts = 1000.0 * Math.abs(x - s) / velocity;
				// The nearer source wins, and its distance becomes the offset used for the
				// amplitude.
				if (ts < t)
				{
					t = ts;
					offset = Math.abs(x - s);
				}
			}
			// Adding delayMs is what keeps a delay from applyDelay through later computes.
			t += delayMs;
			firstBreaks[i] = t;
			// With d = 2000 m, an offset of 4000 m gives amplitude 0.5, and any offset up to 2000
			// m gives 1.
			double amplitude = offset <= divergenceDistance ? 1.0 : divergenceDistance / offset;
			float[] trace = samples[i];
			for (int k = 0; k < n; k++)
				trace[k] = (float) (amplitude * wavelet((k * dt - t) / 1000.0));
		}
		changed = true;
	}

	/** the wavelet at time tau (s) after its centre */
	protected double wavelet(double tau)
	{
		if (bandHigh > bandLow)
		{
			// Half the window in seconds: a 20 ms pulse gives 0.01 s.
			double half = pulseWidthMs / 2000.0;
			if (Math.abs(tau) > half) return 0;
			// A Hann taper that is 1 at the centre and 0 at the window edges.
			double window = 0.5 * (1 + Math.cos(Math.PI * tau / half));
			// The difference of two ideal low-pass sinc kernels is a band-pass kernel. At tau = 0
			// it equals 2(fh - fl), so the division below makes the centre value 1.
			double value = 2 * bandHigh * sinc(2 * bandHigh * tau) - 2 * bandLow * sinc(2 * bandLow * tau);
			return window * value / (2 * (bandHigh - bandLow));
		}
		// The Ricker frequency is capped at a quarter of the sampling rate: 300 Hz at 1000 samples
		// per second becomes 250 Hz. The peak value is 1 at tau = 0.
		double f = Math.min(frequency, sampleRate / 4);
		double a = Math.PI * Math.PI * f * f * tau * tau;
		return (1 - 2 * a) * Math.exp(-a);
	}

	protected static double sinc(double x)
	{
		// Uses the limit value 1 near zero to avoid 0/0.
		if (Math.abs(x) < 1e-12) return 1;
		return Math.sin(Math.PI * x) / (Math.PI * x);
	}

	/** delays every trace by the given time (ms): samples move down, the top fills with zeros */
	public void applyDelay(double ms)
	{
		// Rounded to whole samples: 2.4 ms at 1 ms moves 2 samples, and 0.4 ms moves none. A
		// negative time moves samples up and fills the bottom with zeros.
		int shift = (int) Math.round(ms / getSampleInterval());
		if (shift == 0) return;
		// The rounded amount is recorded, so compute reproduces exactly this shift.
		delayMs += shift * getSampleInterval();
		for (int i = 0; i < samples.length; i++)
		{
			float[] trace = samples[i];
			float[] moved = new float[trace.length];
			for (int k = 0; k < trace.length; k++)
			{
				int from = k - shift;
				if (from >= 0 && from < trace.length) moved[k] = trace[from];
			}
			samples[i] = moved;
			firstBreaks[i] += shift * getSampleInterval();
		}
		changed = true;
	}

	/**
	 * Adds Gaussian noise, db decibels below the largest amplitude, to the samples inside the outline.
	 */
	public void addNoise(PolygonPaintable outline, double db)
	{
		if (outline == null) return;
		// Relative to the current largest absolute sample: 20 dB gives sigma = 0.1 times the
		// maximum.
		double sigma = maxAbs() * Math.pow(10.0, -db / 20.0);
		Random random = new Random(seed);
		forEachInside(outline, (trace, k) -> samples[trace][k] += (float) (sigma * random.nextGaussian()));
	}

	/** multiplies the samples inside the outline */
	public void applyGain(PolygonPaintable outline, double multiplier)
	{
		if (outline == null) return;
		forEachInside(outline, (trace, k) -> samples[trace][k] *= (float) multiplier);
	}

	protected interface SampleAction
	{
		void apply(int trace, int index);
	}

	protected void forEachInside(PolygonPaintable outline, SampleAction action)
	{
		double dt = getSampleInterval();
		for (int i = 0; i < samples.length; i++)
		{
			double x = getTraceX(i);
			for (int k = 0; k < samples[i].length; k++)
				if (outline.containsPoint(x, k * dt)) action.apply(i, k);
		}
		// Set even when no sample lay inside the outline.
		changed = true;
	}

	protected double maxAbs()
	{
		double m = 0;
		for (float[] trace : samples)
			for (float v : trace)
				m = Math.max(m, Math.abs(v));
		return m;
	}

	/** writes parameters and samples */
	public void save(String fileName)
	{
		// Layout: tag, traceCount, the 14 doubles in this order, seed, title, trace and sample
		// counts, then for each trace its first break followed by its samples. load reads in
		// exactly this order.
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fileName))))
		{
			out.writeInt(FILE_TAG);
			out.writeInt(traceCount);
			for (double v : new double[] {firstTraceX, lastTraceX, firstSourceX, lastSourceX, divergenceDistance, velocity, frequency,
				lengthMs, sampleRate, delayMs, bandLow, bandHigh, pulseWidthMs, excursion})
				out.writeDouble(v);
			out.writeLong(seed);
			out.writeUTF(title);
			out.writeInt(samples.length);
			out.writeInt(getSampleCount());
			for (int i = 0; i < samples.length; i++)
			{
				out.writeDouble(firstBreaks[i]);
				for (float v : samples[i])
					out.writeFloat(v);
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/** reads what {@link #save} wrote */
	public void load(String fileName)
	{
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(fileName))))
		{
			if (in.readInt() != FILE_TAG) throw new IOException(fileName);
			traceCount = in.readInt();
			// Must match the number and order of doubles that save writes.
			double[] v = new double[14];
			for (int i = 0; i < v.length; i++)
				v[i] = in.readDouble();
			firstTraceX = v[0]; lastTraceX = v[1]; firstSourceX = v[2]; lastSourceX = v[3]; divergenceDistance = v[4];
			velocity = v[5]; frequency = v[6]; lengthMs = v[7]; sampleRate = v[8]; delayMs = v[9];
			bandLow = v[10]; bandHigh = v[11]; pulseWidthMs = v[12]; excursion = v[13];
			seed = in.readLong();
			title = in.readUTF();
			int traces = in.readInt(), n = in.readInt();
			// Samples and breaks go into new arrays and are assigned only after the whole file is
			// read. A failure while reading them leaves the gather unchanged, though the parameter
			// fields read earlier are already replaced.
			float[][] data = new float[traces][n];
			double[] breaks = new double[traces];
			for (int i = 0; i < traces; i++)
			{
				breaks[i] = in.readDouble();
				for (int k = 0; k < n; k++)
					data[i][k] = in.readFloat();
			}
			samples = data;
			firstBreaks = breaks;
			changed = true;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	// ------------------------------------------------------------------ Paintable

	@Override
	public boolean needsRender(int layer)
	{
		return changed;
	}

	/** one extra pass: the first-break line over the wiggles */
	@Override
	public int getPassCount(int layer)
	{
		return 1;
	}

	@Override
	public void prepare(DrawContext context)
	{
		// The peak is recomputed before each paint, so the gain follows noise or gain edits.
		peak = maxAbs();
	}

	@Override
	public void paint(DrawContext context, int layer)
	{
		try
		{
			if (samples.length == 0) return;
			ViewTransform t = context.transform;
			Graphics2D g = context.graphics;
			double dt = getSampleInterval();
			if (context.pass == 0)
			{
				// Receiver spacing in world x, or 1 for a single trace.
				double spacing = traceCount > 1 ? Math.abs(lastTraceX - firstTraceX) / (traceCount - 1) : 1.0;
				// Scales the largest amplitude to excursion trace spacings. With a spacing of 10
				// m, excursion 1 and peak 1, the largest swing reaches 10 m.
				double gain = peak > 0 ? excursion * spacing / peak : 0;
				int n = getSampleCount();
				// Only samples within the view's time extent are drawn, clamped to 0..n-1,
				// whichever direction the y axis runs.
				int kFirst = Math.max(0, (int) Math.floor(Math.min(t.getY(), t.getMaxY()) / dt));
				int kLast = Math.min(n - 1, (int) Math.ceil(Math.max(t.getY(), t.getMaxY()) / dt));
				if (kLast <= kFirst) return;
				double pixelsPerSample = Math.abs(t.getScaleY() * dt);
				// Thins samples that lie less than a pixel apart: at 0.25 pixels per sample every
				// 4th sample is drawn.
				int step = Math.max(1, (int) Math.floor(1.0 / Math.max(pixelsPerSample, 1e-9)));
				int count = (kLast - kFirst) / step + 1;
				// Two extra slots hold the starting and closing points on the trace's baseline.
				int[] px = new int[count + 2], py = new int[count + 2];
				for (int i = 0; i < samples.length; i++)
				{
					double x0 = getTraceX(i);
					int base = t.toPixelX(x0);
					int m = 0;
					px[m] = base;
					py[m++] = t.toPixelY(kFirst * dt);
					// The bound m < count + 1 leaves room for the closing baseline point.
					for (int k = kFirst; k <= kLast && m < count + 1; k += step)
					{
						double v = samples[i][k];
						px[m] = t.toPixelX(x0 + gain * v);
						py[m++] = t.toPixelY(k * dt);
					}
					px[m] = base;
					py[m] = py[m - 1];
					m++;
					// variable area: clip the polygon to the positive side of the trace axis
					java.awt.Shape clip = g.getClip();
					// The clip is a strip from the baseline toward positive amplitude, one peak
					// excursion wide. When the x scale is negative it lies to the left of the
					// baseline, so only positive lobes are filled.
					int top = Math.min(py[0], py[m - 1]), height = Math.abs(py[m - 1] - py[0]) + 1;
					int width = Math.abs(t.toPixelX(x0 + gain * peak) - base) + 1;
					g.clipRect(gain >= 0 && t.getScaleX() > 0 ? base : base - width, top, width, height);
					g.setColor(fillColor);
					g.fillPolygon(px, py, m);
					// The old clip is restored before the outline is drawn, so the wiggle line
					// shows both signs.
					g.setClip(clip);
					g.setColor(traceColor);
					g.drawPolyline(px, py, m);
				}
				// Cleared only after a full pass 0. The early return for an empty time window
				// leaves changed set.
				changed = false;
			}
			else if (context.pass == 1)
			{
				g.setColor(firstBreakColor);
				int[] px = new int[samples.length], py = new int[samples.length];
				for (int i = 0; i < samples.length; i++)
				{
					px[i] = t.toPixelX(getTraceX(i));
					py[i] = t.toPixelY(firstBreaks[i]);
				}
				// Joins the first breaks across all traces in trace order.
				g.drawPolyline(px, py, samples.length);
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void expandBounds(Range_Double xRange, Range_Double yRange, int layer)
	{
		if (samples.length == 0) return;
		double spacing = traceCount > 1 ? Math.abs(lastTraceX - firstTraceX) / (traceCount - 1) : 1.0;
		// Padded by one spacing on each side, so the outer wiggles fit in the bounds.
		xRange.expandRange(Math.min(firstTraceX, lastTraceX) - spacing);
		xRange.expandRange(Math.max(firstTraceX, lastTraceX) + spacing);
		yRange.expandRange(0.0);
		// Time runs from 0 to the last sample time.
		yRange.expandRange((getSampleCount() - 1) * getSampleInterval());
	}

	@Override
	public void expandValueRange(Range_Double range, int layer)
	{
		if (samples.length == 0) return;
		double m = maxAbs();
		// A symmetric range around zero, from the largest absolute sample.
		range.expandRange(-m);
		range.expandRange(m);
	}
}
