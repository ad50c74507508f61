package com.BrasaLin.Stack;

import com.SoldeBex.Shared.ExceptionMonitor;

public class StackedTrace
{
	protected float[] samples;

	protected float  startTime;      /* first sample coordinate  */
	protected float  sampleInterval; /* sample interval          */

	public double 	 nmoTime;
	public double 	 limitTime;

	public float getSampleInterval() { return sampleInterval; }
	public float getStartTime()      { return startTime;      }
	public float[] getSamples()      { return samples;        }


	public void initialize(int sampleCount, float startTime, float sampleInterval) throws Exception
	{
		try
		{
			int count = 10;
			count = Math.max(count, sampleCount);

			samples = new float[count];
			this.startTime = startTime;
			this.sampleInterval = Math.max(0.1f, sampleInterval);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			throw e;
		}
	}


	/**
	 * Resample the source trace 'src' onto this trace's time axis.
	 *
	 * For each output sample the traveltime is computed from the sample time and
	 * the source offset; samples whose traveltime is below the limit time stay zero,
	 * the others are interpolated from the source trace.
	 */
	public void applyMoveout(
			float horizontalVel,
			float[] src,
			float srcStartTime, float srcInterval,
			float sourceOffset,
			float verticalVel_percent)
					throws Exception
	{
		int stage=ProgressListener.nextState();
		try
		{
			double srcSampleRate = 1.0d / (double) srcInterval;

			double v = horizontalVel;
			double v2 = 1.0d + 0.01d * verticalVel_percent;
			v2 = v2 * v2;
			double tmp = v2 - 1.0d;
			tmp = Math.sqrt(tmp);
			double x1 = 1000.0d * sourceOffset / (v * tmp);
			nmoTime = x1;

			tmp = 1E6d * (sourceOffset * sourceOffset) / (horizontalVel * horizontalVel);
			double x2 = Math.sqrt(x1 * x1 + tmp);
			limitTime = x2;

			int maxIndex = src.length - 2;

			float samp_time = startTime;
			for(int i=0; i<samples.length; i++)
			{
				samples[i] = 0.0f;

				double time = Math.sqrt(samp_time * samp_time + tmp);

				if(stage!=0) break;

				if(time >= limitTime)
				{
					time -= srcStartTime;
					time *= srcSampleRate;

					int sample0 = (int) time;
					if((sample0 >= 0) && (sample0 <= maxIndex))
					{
						// Linear interpolation
						double factor = time - sample0;
						double interp_data = (1.0 - factor)*src[sample0] + factor * src[sample0+1];
						samples[i] = (float) interp_data;
					}
				}

				samp_time += sampleInterval;
			}
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			throw e;
		}


		if(com.BrasaLin.Refraction.RefractionSession.getFlags() != null)
		{
			stage++;
			ProgressListener.setState(stage);
		}

	}


}
