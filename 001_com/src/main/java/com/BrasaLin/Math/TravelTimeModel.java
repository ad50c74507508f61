/*
 * Holds a list of layered RayPath records and builds, for each, a table of times and velocities
 * over 200 incidence angles from 0 to π/3. Each layer adds the contributions of the layers above
 * it until a ratio reaches 1. Callers use the shared instance from getInstance: they define rays
 * with addRay or with setRayCount and setRayParams, then call computeTravelTimes, then valueAt,
 * which interpolates a velocity for a time. synthesizeTraces is separate: it fills ensemble traces
 * with noise plus one wavelet.
 */
package com.BrasaLin.Math;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.ArrayList;

public class TravelTimeModel 
{
	protected boolean				stale = true;
	public ArrayList<RayPath>		rays = new ArrayList<RayPath>();
	protected boolean				ready = false;
	public boolean isReady() { return ready;  }
	/**
	 * Sets the length of every RayPath array when that RayPath is created, so changing it later
	 * would not resize existing rays.
	 */
	protected static int			maxSamples = 200;
	/**
	 * Created lazily by getInstance with no locking.
	 */
	protected static TravelTimeModel instance = null;

	//-----------------------------------------------------------------------
	public static TravelTimeModel getInstance()
	{
		try
		{
			if( instance == null )
				instance = new TravelTimeModel();

			return instance;
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}

		return null;
	}


	//-----------------------------------------------------------------------
	public int getRayCount()
	{
		return rays.size();
	}


	//-----------------------------------------------------------------------
	public double valueAt(int lineIndex, double time)
	{
		// Has no try block, so a bad lineIndex throws to the caller. A time outside the table
		// gives -9999.
		double result = rays.get(lineIndex).interpolate(time);
		return result;
	}


	//-----------------------------------------------------------------------
	public void reset()
	{
		stale = true;
		ready = false;
		rays.clear();
	}

