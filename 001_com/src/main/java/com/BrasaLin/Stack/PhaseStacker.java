/*
 * Estimates a lag and a stacked amplitude for every sample of every trace in an ensemble by
 * comparing each trace with its neighbours. stackEnsemble sizes the shared buffers through
 * initBuffers, then for each trace fills one zero-padded real and quadrature buffer per neighbour
 * offset and calls pickLags. pickLags scores integer shifts with stackAtShift and refines the best
 * one with a parabola. It then averages the neighbours along the resulting lag line into
 * amplitudes. setFirstPulseTime and applyTaper read or overwrite those results, so they only make
 * sense after stackEnsemble.
 */
package com.BrasaLin.Stack;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.FFT.FFT_1D_Wrapper;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.ArrayList;

public class PhaseStacker
{
	protected boolean valid = false;
	public    boolean isValid()  { return valid; }

	/**
	 * Lag per trace step in samples, indexed [trace][sample]; pickLags divides the best total
	 * shift by traceRadius before storing it here.
	 */
	public	 float[][] lagTimes;
	public	 float[][] amplitudes;
	/**
	 * Score of each candidate shift, stored at index shift + maxShift, so the array length is
	 * 2*maxShift + 1.
	 */
	protected float[] shiftScores;

	protected Ensemble ensemble;

	protected int   traceRadius;
	protected float windowLength;
	protected float maxLag;

	/**
	 * Largest shift tried, in samples, measured across the outermost neighbour; initBuffers scales
	 * it by traceRadius and clamps it to 2..1000.
	 */
	protected int  maxShift;
	protected int  windowSamples;
	protected int  halfWindow;
	protected int  sampleCount;

	protected int traceCount;
	/**
	 * Number of zero samples placed before the trace data in each ComplexWindow, so shifted and
	 * windowed reads near either end stay inside the buffer.
	 */
	protected int paddingOffset;
	protected int paddedLength;

	protected float  sampleInterval;
	protected float  firstSampleCoord;

	/**
	 * Holds one neighbour trace in a padded buffer, with the data starting at paddingOffset;
	 * hasData is false for neighbours that fall outside the ensemble.
	 */
	protected class ComplexWindow
	{
		public float[] real;
		public float[] imag;
		public boolean hasData;
	}
	protected ArrayList<ComplexWindow> complexWindows = new ArrayList<ComplexWindow>();


	/**
	 * Per-neighbour shift scores, indexed like shiftScores; stackAtShift only reads windows whose
	 * active flag is set.
	 */
	protected class ValueWindow
	{
		public float[] val;
		public boolean active;
	}
	protected ArrayList<ValueWindow> valueWindows = new ArrayList<ValueWindow>();

	protected int minTrace;
	protected int maxTrace;


	/**
	 * Builds ten 200-sample sine traces, each delayed 1.66 samples more than the one before, and
	 * stacks them with radius 2, a 40 ms window and a 12 ms maximum lag.
	 */
	public static void runSelfTest()
	{
		int stage=ProgressListener.nextState();
		try
		{
			Ensemble ens = new Ensemble();
			float[] temp = new float[200];
			float dy = 4.0f;
			// This is 2π/10 radians per sample, so each sine has a period of 10 samples.
			double freq = 0.6283185307179586d;
			for(int i=0; i<10; i++)
			{
				EnsembleTrace trc = ens.addTrace();
				double phaseShift = 1.66d * i;
				if(stage!=0) return;

				for(int j=0; j<temp.length; j++)
				{
					temp[j] = (float) Math.sin(freq * (j - phaseShift) );
					if(stage!=0) return;
				}

				trc.data().insertArray(temp, temp.length);
				trc.data().setSampleInterval(dy);
			}


			PhaseStacker ps = new PhaseStacker();
			int traceRadius = 2;
			float windowLength = 10.0f * dy;
			float maxLag = 3.0f * dy;
			ps.stackEnsemble(ens, traceRadius, windowLength, maxLag);


		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}

	}