	//-----------------------------------------------------------------------
	public void setRayCount(int n)
	{
		try
		{
			// Values below 1 are ignored, so this cannot empty the list; reset does that.
			if( n < 1 )
				return;

			// Trims from the end and appends default rays, keeping the parameters of the surviving
			// rays.
			while (rays.size() > n )
				rays.remove(rays.size() - 1);

			while (rays.size() < n)
				rays.add( new RayPath() );
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
	}


	//-----------------------------------------------------------------------
	public void setRayParams(int lineIndex, double rayParm, double baseTime)
	{
		try
		{
			// Does not recompute anything; computeTravelTimes must run again for the change to
			// show.
			rays.get(lineIndex).baseTime	 = baseTime;
			rays.get(lineIndex).rayParameter  = rayParm;
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
	}


	//-----------------------------------------------------------------------
	public void addRay(double rayParameter, double baseTime)
	{
		try
		{
			stale = true;
			ready = false;

			for( RayPath ray: rays )
			{
				// Forces baseTime to be at least 10 above every existing ray, so baseTimes
				// increase along the list. With existing 1000 and 1500, a request for 1200 becomes
				// 1510.
				baseTime = Math.max(baseTime, ray.baseTime + 10);
			}

			RayPath newRay = new RayPath();
			newRay.rayParameter = rayParameter;
			newRay.baseTime = baseTime;
			rays.add( newRay );
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
	}


	//-----------------------------------------------------------------------
	public void computeTravelTimes()
	{
		try
		{
			ready = false;

			if (rays.size() < 1)
				return;

			double houstonRay = Math.PI / 3.0;
			// The step is (π/3)/199, so 200 angles run from 0 to π/3 inclusive.
			double twoIncPi = houstonRay / (maxSamples - 1);

			for( int lineIndex = 0; lineIndex < rays.size(); lineIndex++ )
			{
				RayPath ray = rays.get(lineIndex);

				twoIncPi = houstonRay / (maxSamples - 1);

				for( int pi = 0; pi < maxSamples; pi++)
				{
					// -9999 marks an angle that the loop below does not reach.
					ray.velocities[pi] = -9999.0f;
					ray.angles[pi] = twoIncPi * pi;

					// At angle 0 with rayParameter 1000 and baseTime 1000, offset is 1000, time is
					// 0 and velocity is 2000.
					ray.offsets[pi] = ray.rayParameter / Math.cos( ray.angles[pi] );

					double time = 2.0 * ray.rayParameter * Math.tan( ray.angles[pi] );
					double velocity = 2000.0 * ray.offsets[pi] / ray.baseTime;

					double inAngle = ray.angles[pi];

					// Add the contribution of each overlying ray until total reflection
					boolean stillGoing = true;
					// Walks up through the earlier, shallower rays. Each one uses the original
					// angle inAngle, scaled by the ratio of baseTimes.
					for( int tlIndex = lineIndex - 1; stillGoing && (tlIndex >= 0); tlIndex-- )
					{
						RayPath curRay = rays.get(tlIndex);
						double ratio = Math.sin( inAngle ) * curRay.baseTime / ray.baseTime;

						// A ratio of 1 or more ends the walk, and this angle keeps its -9999 and
						// is not counted.
						stillGoing = ratio < 1.0;

						if( stillGoing )
						{
							double outAngle = Math.asin( ratio );
							double curOffset = curRay.rayParameter / Math.cos( outAngle );
							double curVelocity = 2000.0 * curOffset / curRay.baseTime;
							double curTime = 2.0 * curRay.rayParameter * Math.tan( outAngle );

							velocity += curVelocity;
							time += curTime;
						}
					}

					if( stillGoing )
					{
						// pointCount is the index of the last angle that got through. interpolate
						// reads up to times[pointCount], because it uses i + 1. pointCount is not
						// reset at the start of this method.
						ray.pointCount = pi;
						ray.velocities[pi] = velocity;
						ray.times[pi] = time;
					}
				}
			}
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
	}


	//-----------------------------------------------------------------------
	public void synthesizeTraces(Ensemble ensemble, int rayParamIndex, double timeIncrement, float firstSampleCoord, float sampleIncrement, int numSamples)
	{
		try
		{
			double rickerFreq = 30.0;
			// k = 9.8696e-6 × 30² ≈ 0.00888. The wavelet is (1 - 2k d²) e^(-k d²), which is 1 at d
			// = 0 and crosses zero at d ≈ 7.5.
			double kFreqConst = 9.869604401089357e-06 * rickerFreq * rickerFreq;
			double timeVal;
			float[] tmpTrace = new float[numSamples];
			float noiseScale = 0.25f;
			float waveLetScale = 1f;

			EnsembleHeaderDictionary edh = ensemble.dictionary();
			// Traces are filled only if the dictionary has the entry named by encodedNames[0] and
			// [1].
			if( edh.containsEntry( encodedNames[0], encodedNames[1] ) )
			{
				double curValue;
				int headerIndex = ensemble.dictionary().getEntryIndex( encodedNames[2], encodedNames[3] );

				for( int trNum = 0; trNum < ensemble.traceCount(); trNum++)
				{
					EnsembleTrace trace = ensemble.trace(trNum);

					curValue = trace.header().getDouble( headerIndex );

					for( int i = 0; i < tmpTrace.length; i++)
						tmpTrace[i] = noiseScale * (float)(0.5 - Math.random());

					float centerLocation = firstSampleCoord;

					// Ricker wavelet centred near 1000 with a random shift
					double delta0, waveLetX, waveLetValue;
					// The wavelet's peak is at the sample whose shifted coordinate is 1000. With
					// first coordinate 0, increment 4 and no jitter, that is sample 250; the
					// jitter moves it by up to ±25 coordinate units.
					centerLocation += 50.0f * (float)(0.5 - Math.random());
					timeVal = 1000;

					for( int i = 0; i < tmpTrace.length; i++)
					{
						waveLetX	 = (centerLocation + i * sampleIncrement);
						delta0	 = Math.abs(timeVal - waveLetX);
						delta0	 *= delta0;
						waveLetValue = (float)((1.0 - 2.0 * kFreqConst * delta0) * Math.exp( -kFreqConst * delta0 ));
						tmpTrace[i] += (float)(waveLetScale * waveLetValue);

					}

					trace.data().insertArray(tmpTrace, (int)(numSamples));
					// The trace header gets the unshifted firstSampleCoord, so the jitter moves
					// the wavelet within the trace.
					trace.data().setFirstSampleCoord( firstSampleCoord );
					trace.data().setSampleInterval( sampleIncrement );
				}
			}
		}
		catch( Exception ex )
		{
			ExceptionMonitor.add( ex );
		}
	}


	//-----------------------------------------------------------------------
	public class RayPath
	{
		/**
		 * Defaults used by setRayCount, which adds rays without setting parameters.
		 */
		public double baseTime = 1000;
		public double rayParameter = 1000;
		public int pointCount = 0;
  		public double[] angles = new double[TravelTimeModel.maxSamples];
  		public double[] offsets = new double[TravelTimeModel.maxSamples];
  		public double[] times = new double[TravelTimeModel.maxSamples];
  		public double[] velocities = new double[TravelTimeModel.maxSamples];

		//-----------------------------------------------------------------------
		public double interpolate(double timeValue)
		{
			try
			{
				// Linear scan that assumes times increase. For times 10 and 20 with velocities
				// 2000 and 2200, time 15 gives 2100. With pointCount 0, or a time outside the
				// table, it returns -9999.
				for( int i = 0; i < pointCount; i++)
				{
					if( (timeValue >= times[i]) && (timeValue < times[i + 1]) )
					{
						double t = (((timeValue - times[i]) / (times[i + 1] - times[i])));
						double v = t * (velocities[i + 1] - velocities[i]) + velocities[i];
						return v;
					}
				}
			}
			catch( Exception ex )
			{
				ex.printStackTrace();
			}

			return -9999.0f;
		}
	}


	//-----------------------------------------------------------------------
	// Begin string encryption code
	//-----------------------------------------------------------------------
	private final static String						encodedNames[];

	/**
	 * Fills encodedNames the same way as its counterpart, with its own key and position constants.
	 */
	static
	{
		String										decoder, working;
		int											lengthWorking, ofs, key, ci;
		char										ch;
		String[]									strings = new String[4];
		int											stringIndex = 0;
		boolean										secondPart = false;

		decoder = "";
		lengthWorking = decoder.length();
		ofs = -1;
		key = 15;
		ci = 5;

		while( lengthWorking > 0 )
		{
			ofs++;
			working = decoder.substring(ofs, ofs + ci);

			char		charArray[] = working.toCharArray();
			for( int i = 0, maxi = charArray.length; i < maxi; i++)
			{
				ch = charArray[i];

				switch( i % 7 )
				{
				case 0:				ch ^= key ^ 76;		break;
				case 1:				ch ^= key ^ 98;		break;
				case 2:				ch ^= key ^ 104;	break;
				case 3:				ch ^= key ^ 33;		break;
				case 4:				ch ^= key ^ 18;		break;
				case 5:				ch ^= key ^ 56;		break;
				default:			ch ^= key ^ 95;		break;
				}

				charArray[i] = ch;
			}

			strings[stringIndex++] = new String(charArray).intern();

			// each following chunk's length is stored just before it
			ofs += ci;
			if( ofs < lengthWorking )
			{
				ci = decoder.charAt(ofs);
				continue;
			}

			if( secondPart )
				break;

			// continue with the second encoded block
			decoder = "";
			lengthWorking = decoder.length();
			ofs = -1;
			key = 112;
			ci = 5;
			secondPart = true;
		}

		encodedNames = strings;
	}
	//-----------------------------------------------------------------------
	// End string encryption code
	//-----------------------------------------------------------------------

}