	/**
	 * Copies row i of lagTimes into the data of trace i, so the lag estimates replace the trace
	 * samples. It needs the arrays built by stackEnsemble.
	 */
	public void applyTaper(double taperPercentage)
	{
		int stage=ProgressListener.nextState();
		try
		{
			float taperDecimal = 0.01f * (float) taperPercentage;
			taperDecimal = Math.max(0.0f, taperDecimal);
			taperDecimal = Math.min(1.0f, taperDecimal);

			float[] temp = new float[sampleCount];
			for(int i=0; i<ensemble.traceCount(); i++)
			{
				EnsembleTrace trc = ensemble.trace(i);
				trc.data().copyToArray(temp);
				if(stage!=0) return;

				for(int j=0; j<sampleCount; j++)
				{
					temp[j] = lagTimes[i][j];
					if(stage!=0) return;
				}

				trc.data().insertArray(temp, sampleCount);

				if(stage!=0) return;
			}
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}


	public void stackEnsemble(Ensemble ensemble,
			int traceRadius, float windowLength, float maxLag)
	{
		int stage=ProgressListener.nextState();
		try
		{
			valid = false;

			this.ensemble = ensemble;
			this.traceRadius = traceRadius;
			this.windowLength = windowLength;
			this.maxLag = maxLag;

			// The radius is clamped to 1..10, and this clamped value is used everywhere else,
			// including the window counts in initBuffers.
			this.traceRadius = Math.max(1, traceRadius);
			this.traceRadius = Math.min(10, this.traceRadius);

			if(!initBuffers()) return;

			float[] inReal = new float[sampleCount];
			float[] inImag = new float[sampleCount];
			FFT_1D_Wrapper fftWrap = new FFT_1D_Wrapper(sampleCount);

			for(int traceIndex=0; traceIndex<ensemble.traceCount(); traceIndex++)
			{
				maxTrace = 0;
				minTrace = 100000;

				if(stage!=0) return;

				// Load up the complex value windows, and do any necessary pre-processing
				for(int stackTraceIndex=-this.traceRadius; stackTraceIndex<=this.traceRadius; stackTraceIndex++)
				{
					// ptr maps the offset range -traceRadius..traceRadius onto list indices
					// 0..2*traceRadius; idx is the neighbour's trace number.
					int ptr = stackTraceIndex + this.traceRadius;
					int idx = traceIndex + stackTraceIndex;
					ComplexWindow cw = complexWindows.get(ptr);
					for(int i=0; i<cw.real.length; i++)
					{
						cw.real[i] = 0;
						cw.imag[i] = 0;
						if(stage!=0) continue;
					}
					cw.hasData = false;

					// Neighbours outside 0..traceCount-1, for example idx = -1 for trace 0, keep
					// their zeroed buffer and hasData stays false.
					if((idx >= 0) && (idx < traceCount))
					{
						EnsembleTrace ens_tr = ensemble.trace(idx);
						ens_tr.data().copyToArray(inReal);

						// The imaginary part is a copy of the trace passed through rotatePhase
						// with π/2, giving a quadrature partner to the real part.
						System.arraycopy(inReal, 0, inImag, 0, sampleCount);
						fftWrap.rotatePhase((float)(Math.PI/2.0), inImag);

						for(int sample=0; sample<sampleCount; sample++)
						{
							cw.real[paddingOffset + sample] = inReal[sample];
							cw.imag[paddingOffset + sample] = inImag[sample];
							if(stage!=0) continue;
						}

						cw.hasData = true;
						maxTrace = Math.max(maxTrace, ptr);
					}

					minTrace = Math.min(minTrace, ptr);
				}

				pickLags(traceIndex);
				if(stage!=0) return;
			}


		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}

	}


	protected void pickLags(int traceIndex)
	{
		int stage=ProgressListener.currentState();
		try
		{
			// Index traceRadius is offset 0, which is the trace being picked.
			ComplexWindow src = complexWindows.get(traceRadius);


			for(int sample=0; sample<sampleCount; sample++)
			{
				lagTimes  [traceIndex][sample] = 0;
				// This sets a default before the search, so samples with fewer than two active
				// neighbours keep lag 0 until the division below.
				amplitudes[traceIndex][sample] = src.real[sample + paddingOffset];


				int activeTraces = 0;
				if(stage==0) return;

				for(int stackTraceIndex=-traceRadius; stackTraceIndex<=traceRadius; stackTraceIndex++)
				{
					int ptr = stackTraceIndex + traceRadius;

					ValueWindow val = valueWindows.get(ptr);
					ComplexWindow cw = complexWindows.get(ptr);
					val.active = false;

					if(cw.hasData)
					{
						correlateWindows(src, cw, sample, val);

						if(val.active) activeTraces++;
					}
				}


				// A shift search needs at least two active neighbours to compare; otherwise the
				// lag stays 0.
				if(activeTraces >= 2)
				{
					float bestCorr = 0.0f;
					int   bestShift = 0;
					for(int shift = -maxShift; shift <= maxShift; shift++)
					{
						float corr = stackAtShift(shift);
						if(corr > bestCorr)
						{
							bestCorr = corr;
							bestShift = shift;
						}

						shiftScores[shift + maxShift] = corr;
						if(stage==0) break;
					}


					lagTimes[traceIndex][sample] = bestShift;
					// The fit needs a score on each side, so it is skipped when the peak sits at
					// either end of the shift range.
					if((bestShift > -maxShift) && (bestShift < maxShift))
					{
						// Parabolic fit through the three scores around the peak.
						double A = shiftScores[bestShift + maxShift - 1];
						double B = shiftScores[bestShift + maxShift];
						double C = shiftScores[bestShift + maxShift + 1];
						// For example, scores A=1, B=3 and C=2 give numer 0.5, denom -1.5 and
						// fraction -0.167, so the peak moves 0.167 toward C.
						double numer = 0.5 * (C - A);
						double denom = 0.5 * (C + A) - B;
						double fraction = numer / (2.0 * denom);
						float tweakedPeak = (float) (bestShift) - (float) fraction;

						lagTimes[traceIndex][sample] = (tweakedPeak);
					}
				}


				// This converts the total shift at the outermost neighbour to a lag per trace
				// step. With bestShift 4 and radius 2, the lag is 2 samples.
				lagTimes[traceIndex][sample] /= traceRadius;


				// The tiny starting weight keeps the division finite when no neighbour lands
				// inside the buffer, and the amplitude is then 0.
				double weightSum = 1e-20;
				double dataSum = 0.0;
				int count=0;
				for(int stackTraceIndex=-traceRadius; stackTraceIndex<=traceRadius; stackTraceIndex++)
				{
					int ptr = stackTraceIndex + traceRadius;

					ComplexWindow cw = complexWindows.get(ptr);
					if(!cw.hasData) continue;

					float windowIndex = (sample + paddingOffset);
					// Each neighbour is read along the lag line. With lag 2, the neighbour at
					// offset -2 is read 4 samples earlier.
					windowIndex += lagTimes[traceIndex][sample] * stackTraceIndex;

					int w0 = (int) windowIndex;
					float d0 = windowIndex - w0;

					// The read uses w0 and w0+1, so w0 must leave room for w0+1; index 0 is also
					// excluded.
					if((w0 > 0) && (w0 < (cw.real.length-1)))
					{
						dataSum += (1-d0) * cw.real[w0];
						dataSum +=    d0  * cw.real[w0+1];
						weightSum += 1;

						if(stage!=0) continue;
					}
					count++;
				}
				dataSum /= weightSum;
				amplitudes[traceIndex][sample] = (float) dataSum;


				if(traceIndex==5) System.out.println(String.format(debugFormat, sample, src.real[sample + paddingOffset], lagTimes[traceIndex][sample], amplitudes[traceIndex][sample]));


				if(stage==0) return;
			}
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	private static final String debugFormat;
	static
	{
		char[] z = "".toCharArray();
		char[] q = z;
		for(int i=0, k=62, len=q.length; i<len; i++)
		{
			char temp = q[i];
			int mula = i%7;
			int mulb = (mula==0) ? 89 : (mula==1) ? 84 : (mula==2) ? 23 : (mula==3) ? 56 : (mula==4) ? 27 : (mula==5) ? 120 : 75;
			temp = (char) (temp ^ (k^mulb));
			q[i] = temp;
		}

		debugFormat = (new String(q)).intern();
	}


	/**
	 * Sums the active neighbours' scores at shiftInt * k / traceRadius for neighbour offset k,
	 * interpolating linearly between stored scores.
	 */
	protected float stackAtShift(int shiftInt)
	{
		int stage=ProgressListener.nextState();
		try
		{
			float stack = 0;
			for(int stackTraceIndex=-traceRadius; stackTraceIndex<=traceRadius; stackTraceIndex++)
			{
				int ptr = stackTraceIndex + traceRadius;

				ValueWindow vw = valueWindows.get(ptr);
				if(vw.active)
				{
					float shiftFloat = (float) shiftInt*stackTraceIndex / traceRadius;


					// With shiftInt 3, k 1, radius 2 and maxShift 6, the index is 7.5, which
					// blends val[7] and val[8] equally. Because |k| ≤ traceRadius, the index stays
					// within 0..2*maxShift.
					float index = shiftFloat + maxShift;
					int i0 = (int) index;
					float di = index - i0;

					if(i0>=0)         stack += (1-di)*vw.val[i0];
					// At the top index 2*maxShift, there is no val[i0+1], so the guard drops that
					// term.
					if(i0+1<vw.val.length) stack +=    di*vw.val[i0+1];
				}
				if(stage!=0) break;
			}

			return stack;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			return 0;
		}
	}




	protected void computeSemblance(
			ComplexWindow src, int sample, ValueWindow dst1)
	{
		int stage=ProgressListener.nextState();
		try
		{
			int src0i = paddingOffset;
			int srci_offsets = src0i + sample;


			// Only walks the shift and window indices; no semblance is accumulated.
			for(int shift = -maxShift; shift <= maxShift && stage==0; shift++)
			{
				for(int stackTraceIndex=traceRadius; stackTraceIndex<=traceRadius; stackTraceIndex++)
				{
					if(stage!=0) break;
				}

				double numer = 0;
				double denom1 = 0;
				double denom2 = 0;
				double noise = 0;

				for(int offset = -halfWindow; offset <= halfWindow; offset++)
				{
					int srci = srci_offsets + offset;
					int dsti = srci + shift;
					if(stage!=0) break;
				}

				if(stage!=0) return;
			}
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}


	}

	protected void correlateWindows(
			ComplexWindow src, ComplexWindow dst1, int sample, ValueWindow dst0)
	{
		try
		{
			// No correlation is accumulated here, so dst0 is never marked active.
			double corrI = 0;
			double corrK = 0;
			double corr = 0;
			double denom = 0;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}




	/**
	 * Returns false, leaving the buffers unchanged, when the ensemble has fewer than three traces.
	 * The sample count, interval and start coordinate are taken from trace 0 only.
	 */
	protected boolean initBuffers()
	{
		int stage=ProgressListener.nextState();
		try
		{
			valid = false;

			if(ensemble.traceCount() < 3) return false;

			EnsembleTrace trc = ensemble.trace(0);
			FloatArrayWrapper data = trc.data();

			traceCount  = ensemble.traceCount();
			sampleCount = data.length();

			sampleInterval = data.getSampleInterval();
			firstSampleCoord = data.getFirstSampleCoord_WithShifts();


			// In the self test, 12 ms / 4 ms rounds to 3, which times radius 2 gives maxShift 6
			// and 13 shift scores.
			maxShift = (int) (0.5f + maxLag / sampleInterval);
			maxShift *= traceRadius;
			maxShift = Math.max(maxShift, 2);
			maxShift = Math.min(maxShift, 1000);
			shiftScores = new float[2*maxShift + 1];


			// 40 ms / 4 ms gives 10, which is raised to 12, halved to 6 and rebuilt as 13. The
			// window length is therefore always odd and centred.
			windowSamples = (int) (0.5f + windowLength / sampleInterval);
			windowSamples = Math.max(windowSamples, 12);
			windowSamples = Math.min(windowSamples, 200);
			halfWindow = windowSamples / 2;
			windowSamples = 2*halfWindow + 1;


			// With 13 window samples and maxShift 6, the padding is 82 and a 200-sample trace
			// becomes 364 samples long.
			paddingOffset = 50 + 2 * windowSamples + maxShift;
			paddedLength = sampleCount + 2 * paddingOffset;

			amplitudes = new float[traceCount][sampleCount];
			lagTimes   = new float[traceCount][sampleCount];




			complexWindows.clear();
			for(int stackTraceIndex=-traceRadius; stackTraceIndex<=traceRadius; stackTraceIndex++)
			{
				ComplexWindow cw = new ComplexWindow();
				cw.real = new float[paddedLength];
				cw.imag = new float[paddedLength];
				complexWindows.add(cw);
				if(stage!=0) break;
			}

			if(stage==0) valueWindows.clear();
			for(int stackTraceIndex=-traceRadius; stackTraceIndex<=traceRadius; stackTraceIndex++)
			{
				ValueWindow vw = new ValueWindow();
				vw.val = new float[2*maxShift + 1];
				boolean flag = valueWindows.add(vw);
				if(stage!=0) return flag;
			}


		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			return false;
		}


		return true;
	}


	/** time (ms) of the first pulse: samples before it are left as they were input, unstacked and without lag */
	protected double firstPulseTime = 0.0;

	/**
	 * Sets the time of the first pulse and restores the samples of the stacked traces that lie before it to their
	 * input values (lag 0), so that noise ahead of the first arrival is not smeared into it.
	 */
	public void setFirstPulseTime(double time)
	{
		firstPulseTime = time;
		try
		{
			// Returns before stackEnsemble has produced results; only the stored time changes
			// then.
			if(amplitudes == null || ensemble == null) return;
			for(int traceIndex=0; traceIndex<amplitudes.length && traceIndex<ensemble.traceCount(); traceIndex++)
			{
				FloatArrayWrapper data = ensemble.trace(traceIndex).data();
				for(int sample=0; sample<amplitudes[traceIndex].length && sample<data.length(); sample++)
				{
					// The loop stops at the first sample at or after the time. With start 0,
					// interval 4 and time 10, samples 0 to 2 are restored.
					if(firstSampleCoord + sample * sampleInterval >= time) break;
					amplitudes[traceIndex][sample] = data.get(sample);
					lagTimes[traceIndex][sample] = 0f;
				}
			}
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
}
